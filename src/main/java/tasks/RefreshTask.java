package tasks;

import android.os.Build;
import android.webkit.WebView;

import com.melnono.spark.SparkLauncherActivity;

/**
 * The launcher's posted system-bar refresh (kind 13, the only kind). The middle of the page's top
 * edge colours the status strip and the middle of its bottom edge the background behind the
 * navigation bar.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final SparkLauncherActivity activity;

    public RefreshTask(int kind, SparkLauncherActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void run() {
        final WebView webView = activity.webView;
        final int width = webView.getWidth();
        final int height = webView.getHeight();
        // Nothing to sample before the WebView is laid out.
        if (width == 0 || height == 0) return;
        final int x = width / 2;
        if (Build.VERSION.SDK_INT >= 26) {
            // PixelCopy reads the window, so the points are moved by the WebView's position in it.
            final int[] location = new int[2];
            webView.getLocationInWindow(location);
            activity.requestPixelSample(location[0] + x, location[1], true);
            activity.requestPixelSample(location[0] + x, location[1] + height - 1, false);
        } else {
            // Where the page paints nothing the current colour stays.
            activity.applyStatusBarColor(activity.samplePixel(x, 0, activity.statusBarColor));
            activity.applyBackgroundColor(
                    activity.samplePixel(x, height - 1, activity.backgroundColor));
        }
    }
}
