package credentials;

import api.TaskSource;

/**
 * Tells the source that its task finished with no value. Mode 7 is the only mode.
 */
public final class TaskNotifier implements Runnable {
    public final TaskSource source;
    public final int mode;

    public TaskNotifier(TaskSource source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.source.onResult(null);
    }
}
