/*
 * Wraps every submitted Runnable in a PriorityTask that carries its priority and a submission
 * number, and the priority queue orders waiting tasks by them. Ordering matters only for tasks
 * that wait, which happens once every thread is busy.
 */
package com.alroro.lib.stat.executor;

import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fixed pool whose waiting tasks run lowest {@link Prioritized#getPriority()} first (a
 * {@link BeanPriority} ordinal; a task that is not Prioritized counts as NORMAL), and in the order
 * they were submitted among equal priorities. Tasks are queued through submit().
 */
public class BeanFifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {
  private final AtomicLong sequence = new AtomicLong();

  public BeanFifoPriorityThreadPoolExecutor(int nThreads) {
    // The queue is unbounded, so no thread beyond nThreads is ever made and no task is turned away
    // for lack of room.
    super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
  }

  @Override
  protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
    // getAndIncrement gives each concurrent submission a distinct number. That number is the
    // tie-breaker that keeps equal priorities in submission order.
    return new PriorityTask<>(runnable, value, sequence.getAndIncrement());
  }

  private static final class PriorityTask<T> extends FutureTask<T>
      implements Comparable<PriorityTask<?>> {
    private final int priority;
    private final long order;

    PriorityTask(Runnable runnable, T value, long order) {
      super(runnable, value);
      this.priority = runnable instanceof Prioritized
          ? ((Prioritized) runnable).getPriority() : BeanPriority.NORMAL.ordinal();
      this.order = order;
    }

    @Override
    public int compareTo(PriorityTask<?> other) {
      int byPriority = Integer.compare(priority, other.priority);
      // Example: priority 0 with order 5 runs before priority 1 with order 2. Between two tasks of
      // priority 1, order 2 runs before order 3.
      return byPriority != 0 ? byPriority : Long.compare(order, other.order);
    }
  }
}
