package com.brivovia.payment.lib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one background executor for network and database work.
 */
public class AsyncExecutor {

    /**
     * Tasks may run at the same time and in any order; idle threads end after 60 seconds.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
