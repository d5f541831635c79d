/*
 * Process-wide singleton that holds one executor sized to the processor count; getInstance builds
 * it lazily with double-checked locking on the volatile field, and both submit methods hand tasks
 * to it.
 */
package com.alroro.lib.stat.executor;

import java.util.concurrent.ExecutorService;

public class ThreadPoolManager {
  private static volatile ThreadPoolManager instance;

  private final ExecutorService executor;

  private ThreadPoolManager() {
    final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
    executor = new BeanFifoPriorityThreadPoolExecutor(cores);
  }

  public static ThreadPoolManager getInstance() {
    if (instance == null) {
      synchronized (ThreadPoolManager.class) {
        if (instance == null) {
          instance = new ThreadPoolManager();
        }
      }
    }
    return instance;
  }

  /**
   * Submission errors such as rejection are swallowed unless throwError is set; the returned
   * Future is dropped, so an exception thrown by r stays inside it.
   */
  public void executeOrThrow(final Runnable r, boolean throwError) {
    try {
      executor.submit(r);
    } catch (Throwable e) {
      if (throwError) throw e;
    }
  }

  public void execute(final Runnable r) {
    executeOrThrow(r, false);
  }
}
