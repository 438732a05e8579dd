/*
 * Holds two process-wide display flags, both false until a setter changes them. They are plain
 * statics with no persistence, so every new process starts again from false.
 */
package com.lanrevan.pay;

/**
 * The caller's display settings for the SDK's dialogs.
 */
public class LanreVan {
    private static boolean landscape = false;
    private static boolean showCardLoading = false;

    public static boolean getLandscape() {
        return landscape;
    }

    public static void setLandscape(boolean landscape) {
        LanreVan.landscape = landscape;
    }

    public static boolean getShowCardLoading() {
        return showCardLoading;
    }

    public static void setShowCardLoading(boolean showCardLoading) {
        LanreVan.showCardLoading = showCardLoading;
    }
}
