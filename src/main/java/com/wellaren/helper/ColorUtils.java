package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {

    /** Light or dark look of the app's theme. */
    public enum Mode {
        LIGHT, DARK
    }

    private ColorUtils() {
    }

    /**
     * White or black, whichever stays readable on the given colour, by its perceived brightness.
     */
    public static int contrastColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
