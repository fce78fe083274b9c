package support;

/**
 * The callback a ResultProvider hands off once its value is provided.
 */
public final class PendingCallback {
}
