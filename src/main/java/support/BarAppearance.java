package support;

import android.view.View;
import android.view.Window;

/**
 * Dark or light system-bar icons, through the decor view's flags (API 24 and 25). Light icons
 * are the default; "light bars" means a light background, so the icons turn dark.
 */
public class BarAppearance {
    public final Window window;

    public BarAppearance(Window window) {
        this.window = window;
    }

    public void setLightStatusBars(boolean light) {
        setDecorFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    /** The navigation bar has no light flag before API 26, so its icons stay as they are. */
    public void setLightNavigationBars(boolean light) {
    }

    /** Sets or clears one system UI visibility flag on the decor view. */
    public final void setDecorFlag(int flag, boolean on) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
