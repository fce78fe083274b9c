package results;

/**
 * A request that failed, with a message and the type of failure.
 */
public class FailureResult extends VoidResult {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CANCELED = 1;
    public static final int TYPE_NO_PROVIDER = 2;
    public static final int TYPE_NO_CREDENTIAL = 3;
    public static final int TYPE_INTERRUPTED = 4;

    public final String message;
    public final int type;

    public FailureResult(String message, int type) {
        this.message = message;
        this.type = type;
    }
}
