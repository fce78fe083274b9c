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

    @Override
    public void accept(TaskImpl task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Not the activity's mainHandler: loadStartUrl clears everything posted there.
            new Handler(Looper.getMainLooper()).post(() -> accept(task));
            return;
        }
        String token = task.isSuccessful() ? (String) task.getResult() : null;
        if (token != null && !token.trim().isEmpty()) {
            LogUtil.saveToken(activity, token);
            activity.fcmToken = token.trim();
        } else {
            Log.w("SparkLauncher", "No push token", task.exception);
        }
        if (onToken != null) onToken.run();
    }
}
