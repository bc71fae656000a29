/*
 * Runs one share of a post as an AsyncTask. doInBackground fetches the image through
 * ImageLoader.download and stores it with MediaStore; onPostExecute then builds, on the main
 * thread, a send intent with the post's address and, when there is one, the stored picture. The
 * fragment and view are held weakly so a closed screen is not kept alive. The failed flag carries
 * the outcome from the background step to the main-thread step.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import localization.LocalizedStrings;

/**
 * Downloads what sharing a post needs.
 */
public class PostDownloader {

    /**
     * Downloads the post's image (the address given to execute; an empty one for a post without
     * one), keeps it in the device's pictures and starts the share of the post's address with the
     * picture. When the image cannot be had, says so on the post's view instead.
     */
    public static class ShareDownloadTask extends AsyncTask<String, Void, Uri> {

        private final WeakReference<Fragment> fragmentRef;
        private final String url;
        private final WeakReference<View> postViewRef;
        private final DataRow post;
        /**
         * Set only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean failed;

        public ShareDownloadTask(Fragment fragment, String url, View postView, DataRow post) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.url = url;
            this.postViewRef = new WeakReference<>(postView);
            this.post = post;
        }

        @Override
        protected Uri doInBackground(String... imageUrls) {
            Fragment fragment = fragmentRef.get();
            // With no image address, or no fragment context, returns null and leaves failed false,
            // so a text-only share follows if the fragment is still attached.
            if (StringUtils.isEmpty(imageUrls[0]) || fragment == null || fragment.getContext() == null) {
                return null;
            }
            Bitmap bitmap = ImageLoader.download(imageUrls[0]);
            // The picture's title is "post_" plus the PostId value, and the PostText value is its
            // description.
            String saved = bitmap == null ? null : MediaStore.Images.Media.insertImage(fragment.getContext().getContentResolver(),
                    bitmap, "post_" + post.values.get("PostId"), post.values.get("PostText"));
            // A failed download and a failed store both count as failure, which replaces the share
            // with a message.
            failed = saved == null;
            return saved == null ? null : Uri.parse(saved);
        }

        @Override
        protected void onPostExecute(Uri image) {
            Fragment fragment = fragmentRef.get();
            // Does nothing once the screen has gone.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            if (failed) {
                View postView = postViewRef.get();
                if (postView != null) {
                    Snackbar.make(postView, LocalizedStrings.getString("general_alert_message_something_wrong"), Snackbar.LENGTH_LONG).show();
                }
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, url);
            // A null image without failure means the post has no image, so only the text is
            // shared.
            if (image == null) {
                share.setType("text/plain");
            } else {
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, image);
                // Lets the receiving app read the stored picture.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The chooser asks the user to pick the target app each time.
            fragment.startActivity(Intent.createChooser(share, LocalizedStrings.getString("general_action_share")));
        }
    }
}
