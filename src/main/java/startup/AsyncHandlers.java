package startup;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncHandlers {
    /**
     * API 28 and up: a handler whose messages are asynchronous, so sync barriers do not hold
     * them back.
     */
    public static Handler createAsync(final Looper looper) {
        return Handler.createAsync(looper);
    }
}
