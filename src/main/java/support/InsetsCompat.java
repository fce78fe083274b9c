package support;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import compat.InsetsListener;
import compat.WindowInsetsState;

/** Installs an InsetsListener as the view's platform insets listener. */
public final class InsetsCompat {
    private InsetsCompat() {
    }

    /**
     * The listener sees the insets as a WindowInsetsState. What it returns goes back to the
     * platform: CONSUMED, which wraps no platform insets, as consumed insets (below API 30, with
     * the system window insets consumed), anything else as the platform insets it wraps.
     */
    public static void setOnApplyInsetsListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsState result = listener.onApplyWindowInsets(new WindowInsetsState(insets));
            if (result.impl.insets == null) {
                return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
            }
            return result.impl.insets;
        });
    }
}
