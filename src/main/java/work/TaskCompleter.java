package work;

import async.TaskImpl;

/** Completes its task exceptionally for a computation that threw. */
public final class TaskCompleter {
    public final Object task;

    public TaskCompleter(TaskImpl task) {
        this.task = task;
    }

    public void setException(Exception error) {
        ((TaskImpl) task).fail(error);
    }
}
