package async;

import futures.AtomicUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A task that completes once, with a value or an exception, and then runs its listeners. result
 * stays null until then; a computed null is held as AtomicUpdater.NULL_RESULT.
 */
public final class TaskImpl {
    public volatile Object result;
    public volatile Exception exception;
    public final List<Consumer<TaskImpl>> listeners = new ArrayList<>();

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
        if (AtomicUpdater.UPDATER.compareAndSet(this, null, error)) {
            exception = error;
            AtomicUpdater.dispatch(this);
        }
    }

    public boolean isSuccessful() {
        return result != null && exception == null;
    }

    public Object getResult() {
        Object value = result;
        return value == AtomicUpdater.NULL_RESULT || exception != null ? null : value;
    }
}
