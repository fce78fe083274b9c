package async;

import android.os.StrictMode;

/**
 * Thread priority and optional StrictMode policy that CredentialDispatcher kind 17 applies
 * before it runs a task.
 */
public final class ThreadConfig {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public ThreadConfig(int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }
}
