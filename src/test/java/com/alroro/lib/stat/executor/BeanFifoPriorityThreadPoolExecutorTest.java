/*
 * Checks the queue order of BeanFifoPriorityThreadPoolExecutor. While its one worker is held busy,
 * the queued tasks later run by priority and ties run in submission order. A Runnable that is not
 * Prioritized ranks between HIGH and LOW.
 */
package com.alroro.lib.stat.executor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BeanFifoPriorityThreadPoolExecutorTest {

    @Test
    public void waitingTasksRunByPriorityThenInTheOrderGiven() throws Exception {
        // One thread, so queued tasks run strictly one after another and the list records the
        // queue order.
        BeanFifoPriorityThreadPoolExecutor executor = new BeanFifoPriorityThreadPoolExecutor(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch busy = new CountDownLatch(1);
        // Holds the only worker on the latch, so every task below waits in the queue and is
        // ordered there.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        executor.submit(task(order, "low 1", BeanPriority.LOW));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                order.add("plain");
            }
        });
        executor.submit(task(order, "immediate", BeanPriority.IMMEDIATE));
        executor.submit(task(order, "low 2", BeanPriority.LOW));
        executor.submit(task(order, "high", BeanPriority.HIGH));
        // Frees the worker; shutdown still runs every queued task before awaitTermination returns,
        // waiting at most five seconds.
        busy.countDown();
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);

        // low 1 comes before low 2 because the two tie in priority and low 1 was submitted first.
        assertEquals(Arrays.asList("immediate", "high", "plain", "low 1", "low 2"), order);
    }

    private static Runnable task(final List<String> order, final String name, final BeanPriority priority) {
        // A local class, so each task carries its own name and gives its BeanPriority's ordinal as
        // the priority value the executor ranks by.
        class Task implements Runnable, Prioritized {
            @Override
            public void run() {
                order.add(name);
            }

            @Override
            public int getPriority() {
                return priority.ordinal();
            }
        }
        return new Task();
    }
}
