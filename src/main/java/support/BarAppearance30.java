package support;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30 and up: the window's WindowInsetsController appearance bits. */
public class BarAppearance30 extends BarAppearance {
    public BarAppearance30(Window window) {
        super(window);
    }

    @Override public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    /** Sets or clears one appearance bit, leaving the others alone. */
    public final void setAppearance(int bit, boolean on) {
        window.getInsetsController().setSystemBarsAppearance(on ? bit : 0, bit);
    }
}
