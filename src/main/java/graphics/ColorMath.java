package graphics;

/** Colour arithmetic for the system-bar icon choice. */
public final class ColorMath {
    private ColorMath() {
    }

    /**
     * Relative luminance, 0 for black to 1 for white, of an sRGB colour (alpha ignored), as WCAG
     * defines it: 0.2126 R + 0.7152 G + 0.0722 B over the linearised channels.
     */
    public static double luminance(int color) {
        return 0.2126 * linear((color >> 16) & 0xff)
                + 0.7152 * linear((color >> 8) & 0xff)
                + 0.0722 * linear(color & 0xff);
    }

    private static double linear(int channel) {
        double value = channel / 255.0;
        return value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
