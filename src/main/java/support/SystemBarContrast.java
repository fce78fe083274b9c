package support;

import android.view.Window;

/** API 29 and up: no contrast scrim behind transparent system bars. */
public final class SystemBarContrast {
    private SystemBarContrast() {
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
