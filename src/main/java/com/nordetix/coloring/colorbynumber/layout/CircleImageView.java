/*
 * Draws a numbered color swatch: a filled circle in circleColor with circleId centered on it, plus
 * a lighter 2 dp ring when selected. The text color is picked for contrast with the fill.
 * onMeasure fixes the size from radius, ignoring the parent's constraints, and sets up the text
 * size and font metrics that onDraw needs. Touches feed a gesture detector whose single-tap
 * handler reports circleId to the IndexCallback. pulse and animateOut give press and removal
 * animations, and animateOut reports through SizeCallback when it ends.
 */
package com.nordetix.coloring.colorbynumber.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.callback.IndexCallback;
import com.nordetix.coloring.colorbynumber.callback.SizeCallback;
import com.nordetix.coloring.colorbynumber.util.AppUtils;

public class CircleImageView extends AppCompatImageView {
    private float radius;
    private float viewSize;

    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;

    private Rect textBounds;
    private Paint.FontMetricsInt fontMetrics;

    private Paint circlePaint;
    private Paint borderPaint;
    private Paint textPaint;

    private int circleColor;
    private int circleId;
    private boolean selected;

    private IndexCallback clickListener;

    private GestureDetectorCompat gestureDetector;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // Styleable index 0 gives the radius in pixels; when the attribute is missing, the default
        // 18 is used as given.
        radius = a.getDimension(R.styleable.CircleImageView_radius, 18);
        a.recycle();

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint = new Paint();
        circlePaint.setDither(true);
        circlePaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setDither(true);

        gestureDetector = new GestureDetectorCompat(context, new TapGestureListener(CircleImageView.this));
    }

    public void setCircleColor(int color) {
        circleColor = color;
        if (circlePaint != null) {
            circlePaint.setColor(color);
        }

        if (borderPaint != null) {
            // The border is the fill color brightened by 20 per channel, clamped to 255 and forced
            // opaque: (250, 100, 0) becomes (255, 120, 20).
            int red = Color.red(color) + 20;
            int green = Color.green(color) + 20;
            int blue = Color.blue(color) + 20;

            int newRed = red > 255 ? 255 : red;
            int newGreen = green > 255 ? 255 : green;
            int newBlue = blue > 255 ? 255 : blue;

            borderPaint.setColor(Color.argb(255, newRed, newGreen, newBlue));
        }

    }

    public void setCircleId(int circleId) {
        this.circleId = circleId;
    }

    /**
     * Moves the view up by two thirds of its size while fading it out over 500 ms, then passes
     * index and circleId to callback. A cancelled animation still ends, so the callback is called
     * then too.
     */
    public void animateOut(final int index, final SizeCallback callback) {
        if (viewSize == 0) {
            // Fallback for a view that has not been measured yet: radius 18 gives 36 × 1.3 = 46.8,
            // so the view rises 31.2 px.
            viewSize = (float) Math.round(radius * 2) * 1.3f;
        }

        animate().translationY(-viewSize / 3 * 2).alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            CircleImageView view = CircleImageView.this;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onColorRemoved(index, view.circleId);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With radius 18: originSize 36, width (int) 46.8 = 46, height 46, text size 18. A zero
        // radius keeps the size from super.onMeasure.
        if (radius != 0) {
            int originSize = Math.round(radius * 2);
            int newWidth = (int) (originSize * 1.3f);
            viewSize = (float) Math.round(radius * 2) * 1.3f;
            int newHeight = (int) viewSize;

            textPaint.setTextSize(originSize / 2);

            fontMetrics = textPaint.getFontMetricsInt();

            setMeasuredDimension(newWidth, newHeight);

            // Created from the first measured size only and not updated by later measures; onDraw
            // draws nothing until it exists.
            if (textBounds == null) {
                textBounds = new Rect(0, 0, newWidth, newHeight);
            }
        }
    }

    public void pulse() {
        if (scaleXAnimator == null) {
            // Created once and restarted on each call. When the animation finishes the view stays
            // at 1.2 scale until resetScale.
            scaleXAnimator = ObjectAnimator.ofFloat(CircleImageView.this, "scaleX", new float[]{0.8f, 1.2f});
            scaleXAnimator.setDuration(200);
        }

        if (scaleYAnimator == null) {
            scaleYAnimator = ObjectAnimator.ofFloat(CircleImageView.this, "scaleY", new float[]{0.8f, 1.2f});
            scaleYAnimator.setDuration(200);
        }

        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    public void resetScale() {
        setScaleY(1);
        setScaleX(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the detector receiving the whole gesture, including
        // the up event that onSingleTapUp needs.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An id of 0 means no circle or number is drawn, only the base image.
        if (circleId == 0 || textBounds == null) {
            return;
        }
        // Centers the text vertically in textBounds using the font metrics. For bounds 0..46 with
        // fontMetrics.top -19 and bottom 5: (46 - 5 + 19) / 2 = 30.
        int baseline = (textBounds.bottom + textBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;
        if (selected) {
            // The outer circle uses the full radius in the border color and the inner one is 2 dp
            // smaller in the fill color, which leaves a 2 dp ring.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, borderPaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - AppUtils.dpToPx(getContext(), 2), circlePaint);
        } else {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
        }

        // Light swatches get black text and dark ones white.
        if (isLightColor(circleColor)) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        canvas.drawText(String.valueOf(circleId), textBounds.centerX(), baseline, textPaint);
    }

    public void setColorClickListener(IndexCallback clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only stores the flag, without calling super or invalidating, so the new look shows on
        // the next redraw.
        this.selected = selected;
    }

    /**
     * Darkness is 1 minus luma-weighted brightness. White gives 0 and returns true; pure blue
     * gives 1 - 29.07/255 ≈ 0.886 and returns false.
     */
    public boolean isLightColor(int color) {
        double darkness = 1 -
                (0.299 * Color.red(color) +
                        0.587 * Color.green(color) +
                        0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Holds the outer view so its listener and id are read at tap time.
         */
        final CircleImageView view;

        TapGestureListener(CircleImageView view) {
            this.view = view;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (view.clickListener != null) {
                view.clickListener.onIndexSelected(view.circleId);
            }
            return true;
        }
    }
}
