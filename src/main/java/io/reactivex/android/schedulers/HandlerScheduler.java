/*
 * Adapts an Android Handler into an RxJava Scheduler, so tasks run on that Handler's thread after
 * a delay. Direct scheduling posts a wrapped task straight to the Handler; a Worker instead sends
 * Messages tagged with itself, so disposing the worker cancels every task it queued in one call.
 * Both paths pass each task through the RxJava schedule hook and wrap it in ScheduledRunnable,
 * which reports failures to the RxJava error hook.
 */
package io.reactivex.android.schedulers;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

/**
 * 基于 Handler 的调度器
 */
final class HandlerScheduler extends Scheduler {
    /**
     * 投递任务所用的 Handler
     */
    private final Handler handler;
    /**
     * When true, worker messages are marked asynchronous so a Looper sync barrier does not hold
     * them back; scheduleDirect uses postDelayed and does not apply it.
     */
    private final boolean async;

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    /**
     * 通过 Handler 延迟发布一个任务 Runnable
     */
    @Override public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");
        /**
         * 经钩子包装任务
         */
        run = RxJavaPlugins.onSchedule(run);

        ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
        // toMillis truncates, so a 500-microsecond delay becomes 0 ms and the task runs on a later
        // turn of the Looper.
        handler.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    /**
     * 创建Worker
     */
    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(handler, async);
    }

    /**
     * 在 Handler 上执行的 Runnable，可被销毁
     */
    private static final class ScheduledRunnable implements Disposable, Runnable {
        private final Handler handler;
        private final Runnable delegate;

        /**
         * Volatile because dispose and isDisposed may be called from threads other than the
         * Handler's.
         */
        private volatile boolean disposed;

        ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.delegate = runnable;
        }

        /**
         * 执行
         */
        @Override public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {
                // A failure goes to the global RxJava error hook instead of escaping the Handler's
                // dispatch.
                RxJavaPlugins.onError(t);
            }
        }

        @Override public void dispose() {
            // Removes the task if still queued; a task already running is not interrupted.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override public boolean isDisposed() {
            return disposed;
        }
    }

    /**
     * 一个执行者 也具备 销毁的功能
     */
    private static final class HandlerWorker extends Scheduler.Worker {
        private final Handler handler;
        private final boolean async;

        /**
         * 销毁 的标示
         */
        private volatile boolean disposed;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        /**
         * 发送的消息以本 Worker 为 obj，dispose 时可统一移除
         */
        @SuppressLint("NewApi")
        @Override public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            if (disposed) {
                return Disposables.disposed();
            }
            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            // The worker itself is the token; removeCallbacksAndMessages(this) in dispose drops
            // exactly the messages carrying it.
            message.obj = this;
            if (async) {
                message.setAsynchronous(true);
            }
            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;
        }

        @Override public void dispose() {
            // The flag is set before removing messages, so a concurrent schedule either stops at
            // the first disposed check or removes its own message at the second.
            disposed = true;
            handler.removeCallbacksAndMessages(this);
        }

        @Override public boolean isDisposed() {
            return disposed;
        }
    }
}
