package support;

import android.view.Window;

/** Lets the window's content draw behind the status and navigation bars. */
public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    /**
     * The decor view no longer pads the content for the system bars; the insets listener does.
     * The decor is installed first, so the theme's contrast defaults it reads do not undo the
     * contrast calls that follow.
     */
    public static void enableApi30(Window window) {
        window.getDecorView();
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * API 35 enforces edge to edge for apps targeting it, but a theme can still opt out, so the
     * window is set the same way as on API 30.
     */
    public static void enableApi35(Window window) {
        enableApi30(window);
    }
}
