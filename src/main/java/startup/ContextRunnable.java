package startup;

import android.content.Context;

/**
 * The context task that CredentialDispatcher kind 11 posts for ProfileInstallerInitializer. The
 * stand-in installer has no profile to write, so running it does nothing more.
 */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ContextRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
    }
}
