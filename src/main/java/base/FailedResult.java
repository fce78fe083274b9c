package base;

/**
 * A service task that ended with an exception.
 */
public final class FailedResult {
    public final Exception exception;

    public FailedResult(Exception exception) {
        this.exception = exception;
    }
}
