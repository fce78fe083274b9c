/*
 * A ThreadFactory that wraps each runnable in a PriorityRunnable of mode 0 and gives every thread
 * it creates the same fixed name.
 */
package app.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final String threadName;

    public NamedThreadFactory(String name) {
        this.threadName = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Mode 0 resets the new thread to default priority inside that thread before the task
        // runs. All other thread settings come from Executors.defaultThreadFactory().
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(0, runnable));
        newThread.setName(this.threadName);
        return newThread;
    }
}
