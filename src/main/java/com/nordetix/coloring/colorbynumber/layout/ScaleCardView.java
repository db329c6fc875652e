/*
 * Gives a CardView press feedback: it shrinks to 90% on touch down and grows back to full size on
 * release or cancel. Every release is reported to an optional TapListener. All touch events are
 * consumed. The animations are posted to a Handler, so they start after the current touch dispatch
 * returns.
 */
package com.nordetix.coloring.colorbynumber.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScaleCardView extends CardView {


    private TapListener tapListener;
    private Animator scaleDownAnimator;
    private Animator scaleUpAnimator;
    private Handler handler;
    private float originX;
    private float originY;
    private int contentHeight;
    private int contentWidth;

    public ScaleCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The Handler binds to the looper of the constructing thread, which is where the posted
        // scale changes run.
        handler = new Handler();
        initAnimators();
    }

    private void initAnimators() {
        scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f));

        scaleDownAnimator.setDuration(200);

        scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.0f));
        scaleUpAnimator.setDuration(200);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the size inside the padding and the current position on each size change.
        contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        originX = getX();
        originY = getY();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scaleDown();
                    }
                });
                break;
            case MotionEvent.ACTION_UP:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scaleUp();
                    }
                });
                // Fires on every ACTION_UP, including when the finger has moved off the card,
                // because no bounds check is made.
                if (tapListener != null) {
                    tapListener.onTap();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetScale();
                    }
                });
                break;
        }
        return true;
    }


    private void scaleDown() {
        // Ending the other animator first jumps it to its final value, so the two never drive
        // scale together. A release mid-shrink snaps to 0.9, then grows back from 0.9.
        scaleUpAnimator.end();
        scaleDownAnimator.start();
    }

    private void scaleUp() {
        scaleDownAnimator.end();
        scaleUpAnimator.start();
    }

    private void resetScale() {
        // Same steps as scaleUp: a cancelled touch returns the card to full size with the same 200
        // ms animation.
        scaleDownAnimator.end();
        scaleUpAnimator.start();
    }

    public void setClickListener(TapListener listener) {
        this.tapListener = listener;
    }

    public interface TapListener {
        void onTap();
    }
}
