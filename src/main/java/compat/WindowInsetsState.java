package compat;

import android.os.Build;
import android.view.WindowInsets;

import graphics.EdgeInsets;

/** The window insets a view receives, read the same way on every API level. */
public final class WindowInsetsState {
    /** Returned by a listener that used up all insets; nothing is passed on to the children. */
    public static final WindowInsetsState CONSUMED = new WindowInsetsState(null);

    public final Impl impl;

    /** @param insets the platform insets, or null for none */
    public WindowInsetsState(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * typeMask uses WindowInsets.Type's bits: status bars 1, navigation bars 2, caption bar 4,
         * so 7 is the system bars. Below API 30 the system window insets are given for any mask.
         */
        public EdgeInsets getInsets(int typeMask) {
            if (insets == null) {
                return new EdgeInsets(0, 0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets value = insets.getInsets(typeMask);
                return new EdgeInsets(value.left, value.top, value.right, value.bottom);
            }
            return new EdgeInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
