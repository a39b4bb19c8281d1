/*
 * Lazily created singleton that hands out one cached thread pool shared across the process; the
 * pool adds threads on demand and reuses idle ones.
 */
package com.pelvobex.mid.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private final static Object lock = new Object();
    private static ThreadManager threadMgr = null;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        // The second check inside the lock stops two first calls that race from each creating an
        // instance.
        if (threadMgr == null) {
            synchronized (lock) {
                if (threadMgr == null) {
                    threadMgr = new ThreadManager();
                }
            }
        }
        return threadMgr;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
