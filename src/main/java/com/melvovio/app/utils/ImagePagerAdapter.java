/*
 * Adapts a list of image addresses to a ViewPager. Each page is a new ImageView filled by
 * ImageLoader, added to the container when instantiated and removed when destroyed. The
 * constructor rebuilds the indicator with one oval dot per address, and setPrimaryItem dims every
 * dot except the current one. The dots are built once, so they do not follow later changes to the
 * list.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import localization.LocalizedStrings;

/**
 * Pages of images loaded from their addresses, with one dot a page in the indicator (the current
 * page's dot opaque).
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> urls;
    private final LinearLayout indicator;
    private final ImageView.ScaleType scaleType;

    public ImagePagerAdapter(Context context, List<String> urls, LinearLayout indicator, ImageView.ScaleType scaleType) {
        this.context = context;
        this.urls = urls;
        this.indicator = indicator;
        this.scaleType = scaleType;
        // Clears dots left in the same indicator by any earlier adapter.
        indicator.removeAllViews();
        // With one address or none, no dots are made, so a lone image shows no indicator.
        for (int i = 0; urls.size() > 1 && i < urls.size(); i++) {
            View dot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(LocalizedStrings.getColor("titleFontColor"));
            dot.setBackground(shape);
            // Each dot is 8 dp with 3 dp on either side, so it takes 14 dp of width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dpToPx(8), ViewUtils.dpToPx(8));
            params.setMargins(ViewUtils.dpToPx(3), 0, ViewUtils.dpToPx(3), 0);
            indicator.addView(dot, params);
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page object returned by instantiateItem is the ImageView itself.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        ImageLoader.load(image, urls.get(position));
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // The current dot is fully opaque and the others are at 30%. With no dots, the loop
            // does nothing.
            indicator.getChildAt(i).setAlpha(i == position ? 1f : 0.3f);
        }
    }
}
