package async;

import futures.AtomicUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A task that completes once, with a value or an exception, and then runs its listeners. result
 * stays null until then; a computed null is held as AtomicUpdater.NULL_RESULT and an exception as
 * a Failure, so one field tells every reader how the task ended.
 */
public final class TaskImpl {
    public volatile Object result;
    public final List<Consumer<TaskImpl>> listeners = new ArrayList<>();

    private static final class Failure {
        final Exception error;

        Failure(Exception error) {
            this.error = error;
        }
    }

    /** Runs the listener on completion, or at once when the task has already completed. */
    public TaskImpl addOnCompleteListener(Consumer<TaskImpl> listener) {
        synchronized (this) {
            if (result == null) {
                listeners.add(listener);
                return this;
            }
        }
        listener.accept(this);
        return this;
    }

    /** Completes the task exceptionally, unless it has already completed. */
    public void fail(Exception error) {
        if (AtomicUpdater.UPDATER.compareAndSet(this, null, new Failure(error))) {
            AtomicUpdater.dispatch(this);
        }
    }

    public boolean isSuccessful() {
        Object value = result;
        return value != null && !(value instanceof Failure);
    }

    public Exception getException() {
        Object value = result;
        return value instanceof Failure ? ((Failure) value).error : null;
    }

    public Object getResult() {
        Object value = result;
        return value == AtomicUpdater.NULL_RESULT || value instanceof Failure ? null : value;
    }
}
