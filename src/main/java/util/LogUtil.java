package util;

import android.content.Context;
import android.util.Log;

/** Small helpers shared by the launcher, the push service and the executors. */
public final class LogUtil {
    /** Only WEB_MESSAGE_LISTENER is known; bridge.WebMessages provides it. */
    public static boolean isFeatureSupported(String feature) {
        return "WEB_MESSAGE_LISTENER".equals(feature);
    }

    /**
     * Stores the trimmed token where initializeAndLoad reads it. A null or blank token is not
     * stored.
     */
    public static void saveToken(Context context, String token) {
        if (token == null || token.trim().isEmpty()) return;
        context.getSharedPreferences("flexy_spark_push", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", token.trim()).apply();
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
