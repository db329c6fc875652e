package io.reactivex.a.b;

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
final class b extends Scheduler {
    /**
     * 投递任务所用的 Handler
     */
    private final Handler b;
    /**
     * When set, Worker messages are marked asynchronous so that they skip the Handler's sync
     * barriers.
     */
    private final boolean c_3;

    b(Handler handler, boolean async) {
        this.b = handler;
        this.c_3 = async;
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

        // The wrapper lets dispose remove this exact Runnable from the Handler. Tasks from this
        // direct path are not tagged with a token, so only their own dispose can cancel them.
        b_2 scheduled = new b_2(b, run);
        // unit.toMillis rounds down, so a delay of 1500 microseconds becomes 1 ms.
        b.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    /**
     * 创建Worker
     */
    @Override
    public Scheduler.Worker createWorker() {
        return new a(b, c_3);
    }

    /**
     * 在 Handler 上执行的 Runnable，可被销毁
     */
    private static final class b_2 implements Disposable, Runnable {
        private final Handler a_3;
        private final Runnable b;

        private volatile boolean c;

        b_2(Handler handler, Runnable runnable) {
            this.a_3 = handler;
            this.b = runnable;
        }

        /**
         * 执行
         */
        @Override public void run() {
            // A failure in a task goes to the global error hook instead of being thrown on the
            // Handler's thread.
            try {
                b.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }

        @Override public void dispose() {
            a_3.removeCallbacks(this);
            // removeCallbacks runs before the flag is set, so a run that is already in progress is
            // not stopped.
            c = true;
        }

        @Override public boolean isDisposed() {
            return c;
        }
    }

    /**
     * 一个执行者 也具备 销毁的功能
     */
    private static final class a extends Scheduler.Worker {
        private final Handler a_3;
        private final boolean b;

        /**
         * 销毁 的标示
         */
        private volatile boolean c_3;

        a(Handler handler, boolean async) {
            this.a_3 = handler;
            this.b = async;
        }

        /**
         * 发送的消息以本 Worker 为 obj，dispose 时可统一移除
         */
        @SuppressLint("NewApi")
        @Override public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            // Once the Worker is disposed, a new task is refused and an already-disposed handle is
            // returned.
            if (c_3) {
                return Disposables.disposed();
            }
            run = RxJavaPlugins.onSchedule(run);

            b_2 scheduled = new b_2(a_3, run);

            Message message = Message.obtain(a_3, scheduled);
            // Setting obj to this Worker lets removeCallbacksAndMessages(this) cancel all of its
            // pending messages at once.
            message.obj = this;
            // setAsynchronous needs API 22, which is why the NewApi lint is suppressed.
            if (b) {
                message.setAsynchronous(true);
            }
            a_3.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (c_3) {
                a_3.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;
        }

        @Override public void dispose() {
            // The flag is set before messages are removed, so a task being scheduled at the same
            // time either sees it or is removed by the re-check.
            c_3 = true;
            a_3.removeCallbacksAndMessages(this);
        }

        @Override public boolean isDisposed() {
            return c_3;
        }
    }
}
