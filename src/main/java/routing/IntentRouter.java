package routing;

import android.content.Intent;
import android.util.Log;

public class IntentRouter {
    /**
     * No route is registered in this app, so the intent is only logged.
     */
    public static void handleIntent(final Intent intent) {
        Log.d("IntentRouter", "No route for " + intent);
    }
}
