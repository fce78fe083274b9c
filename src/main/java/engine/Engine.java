/*
 * Bundles five parts as final fields, set once in the constructor and never changed afterwards.
 */
package engine;

import config.Config;
import logging.Logger;
import store.Store;
import time.Clock;

import java.util.concurrent.Executor;

/**
 * The five parts that DownloadManager2.get() gathers from its providers.
 */
public final class Engine {
    public final Executor executor;
    public final Clock clock;
    public final Store store;
    public final Logger logger;
    public final Config config;

    /**
     * Stores each argument unchecked, so a null part stays null for every reader.
     */
    public Engine(Executor executor, Clock clock, Store store, Logger logger, Config config) {
        this.executor = executor;
        this.clock = clock;
        this.store = store;
        this.logger = logger;
        this.config = config;
    }
}
