package app.spark.ui;

import android.widget.FrameLayout;

import com.melnono.spark.SparkLauncherActivity;

import compat.InsetsListener;
import compat.WindowInsetsState;
import graphics.EdgeInsets;

/** Applies system-bar insets to the launcher's views. */
public final class WindowInsetsApplier implements InsetsListener {
    public final int mode;
    public final SparkLauncherActivity activity;

    public WindowInsetsApplier(SparkLauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public WindowInsetsState onApplyWindowInsets(WindowInsetsState windowInsets) {
        // Fails with NullPointerException right away if activity is null.
        activity.getClass();
        // Keep the hosted page away from the system bars.
        EdgeInsets systemInsets =
                windowInsets.impl.getInsets(7);
        // Margins on all four sides keep the page clear of every inset edge.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.webView.getLayoutParams();
        params.setMargins(
                systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        activity.webView.setLayoutParams(params);

        FrameLayout.LayoutParams statusParams =
                (FrameLayout.LayoutParams) activity.statusBarView.getLayoutParams();
        // The status-bar view is resized to exactly the top inset so it fills the gap left above
        // the page.
        statusParams.height = systemInsets.top;
        activity.statusBarView.setLayoutParams(statusParams);
        return WindowInsetsState.CONSUMED;
    }
}
