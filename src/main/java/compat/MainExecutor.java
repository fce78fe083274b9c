package compat;

import android.content.Context;

import java.util.concurrent.Executor;

public final class MainExecutor {
    /**
     * The executor that runs tasks on the context's main thread. API 28 and up.
     */
    public static Executor create(Context context) {
        return context.getMainExecutor();
    }
}
