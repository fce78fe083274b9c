package routing;

/**
 * Work whose result, or exception, completes a CompletionSink.
 */
public interface TaskRunner {
    Object call() throws Exception;
}
