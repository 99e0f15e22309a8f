/*
 * Builds one process-wide executor in a static initializer, so every user shares the same pool.
 * Its threads are named cl_AsyncTask #1, #2 and so on.
 */
package info.dataset.commonlib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// Shared large thread pool executor for background work.
public final class cl_AsyncTask {

    private static final int CORE_POOL_SIZE = 255;
    private static final int MAXIMUM_POOL_SIZE = 512;
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * Bounded at 512. Under standard ThreadPoolExecutor rules, new tasks start threads up to 255,
     * then queue up to 512, then add threads up to 512. Beyond that, execute throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "cl_AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public static final Executor LARGE_THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor Tpe = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        // Lets even the 255 core threads end after 30 idle seconds, so an idle pool holds no
        // threads.
        Tpe.allowCoreThreadTimeOut(true);
        LARGE_THREAD_POOL_EXECUTOR = Tpe;
    }

}
