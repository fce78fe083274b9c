package providers;

import support.PendingCallback;

/**
 * Holds one provided value. value stays UNSET until CredentialDispatcher kind 15 provides it and
 * hands off the registered callback.
 */
public final class ResultProvider {
    public static final Object UNSET = new Object();

    public Object value = UNSET;
    public PendingCallback callback;
}
