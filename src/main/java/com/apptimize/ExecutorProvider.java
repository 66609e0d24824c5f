/*
 * Supplies the thread pool the SDK runs its background work on, with a fixed thread count and an
 * unbounded queue.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorProvider extends ConfigVersion<ThreadPoolExecutor> {
    ExecutorProvider() {}

    @Override
    public ThreadPoolExecutor compute() {
        // Size the thread pool to the number of cores on the device + 1
        int coreCount = Runtime.getRuntime().availableProcessors() + 1;
        // Core and maximum size are equal, so on a 4-core device the pool has 5 threads; the
        // unbounded queue means extra tasks wait rather than spawn threads.
        ThreadPoolExecutor result = new ThreadPoolExecutor(coreCount, coreCount, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Lets even core threads exit after 60 idle seconds, so an idle pool holds no threads.
        result.allowCoreThreadTimeOut(true);

        return result;
    }
}
