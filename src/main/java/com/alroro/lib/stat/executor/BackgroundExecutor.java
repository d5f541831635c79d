/*
 * Holds one cached thread pool, created at class load, that every caller submits to through the
 * singleton.
 */
package com.alroro.lib.stat.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background work (loading files, server lists, clean-ups) off the main thread, apart
 * from the priority pool of {@link ThreadPoolManager} that the network tasks use.
 */
public class BackgroundExecutor {
  private static final BackgroundExecutor instance = new BackgroundExecutor();

  /**
   * A cached pool adds threads as needed and reuses idle ones, so tasks never wait in a queue.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public static BackgroundExecutor getInstance() {
    return instance;
  }

  public void execute(Runnable r) {
    executor.execute(r);
  }
}
