/*
 * Runs background work on one shared cached thread pool, which adds threads as needed;
 * futureExecutor ignores the context and returns the Future so callers can wait on the task.
 */
package cn.jpush.android.helper;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务线程池
 */
public class JCoreHelper {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Future<?> futureExecutor(Context context, Runnable task) {
        return executor.submit(task);
    }
}
