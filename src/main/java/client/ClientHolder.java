package client;

import api.TaskSource;

import java.util.concurrent.Executor;

/**
 * A client's request in progress: the executor its answer goes on and the source that receives
 * it.
 */
public interface ClientHolder {
    Executor executor();

    TaskSource getSource();
}
