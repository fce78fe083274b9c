package app.threading;

import util.LogUtil;

/**
 * A Runnable wrapper whose mode decides how the task runs. Mode 0 first sets the running thread to
 * default priority, mode 1 runs the task unchanged, and any other mode catches and logs an
 * Exception so it does not propagate.
 */
public final class PriorityRunnable implements Runnable {
    public final int mode;
    public final Runnable task;

    public PriorityRunnable(int mode, Runnable runnable) {
        this.mode = mode;
        this.task = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // setThreadPriority affects the calling thread, so the priority applies to
                // whichever thread runs this wrapper.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                this.task.run();
                return;
            case 1:
                this.task.run();
                return;
            default:
                try {
                    this.task.run();
                    return;
                } catch (Exception exc) {
                    LogUtil.error("Executor", "Background execution failure.", exc);
                    return;
                }
        }
    }

    @Override // java.lang.Object
    public final String toString() {
        // Only mode 1 returns the wrapped task's string; every other mode uses Object's default
        // toString.
        switch (this.mode) {
            case 0:
            default:
                return super.toString();
            case 1:
                return this.task.toString();
        }
    }
}
