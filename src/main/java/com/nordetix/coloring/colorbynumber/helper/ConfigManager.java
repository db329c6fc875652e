package com.nordetix.coloring.colorbynumber.helper;

import com.nordetix.coloring.colorbynumber.util.Tracker;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton created on the first getInstance call. It owns a thread pool fed from a queue that
 * holds at most 10 tasks.
 */
public class ConfigManager {

    private static ConfigManager instance;
    private ThreadPoolExecutor executor;
    private LinkedBlockingDeque<Runnable> queue;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static boolean running;

    public static ConfigManager getInstance() {
        if (instance == null)
            instance = new ConfigManager();

        return instance;
    }

    public void enqueue(Runnable runnable) {
        try {
            if (runnable != null) {
                // put blocks while the queue holds 10 tasks.
                queue.put(runnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initPool() {
        queue = new LinkedBlockingDeque<>(10);

        // 4 core threads and up to 10 in total; extra threads end after 5 idle seconds. Rejected
        // tasks go back into the queue through enqueue.
        executor = new ThreadPoolExecutor(4, 10, 5, keepAliveUnit, queue, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
                handleRejected(task, executor);
            }
        });
    }

    private void handleRejected(Runnable task, ThreadPoolExecutor executor) {
        enqueue(task);
    }

    private ConfigManager() {

    }

    public void start() {
        if (executor == null) {
            initPool();
        } else if (running) {
            // A Worker is already taking from the queue; each extra one would hold a core thread
            // for good, and with all 4 held the queued tasks only circulate and never run.
            return;
        }

        running = true;

        // The Worker occupies one pool thread. It takes from the same queue the pool reads from
        // and hands each task back through execute.
        executor.execute(new Worker());
    }

    /**
     * After stop, executor is null, so the next start builds a new pool. shutdownNow interrupts
     * the Worker's take, and any task still running, so the old pool's threads end.
     */
    public void stop() {
        running = false;

        if (queue != null) {
            queue.clear();
        }

        queue = null;

        if (executor != null) {
            executor.shutdownNow();
        }

        executor = null;
    }

    private class Worker implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    Runnable task = queue.take();

                    if (task != null) {
                        executor.execute(task);
                    }

                } catch (InterruptedException ex) {
                    // stop interrupted the take: this Worker ends with its pool, even when a new
                    // start has set running again.
                    return;
                } catch (Exception ex) {
                    // Other errors are tracked, and the loop keeps going while running is true.
                    Tracker.trackEvent("CJY==", ex.getMessage());
                }
            }
        }
    }
}
