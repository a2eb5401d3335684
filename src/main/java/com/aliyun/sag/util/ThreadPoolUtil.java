/*
 * Runs submitted tasks on one static pool that grows to at most 10 threads.
 */
package com.aliyun.sag.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理工具
 */

public class ThreadPoolUtil {

    /**
     * 核心池大小
     */
    private static int CORE_POOL_SIZE;

    /**
     * 线程池最大线程数
     */
    private static int MAX_POOL_SIZE = 10;

    /**
     * 额外线程空状态生存时间
     */
    private static int KEEP_ALIVE_TIME = 60;

    /**
     * CORE_POOL_SIZE is never assigned, so it is 0 and all idle threads exit after 60 seconds.
     * SynchronousQueue holds no tasks, so an 11th concurrent task is rejected by AbortPolicy with
     * RejectedExecutionException. Threads are named sag-pool-0, sag-pool-1 and so on.
     */
    static ExecutorService executer = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new ThreadFactoryBuilder().setNameFormat("sag-pool-%d").build(),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * 私有化构造函数
     */
    private ThreadPoolUtil() {
    }

    /**
     * 向线程池中添加任务
     */
    public static void execute(Runnable runnable) {
        executer.execute(runnable);
    }
}
