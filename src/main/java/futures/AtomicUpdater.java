package futures;

import async.TaskImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Consumer;

/** Completes a TaskImpl at most once and runs its listeners. */
public final class AtomicUpdater {
    public static final AtomicReferenceFieldUpdater<TaskImpl, Object> UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(TaskImpl.class, Object.class, "result");
    /** Stands for a computed null, which a null result field could not tell from "not yet". */
    public static final Object NULL_RESULT = new Object();

    /** Runs each listener once; listeners added later run at once in addOnCompleteListener. */
    public static void dispatch(TaskImpl task) {
        List<Consumer<TaskImpl>> listeners;
        synchronized (task) {
            listeners = new ArrayList<>(task.listeners);
            task.listeners.clear();
        }
        for (Consumer<TaskImpl> listener : listeners) listener.accept(task);
    }
}
