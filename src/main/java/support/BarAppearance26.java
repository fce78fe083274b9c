package support;

import android.view.View;
import android.view.Window;

/** API 26 to 29: the decor view's flags, now with the light navigation bar flag. */
public class BarAppearance26 extends BarAppearance {
    public BarAppearance26(Window window) {
        super(window);
    }

    @Override public void setLightNavigationBars(boolean light) {
        setDecorFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
