/*
 * Static cached pool: threads are created on demand and reused when idle, with no upper bound on
 * their number.
 */
package cool.taomu.framework.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池；用 execute 提交，任务抛出的异常会被打印而不会被吞掉
 */
public class ExecutorUtils {
    private static final ExecutorService exec = Executors.newCachedThreadPool();

    public static void exec(final Runnable task) {
        exec.execute(task);
    }
}
