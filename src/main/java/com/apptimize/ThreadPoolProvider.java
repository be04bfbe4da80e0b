/*
 * Supplies an AsyncProvider with a fixed-size pool of one thread more than the available
 * processors, e.g. 9 threads on 8 cores. The queue is unbounded, so extra tasks wait instead of
 * being rejected, and allowCoreThreadTimeOut lets every thread exit after 60 idle seconds.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolProvider extends AsyncProvider<ThreadPoolExecutor> {

    @Override
    public ThreadPoolExecutor createExecutor() {
        int processors = Runtime.getRuntime().availableProcessors();
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(processors + 1, processors + 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        threadPool.allowCoreThreadTimeOut(true);

        return threadPool;
    }
}
