package session;

import api.TaskSource;

import java.util.concurrent.Executor;

/**
 * A request in progress: the executor its answer goes on and the source that receives it.
 */
public interface SessionHolder {
    Executor executor();

    TaskSource getSource();
}
