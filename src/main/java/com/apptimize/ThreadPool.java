package com.apptimize;

import java.util.concurrent.ExecutorService;

/** The shared background pool. */
final class ThreadPool {
    static final ExecutorService DEFAULT = new ThreadPoolProvider().createExecutor();
}
