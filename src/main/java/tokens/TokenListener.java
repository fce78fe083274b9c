package tokens;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.spark.ui.ActionRunnable;

import async.TaskImpl;

import com.melnono.spark.SparkLauncherActivity;

import util.LogUtil;

import java.util.function.Consumer;

/**
 * Completion listener of the push-token task, run on the main thread. A non-blank token is saved
 * and becomes the activity's fcmToken; then onToken runs, if given, whether or not a token came.
 */
public final class TokenListener implements Consumer<TaskImpl> {
    public final SparkLauncherActivity activity;
    public final ActionRunnable onToken;
    public final int kind;

    public TokenListener(SparkLauncherActivity activity, ActionRunnable onToken, int kind) {
        this.activity = activity;
        this.onToken = onToken;
        this.kind = kind;
    }

    /**
     * Always posted, even on the main thread: a task that has already completed calls this inside
     * registerPush, and initializeAndLoad must finish first (a stored token loads the page at once).
     * Not the activity's mainHandler: loadStartUrl clears everything posted there.
     */
    @Override
    public void accept(TaskImpl task) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(task));
    }

    private void deliver(TaskImpl task) {
        String token = task.isSuccessful() ? (String) task.getResult() : null;
        if (token != null && !token.trim().isEmpty()) {
            LogUtil.saveToken(activity, token);
            activity.fcmToken = token.trim();
        } else {
            Log.w("SparkLauncher", "No push token", task.getException());
        }
        if (onToken != null) onToken.run();
    }
}
