/*
 * Resolves color resources through the application context and tints image views with a color
 * filter.
 */
package br.com.alritor.tracker.utils;

import android.widget.ImageView;

import br.com.alritor.tracker.TrackerApplication;

public class ColorUtils {

    /**
     * Uses the theme-less getColor form and returns a packed ARGB int that changeImageViewColor
     * accepts.
     */
    @SuppressWarnings("deprecation")
    public static int parseColor(int colorResId) {
        return TrackerApplication.getAppContext().getResources().getColor(colorResId);
    }

    public static void changeImageViewColor(ImageView imageView, int color) {
        imageView.setColorFilter(color);
    }
}
