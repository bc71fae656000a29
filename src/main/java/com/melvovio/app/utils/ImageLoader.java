/*
 * Fetches images on a two-thread pool and delivers each result through a main-looper handler, so
 * every listener runs on the main thread. All load variants funnel into load(url, width, height,
 * listener), which downloads, optionally scales, then posts the result. The ImageView variants
 * only decide what to do with a null bitmap. PostDownloader also calls download directly from its
 * background step.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melvovio.app.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP off the main thread and hands them over on the main thread. An address
 * without a scheme is taken relative to the server's base address.
 */
public class ImageLoader {

    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public interface RequestListener {
        void onLoaded();

        void onLoadFailed();
    }

    /**
     * With two threads, at most two downloads run at once; further requests queue in order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Calls the listener with the bitmap scaled to fit inside width x height, keeping its aspect
     * ratio (as loaded when either is 0 or less), or with null when it cannot be loaded.
     */
    public static void load(String url, int width, int height, OnBitmapLoadedListener listener) {
        executor.execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap != null && width > 0 && height > 0) {
                // Scales to fit inside the box. For example, 400x200 into 100x100 gives scale
                // min(0.25, 0.5) = 0.25, so the result is 100x50.
                float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            // An effectively final copy is needed because the lambda cannot capture the reassigned
            // bitmap.
            Bitmap result = bitmap;
            // A null bitmap is posted too, so every listener must handle null.
            main.post(() -> listener.onBitmapLoaded(result));
        });
    }

    public static void load(String url, ImageView view, RequestListener listener) {
        // A size of 0 by 0 skips scaling, so the view gets the bitmap as decoded.
        load(url, 0, 0, bitmap -> {
            if (bitmap == null) {
                if (listener != null) listener.onLoadFailed();
                return;
            }
            view.setImageBitmap(bitmap);
            if (listener != null) listener.onLoaded();
        });
    }

    public static void load(ImageView view, String url) {
        load(url, view, null);
    }

    static Bitmap download(String url) {
        // A null or empty address returns null without making any request.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            // An address without "://" is resolved against the server's base address through
            // UrlConfig.
            String address = url.contains("://") ? url : UrlConfig.getUrl(App.context(), url);
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which callers treat like a
                // failed load.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.instance.error("ImageLoader", url + ": " + e);
            return null;
        }
    }

    /**
     * Loads the image scaled to width x height; the view keeps its picture when it cannot be loaded.
     */
    public static void loadImageSized(ImageView view, String url, int width, int height) {
        load(url, width, height, bitmap -> {
            if (bitmap != null) view.setImageBitmap(bitmap);
        });
    }

    /**
     * Shows the placeholder until the image is loaded, and keeps it when the image cannot be loaded.
     */
    public static void loadImageWithPlaceholder(ImageView view, String url, int placeholderId) {
        // The placeholder is set at once on the calling thread; a loaded image replaces it later
        // on the main thread.
        view.setImageResource(placeholderId);
        load(view, url);
    }
}
