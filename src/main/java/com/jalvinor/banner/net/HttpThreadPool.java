/*
 * Holds one process-wide pool of three threads. Tasks posted while all three are busy wait in the
 * executor's queue and run as threads free up.
 */
package com.jalvinor.banner.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that downloads run on.
 */
public class HttpThreadPool {

    private static HttpThreadPool instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static synchronized HttpThreadPool getInstance() {
        if (instance == null) {
            instance = new HttpThreadPool();
        }
        return instance;
    }

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
