package app.spark.ui;

import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;

import com.melnono.spark.SparkLauncherActivity;

import compat.InsetsListener;
import compat.WindowInsetsState;
import graphics.EdgeInsets;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mode 0 applies system-bar insets to the launcher's views. Mode 1 takes the SparkDownloads
 * messages and mode 2 the SparkNative messages that bridge.WebMessages hands over on the main
 * thread.
 */
public final class HostListener implements InsetsListener {
    public final int mode;
    public final SparkLauncherActivity activity;

    public HostListener(SparkLauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public WindowInsetsState onApplyWindowInsets(WindowInsetsState windowInsets) {
        // Only mode 0 is registered for insets.
        if (mode != 0) return windowInsets;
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

    /**
     * A JSON message from the page, already checked for origin. Malformed messages (bad JSON,
     * a missing required field or a chunk that is not base64) are logged and dropped; unknown
     * actions are ignored.
     */
    public void onPostMessage(String message) {
        try {
            final JSONObject json = new JSONObject(message);
            final String action = json.optString("action");
            if (mode == 1) {
                final DownloadManager2 downloads = activity.downloads;
                switch (action) {
                    case "start" -> downloads.start(json.optString("id"),
                            json.optString("filename", null), json.optString("mimeType", null));
                    case "append" -> {
                        final String id = json.optString("id");
                        final byte[] bytes = Base64.decode(json.getString("chunk"), Base64.DEFAULT);
                        // Only the active download is written; a write failure drops it.
                        synchronized (downloads) {
                            if (!id.equals(downloads.key) || downloads.separator == null) return;
                            try {
                                ((FileOutputStream) downloads.separator).write(bytes);
                            } catch (final IOException error) {
                                Log.w("SparkLauncher", "Could not write temporary download", error);
                                downloads.reset();
                            }
                        }
                    }
                    case "finish" -> downloads.finish(json.optString("id"));
                    case "fail" -> downloads.reset();
                    default -> { }
                }
            } else {
                switch (action) {
                    case "sync-system-bars" -> activity.scheduleRefresh();
                    case "google-sign-in" ->
                            new SignInTask(activity.signInBridge, json.optString("clientId"), 0).run();
                    case "theme-color" ->
                            new SignInTask(activity.signInBridge, json.getString("color"), 1).run();
                    default -> { }
                }
            }
        } catch (final JSONException | IllegalArgumentException error) {
            Log.w("SparkLauncher", "Ignored malformed bridge message", error);
        }
    }
}
