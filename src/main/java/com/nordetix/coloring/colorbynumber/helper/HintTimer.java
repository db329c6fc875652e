/*
 * Counts down for the given time, then calls the listener's onFinished once; ticks do nothing, and
 * a null listener is allowed.
 */
package com.nordetix.coloring.colorbynumber.helper;

import android.os.CountDownTimer;

public class HintTimer extends CountDownTimer {

    private StepListener listener;

    public HintTimer(long millisInFuture, long countDownInterval, StepListener listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (listener != null)
            listener.onFinished();
    }

    public interface StepListener {
        void onFinished();
    }
}
