package completion;

import async.TaskImpl;

import futures.AtomicUpdater;

/** Completes its source task with a value; only the first completion counts. */
public final class CompletionSink {
    public final TaskImpl source;

    public CompletionSink(TaskImpl source) {
        this.source = source;
    }

    public void complete(Object value) {
        if (AtomicUpdater.UPDATER.compareAndSet(source, null, value == null ? AtomicUpdater.NULL_RESULT : value)) {
            AtomicUpdater.dispatch(source);
        }
    }
}
