package support;

import android.view.View;

/** Asks for a new pass of window insets. */
public final class InsetsDispatcher {
    private InsetsDispatcher() {
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
