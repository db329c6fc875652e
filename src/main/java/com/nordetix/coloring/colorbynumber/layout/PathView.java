/*
 * Draws a colour-by-number picture held in an SvgEntity, handles panning, pinch zoom and taps, and
 * turns the painting into a replay, a video, a thumbnail and a saved record. The drawing has
 * border paths, regions already painted in their colour, a mosaic texture over unpainted regions
 * of the selected colour, and colour numbers once zoomed in. All on-screen drawing and touch
 * handling share viewMatrix, and constrainMatrix pulls it back inside viewBounds. A tap on a
 * matching region marks it filled, appends its index to paintedPathIndexes and plays a ripple; the
 * region becomes painted when the ripple ends. That index list, in tap order, drives the replay
 * thread, the video frames, the saved thumbnail and the stored JSON. onDraw draws nothing until
 * fitContent or fitToScreen creates viewMatrix, and only fitContent sets the viewBounds, minScale
 * and zoomThreshold that panning and zooming read.
 */
package com.nordetix.coloring.colorbynumber.layout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.gson.Gson;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.callback.PaintCallback;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.video.VideoRecorder;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.UserWork;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.util.Tracker;
import com.nordetix.coloring.colorbynumber.helper.BitmapSaver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PathView extends View {

    private static final String TAG = "PathView";
    private Paint fillPaint;
    private Paint strokePaint;
    private SvgEntity svgEntity;

    /**
     * Gesture state set by onTouchEvent: 0 means no gesture, 1 means one-finger drag, 2 means
     * pinch.
     */
    private int touchMode = 0;

    private SvgPath animatingPath;  // 点击透明图层后选中的图层
    private Matrix viewMatrix;
    /**
     * Stays true until a pinch or a programmatic zoom. While it is true, lifting the finger zooms
     * in at the touch point instead of painting a region.
     */
    private boolean isIdle = true;
    private float lastScale;
    private float lastTranslate;
    /**
     * Square screen area set by fitContent. constrainMatrix shifts the picture so no gap opens
     * between its edges and this rectangle.
     */
    private RectF viewBounds;

    /**
     * Set by selectPathAt once a region has been filled, and reported by isPainting.
     */
    private boolean hasPainted;     // 已经点击过
    private float lastPinchDistance = 1.0f;       // 上次缩放的距离
    private int selectedColorIndex = -1;                // 选中的透明图像id
    private boolean isShowingAnimation;
    private boolean isSubscribed;
    /**
     * Number of entries of paintedPathIndexes shown by the replay. AnimationThread advances it,
     * and animFrame counts the hold frames after all entries are shown.
     */
    private int animIndex;
    private int animFrame;
    /**
     * View-sized offscreen bitmap. onDraw creates it on the first frame and redraws it on every
     * later frame.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    /**
     * While true, onTouchEvent consumes events but does no panning, zooming or tapping.
     * animateReset and setLockCanvas set it.
     */
    private boolean canvasLocked;
    private Paint bitmapPaint;
    /**
     * Smallest allowed scale, which is also the fitted scale; clampScale and animateReset read it.
     */
    private float minScale;
    private float centerX;
    private float centerY;
    /**
     * Scale at or above which colour numbers are drawn. fitContent sets it to minScale + 0.5.
     */
    private float zoomThreshold;
    private float focusScale;
    /**
     * Scratch array shared by getScale, getTranslateX and getTranslateY. Each call overwrites it
     * with the full matrix.
     */
    private float[] matrixValues;
    private boolean isRippling;
    /**
     * Tap point in picture coordinates, already mapped through the inverse of viewMatrix. It is
     * the centre of the ripple circle.
     */
    private float touchX;
    private float touchY;
    private float rippleRadius;
    private RippleAnimator rippleAnimator;
    private PointF touchDownPoint;
    private PointF pinchCenter;
    private RectF tempBounds;
    /**
     * True from ACTION_DOWN until the finger moves more than 10 px or a pinch starts. ACTION_UP
     * counts as a tap only if it is still true.
     */
    private boolean tapPending;
    private Paint mosaicPaint;
    private Paint ripplePaint;
    private BitmapShader mosaicShader;
    private Paint savePaintFill;
    private Paint savePaintStroke;
    private PorterDuffXfermode srcInXfermode;
    /**
     * During the replay, a touch inside this rectangle opens the premium dialog instead of moving
     * the picture.
     */
    private RectF shareButtonRect;

    private PathActivity activity;
    private PathActivity callbackActivity;
    /**
     * Region indices in the order they were tapped. Replay, video, thumbnail and the stored JSON
     * all follow this order.
     */
    private List<Integer> paintedPathIndexes;
    private Bitmap watermarkBitmap;
    private Bitmap previewBitmap;
    private VideoRecorder recorder;
    private Paint videoFillPaint;
    private Paint videoStrokePaint;
    private ImgInfo imgInfo;
    private Matrix videoMatrix;
    private int videoSize;
    private int revealCount;
    private int introFrames;
    private boolean isFinished;
    /**
     * Copy of pathsByIndex taken by startVideoRecording, read by the export callback.
     */
    private HashMap<Integer, SvgPath> snapshotPaths;
    private int recordIndex;
    private Matrix animationMatrix;
    /**
     * Maps each region's own index to its SvgPath. onDraw fills it lazily through buildPathMap.
     */
    private HashMap<Integer, SvgPath> pathsByIndex;
    private String videoFileName;
    private Matrix boundsMatrix;
    private Matrix inverseMatrix;
    private Matrix shaderMatrix;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The Context is cast to PathActivity twice, so this view works only inside a PathActivity;
     * any other Context fails with ClassCastException.
     */
    public PathView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoFileName = "colorByNumber";
        selectedColorIndex = -1;
        revealCount = 0;
        introFrames = 0;
        isFinished = false;
        touchMode = 0;
        lastPinchDistance = 1.0f;

        // 填充
        activity = (PathActivity) context;
        callbackActivity = (PathActivity) context;
        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        // 描边
        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(4f);
        // The style is FILL, so border paths are drawn as filled shapes and the stroke width does
        // not apply to them.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        ripplePaint = new Paint();
        ripplePaint.setDither(true);
        ripplePaint.setStyle(Paint.Style.FILL);

        // 用于高亮显示的灰色图层
        mosaicPaint = new Paint();
        mosaicPaint.setStyle(Paint.Style.FILL);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the mosaic texture at full resolution.
        options.inSampleSize = 1;
        mosaicPaint.setColor(Color.parseColor("#bbbbbb"));

        // 用于点击时的效果图像
        shaderMatrix = new Matrix();
        // If the asset cannot be read, the exception is swallowed, mosaicShader stays null and
        // mosaicPaint keeps only the flat grey colour.
        try {
            InputStream in = context.getAssets().open("mosaic.png");
            Bitmap texture = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // REPEAT on both axes tiles the texture across a region of any size.
            mosaicShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mosaicShader.setLocalMatrix(shaderMatrix);  // 设置mosaicShader的矩阵
            mosaicPaint.setShader(mosaicShader);
        } catch (Exception e) {
        }
        touchDownPoint = new PointF();
        pinchCenter = new PointF();
        tempBounds = new RectF();
        paintedPathIndexes = new ArrayList<Integer>();
        pathsByIndex = new HashMap<Integer, SvgPath>();
    }

    /**
     * Tweens viewMatrix by interpolating each of the nine matrix values linearly. For example, a
     * scale of 1 at the start and 3 at the end gives 2 at fraction 0.5. Each update writes the
     * values straight into the view's matrix and redraws.
     */
    private class MatrixAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
        private float[] startMatrix;
        private float[] endMatrix;
        private float[] tweenValues;
        PathView view;

        @Override // android.animation.ValueAnimator.AnimatorUpdateListener
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = ((Float) animation.getAnimatedValue()).floatValue();
            for (int i = 0; i < 9; i++) {
                this.tweenValues[i] = this.startMatrix[i] + ((this.endMatrix[i] - this.startMatrix[i]) * fraction);
            }
            this.view.viewMatrix.setValues(this.tweenValues);
            this.view.invalidate();
        }

        /**
         * Both matrices are copied into arrays here. animateMatrix can therefore reuse its
         * animationMatrix, and the start values stay fixed even though viewMatrix itself changes
         * on every frame.
         */
        public MatrixAnimator(PathView view, Matrix start, Matrix end, long duration) {
            this.startMatrix = new float[9];
            this.endMatrix = new float[9];
            this.tweenValues = new float[9];
            this.view = view;
            setFloatValues(new float[]{0.0f, 1.0f});
            setDuration(duration);
            addUpdateListener(this);
            start.getValues(this.startMatrix);
            end.getValues(this.endMatrix);
        }
    }


    /**
     * Drives the replay. Every 60 ms it shows one more painted region until all are shown, holds
     * for 120 ticks (about 7.2 s), then restarts from zero. For example, 50 regions take 3 s to
     * reveal. It uses postInvalidate because it runs off the UI thread, and the loop ends once
     * isShowingAnimation turns false.
     */
    class AnimationThread extends Thread {
        PathView view;

        public AnimationThread(PathView view) {
            this.view = view;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            super.run();
            while (this.view.isShowingAnimation) {
                try {
                    sleep(60);
                    if (this.view.animIndex == this.view.paintedPathIndexes.size()) {
                        this.view.animFrame++;
                    } else {
                        this.view.animIndex++;
                    }
                    if (this.view.animFrame == 120) {
                        this.view.animFrame = 0;
                        this.view.animIndex = 0;
                    }
                    this.view.postInvalidate();
                } catch (Exception e) {
                    Tracker.trackEvent("DEV==", e.getMessage());
                    return;
                }
            }
        }
    }


    /**
     * Writes the video to the "Paint By Number" folder in external storage, named videoFileName
     * plus ".mp4", replacing any existing file. VideoRecorder calls the callback's onDraw for each
     * frame.
     */
    class VideoExportThread extends Thread {
        PathView view;

        @Override
        public void run() {
            super.run();
            String videoName = new StringBuilder(view.videoFileName).append(".mp4").toString();
            File videoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Paint By Number/", videoName);
            PaintCallback callback = new PaintCallback() {
                // exportThread.view is PathView.this, so every field the callback reads belongs to
                // this view.
                VideoExportThread exportThread;
                {
                    exportThread = new VideoExportThread(PathView.this);
                }


                @Override
                public void onError(String error) {
                    Tracker.trackEvent("PathView", "video==onError==" + error);
                }


                @Override
                public void onFinished() {
                    Tracker.trackEvent("PathView", "video==success");
                    if (this.exportThread.view.activity != null) {
                        this.exportThread.view.activity.onVideoSaved();
                    }
                }


                @Override
                public void onProgress(String progress) {
                }


                @Override
                public void onDraw(android.graphics.Canvas canvas) {
                    if (exportThread.view.svgEntity != null) {
                        canvas.drawColor(Color.WHITE);
                        int i;
                        // At the 36 fps set below, these 36 intro frames last one second.
                        if (exportThread.view.introFrames < 36) {
                            canvas.save();
                            canvas.setMatrix(exportThread.view.videoMatrix);
                            exportThread.view.drawBackgroundPaths(canvas, exportThread.view.videoStrokePaint);
                            for (i = 0; i < exportThread.view.paintedPathIndexes.size(); i++) {
                                int pathId = exportThread.view.paintedPathIndexes.get(i).intValue();
                                if (exportThread.view.snapshotPaths.get(pathId) != null) {
                                    SvgPath p = exportThread.view.snapshotPaths.get(pathId);
                                    if (p != null) {
                                        exportThread.view.videoFillPaint.setColor(p.getColor());
                                        canvas.drawPath(p.getPath(), exportThread.view.videoFillPaint);
                                    }
                                }
                            }
                            exportThread.view.introFrames = exportThread.view.introFrames + 1;
                            canvas.restore();
                        } else if (exportThread.view.revealCount <= exportThread.view.paintedPathIndexes.size()) {
                            canvas.save();
                            canvas.setMatrix(exportThread.view.videoMatrix);
                            exportThread.view.drawBackgroundPaths(canvas, exportThread.view.videoStrokePaint);
                            for (i = 0; i < exportThread.view.revealCount; i++) {
                                int pathId = exportThread.view.paintedPathIndexes.get(i).intValue();
                                if (exportThread.view.snapshotPaths.get(pathId) != null) {
                                    SvgPath p = exportThread.view.snapshotPaths.get(pathId);
                                    if (p != null) {
                                        exportThread.view.videoFillPaint.setColor(p.getColor());
                                        canvas.drawPath(p.getPath(), exportThread.view.videoFillPaint);
                                    }
                                }
                            }
                            canvas.restore();
                            exportThread.view.revealCount = exportThread.view.revealCount + 1;
                        } else {
                            canvas.save();
                            canvas.setMatrix(exportThread.view.videoMatrix);
                            exportThread.view.drawBackgroundPaths(canvas, exportThread.view.videoStrokePaint);
                            for (i = 0; i < exportThread.view.paintedPathIndexes.size(); i++) {
                                int pathId = exportThread.view.paintedPathIndexes.get(i).intValue();
                                if (exportThread.view.snapshotPaths.get(pathId) != null) {
                                    SvgPath p = exportThread.view.snapshotPaths.get(pathId);
                                    if (p != null) {
                                        exportThread.view.videoFillPaint.setColor(p.getColor());
                                        canvas.drawPath(p.getPath(), exportThread.view.videoFillPaint);
                                    }
                                }
                            }
                            canvas.restore();
                        }
                    }
                }
            };
            view.recorder = new VideoRecorder(callback, 2);

            if (videoFile.exists()) {
                videoFile.delete();
            }
            view.recorder.setFrameRate(36);
            // The first argument grows by one for every 36 painted regions. The division is on
            // ints and happens before the float addition, so 100 regions give 2 + 3 = 5.0.
            view.recorder.encode(view.paintedPathIndexes.size() / 36 + 3.0f, view.videoSize, view.videoSize, videoFile.getAbsolutePath());
        }

        public VideoExportThread(PathView paramView) {
            view = paramView;
        }
    }

    /**
     * Scales back to minScale about the view centre. The offsets first move the matrix origin to
     * the centre, and constrainMatrix inside animateMatrix then fixes the edges. For example, at
     * scale 4 with minScale 2 the factor is 0.5. Touch stays locked afterwards until
     * setLockCanvas(false).
     */
    public void animateReset(long duration) {
        this.canvasLocked = true;
        if (this.viewMatrix != null) {
            animateMatrix(this.minScale / getScale(this.viewMatrix),
                    (float) (getWidth() / 2) - getTranslateX(this.viewMatrix),
                    (float) (getHeight() / 2) - getTranslateY(this.viewMatrix),
                    this.centerX, this.centerY, duration);
        }
    }


    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (svgEntity != null && viewMatrix != null) {
            // The map is built on the first frame that has an entity, and rebuilt if clearState
            // emptied it.
            if (pathsByIndex == null || pathsByIndex.size() <= 0) {
                buildPathMap();
            }
            int i;
            // Replay mode draws borders plus the first animIndex painted regions into the cache,
            // and skips numbers and ripple.
            if (isShowingAnimation) {
                if (cacheBitmap == null) {
                    cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    cacheCanvas = new Canvas(cacheBitmap);
                }
                cacheCanvas.save();
                cacheCanvas.drawColor(Color.WHITE);
                cacheCanvas.setMatrix(viewMatrix);
                drawBackgroundPaths(cacheCanvas, strokePaint);
                if (paintedPathIndexes != null && paintedPathIndexes.size() > 0) {
                    for (i = 0; i < animIndex; i++) {
                        // The size check keeps animIndex from running past the list, for example
                        // after the list has been cleared while the thread still runs.
                        if (i < paintedPathIndexes.size() && pathsByIndex.get(paintedPathIndexes.get(i)) != null) {
                            SvgPath p = pathsByIndex.get(paintedPathIndexes.get(i));
                            if (p != null) {
                                fillPaint.setColor(p.getColor());
                                cacheCanvas.drawPath(p.getPath(), fillPaint);
                            }
                        }
                    }
                    cacheCanvas.restore();
                    canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, bitmapPaint);
                    if (!this.isSubscribed) {
                    }
                    return;
                }
                cacheCanvas.restore();
                canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, bitmapPaint);
                return;
            }
            if (cacheBitmap == null) {
                cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                cacheCanvas = new Canvas(cacheBitmap);
            }
            // The scene is redrawn into the cache on every frame, so the ripple drawn into the
            // cache after it never builds up.
            drawScene(cacheCanvas, viewMatrix);
            if (animatingPath != null && isRippling) {
                drawRipple(animatingPath, cacheCanvas);
                // The animator is created only once per ripple. Its end handler sets the field
                // back to null so the next tap can start a new one.
                if (rippleAnimator == null) {
                    rippleAnimator = new RippleAnimator(this, animatingPath);
                    rippleAnimator.start();
                }
            }
            canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, bitmapPaint);
            // Numbers go onto the screen canvas after the cached bitmap, so they are never stored
            // in the cache and only appear at or above zoomThreshold.
            if (isZoomedIn()) {
                drawColorNumbers(canvas);
            }
        }
    }

    /**
     * Keys by each region's own index rather than its list position, so stored indices resolve
     * even if the list is ordered differently. With duplicate indices the later region wins.
     */
    private void buildPathMap() {
        int i;
        for (i = 0; i < svgEntity.getRegions().size(); i++) {
            pathsByIndex.put(svgEntity.getRegions().get(i).getIndex(), svgEntity.getRegions().get(i));
        }
    }

    /**
     * Labels only regions that are unpainted, enabled and have a label. The text is the colour
     * index, placed at the region's own text position in picture coordinates under viewMatrix.
     */
    private void drawColorNumbers(Canvas canvas) {
        canvas.save();
        canvas.setMatrix(this.viewMatrix);
        if (svgEntity.getRegions() != null) {
            for (int i = 0; i < svgEntity.getRegions().size(); i++) {
                SvgPath p = svgEntity.getRegions().get(i);
                if (!(p == null || p.isPainted() || p.isDisabled() || p.getLabel() == null)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(p.getColorIndex());
                    sb.append("");
                    canvas.drawText(sb.toString(), p.getTextX(), p.getTextY(), p.getTextPaint());
                }
            }
        }
        canvas.restore();
    }

    private void drawBackgroundPaths(Canvas canvas, Paint paint) {
        if (svgEntity.getBorderRegions() != null) {
            for (int i = 0; i < svgEntity.getBorderRegions().size(); i++) {
                canvas.drawPath(svgEntity.getBorderRegions().get(i).getPath(), paint);
            }
        }
    }

    /**
     * Clears to white, then draws borders, every painted region in its colour, and the mosaic over
     * unpainted regions whose colour index is selectedColorIndex. With -1 selected, no region is
     * highlighted unless a region's colour index is -1. The matrix is left set on the canvas.
     */
    private void drawScene(Canvas canvas, Matrix matrix) {
        canvas.drawColor(Color.WHITE);
        canvas.setMatrix(matrix);
        drawBackgroundPaths(canvas, strokePaint);
        if (svgEntity.getRegions() != null) {
            for (int i = 0; i < svgEntity.getRegions().size(); i++) {
                SvgPath p = svgEntity.getRegions().get(i);
                if (p != null) {
                    if (p.isPainted()) {
                        fillPaint.setColor(p.getColor());
                        canvas.drawPath(p.getPath(), fillPaint);
                    } else if (this.selectedColorIndex == p.getColorIndex()) {
                        canvas.drawPath(p.getPath(), mosaicPaint);
                    }
                }
            }
        }
    }

    /**
     * Recycles the watermark, preview and cache bitmaps unless they are already recycled. None of
     * them may be drawn afterwards.
     */
    public void recycleBitmaps() {
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            watermarkBitmap.recycle();
        }
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
        }
    }

    /**
     * Draws the region with the mosaic texture into a separate layer, then the circle with SRC_IN.
     * The circle's colour therefore shows only where the region was drawn, so the region fills in
     * from the tap point as the radius grows. restoreToCount then blends the layer back.
     */
    private void drawRipple(SvgPath currentPath, Canvas canvas) {
        if (srcInXfermode == null) {
            srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        }
        if (canvas != null) {
            int sc = canvas.saveLayer(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), null, Canvas.ALL_SAVE_FLAG);
            ripplePaint.setShader(mosaicShader);
            canvas.drawPath(currentPath.getPath(), this.ripplePaint);
            ripplePaint.setShader(null);
            ripplePaint.setXfermode(srcInXfermode);
            this.ripplePaint.setColor(animatingPath.getColor());
            canvas.drawCircle(touchX, touchY, rippleRadius, ripplePaint);
            ripplePaint.setXfermode(null);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Returns a factor that keeps the resulting scale between minScale and 50. For example, at
     * scale 40 a request of 1.5 would give 60, so it returns 1.25. At scale 2 with minScale 1.5, a
     * request of 0.5 returns 0.75.
     */
    private float clampScale(Matrix matrix, float scale) {
        if (getScale(matrix) * scale > 50.0f) {
            scale = 50.0f / getScale(matrix);
        } else if (getScale(matrix) * scale < this.minScale) {
            scale = this.minScale / getScale(matrix);
        }
        return scale;
    }

    /**
     * Reads only the x scale entry, which equals the zoom level as long as the matrix has no
     * rotation or skew.
     */
    private float getScale(Matrix matrix) {
        if (this.matrixValues == null) {
            this.matrixValues = new float[9];
        }
        matrix.getValues(this.matrixValues);
        return this.matrixValues[0];
    }

    private float getTranslateX(Matrix matrix) {
        if (this.matrixValues == null) {
            this.matrixValues = new float[9];
        }
        matrix.getValues(this.matrixValues);
        return this.matrixValues[2];
    }

    private float getTranslateY(Matrix matrix) {
        if (this.matrixValues == null) {
            this.matrixValues = new float[9];
        }
        matrix.getValues(this.matrixValues);
        return this.matrixValues[5];
    }

    /**
     * Uses pointers 0 and 1, so the event must carry at least two pointers.
     */
    private float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((double) ((x * x) + (y * y)));
    }

    private PointF getPinchCenter(MotionEvent event) {
        return new PointF((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    private boolean isZoomedIn() {
        return getScale(this.viewMatrix) >= this.zoomThreshold;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without regions means this view receives no further events of the
        // gesture.
        if (this.svgEntity == null || this.svgEntity.getRegions() == null) {
            return false;
        }

        if (!this.isShowingAnimation || this.shareButtonRect == null ||
                !this.shareButtonRect.contains(event.getX(), event.getY())) {
            if (!this.canvasLocked) {
                float scale;
                float newPinchDistance;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownPoint.set(event.getX(), event.getY());
                        tapPending = true;
                        touchMode = 1;
                        break;
                    // A second finger starts a pinch only if the fingers are more than 10 px
                    // apart; otherwise the drag mode stays in effect.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastPinchDistance = getPinchDistance(event);
                        if (lastPinchDistance > 10.0f) {
                            pinchCenter = getPinchCenter(event);
                            touchMode = 2;
                            break;
                        }
                        break;
                    // Lifting either finger ends the whole gesture, so the remaining finger does
                    // not pan until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        // The first tap while idle zooms instead of painting. zoomThreshold is
                        // passed as a factor on the current scale, so from 1.2 with a threshold of
                        // 1.7 the target is about 2.04 before constraint.
                        if (!isIdle) {
                            if (tapPending) {
                                tapPending = false;
                                // Ending the running ripple runs its end handler, so the previous
                                // region becomes painted before animatingPath is replaced.
                                if (rippleAnimator != null) {
                                    rippleAnimator.end();
                                }
                                touchDownPoint.set(event.getX(), event.getY());
                                selectPathAt(touchDownPoint);
                            }
                            break;
                        }
                        zoomAt(this.zoomThreshold, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // A 10 px slop separates a tap from a drag. Resetting touchDownPoint
                            // makes each later move shift the picture only by the new delta.
                            if (Math.abs(event.getX() - touchDownPoint.x) > 10.0f || Math.abs(event.getY() - touchDownPoint.y) > 10.0f) {
                                tapPending = false;
                                viewMatrix.postTranslate(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y);
                                constrainMatrix(viewMatrix);
                                touchDownPoint.set(event.getX(), event.getY());
                            }
                        } else if (touchMode == 2) {
                            isIdle = false;
                            newPinchDistance = getPinchDistance(event);
                            tapPending = false;
                            if (newPinchDistance > 10.0f) {
                                // The factor is the ratio of new to last distance, for example 200
                                // px growing to 220 px gives 1.1. It is clamped and applied about
                                // the current midpoint.
                                scale = clampScale(viewMatrix, newPinchDistance / lastPinchDistance);
                                computeMidpoint(pinchCenter, event);
                                viewMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                                constrainMatrix(viewMatrix);
                            }
                            lastPinchDistance = getPinchDistance(event);
                        }
                        break;
                    default:
                        performClick();
                        break;
                }
                invalidate();
            }
            return true;
        } else if (this.activity != null) {
            this.activity.setInterstitialPending(true);
            this.activity.showPremiumDialog();
            return true;
        } else {
            return true;
        }
    }

    public boolean isPainting() {
        return this.hasPainted;
    }

    /**
     * Maps the screen point back through the inverse of viewMatrix. For example, with scale 2 and
     * translation (100, 50), a tap at (300, 250) maps to (100, 100). It takes the first unpainted
     * region of the selected colour whose bounding rectangle contains the truncated point, so
     * overlapping bounds resolve to the earlier region in the list.
     */
    private void selectPathAt(PointF point) {
        if (this.inverseMatrix == null) {
            this.inverseMatrix = new Matrix();
        }
        this.inverseMatrix.reset();
        this.viewMatrix.invert(this.inverseMatrix);
        float[] src = new float[]{point.x, point.y};
        float[] dest = new float[2];
        this.inverseMatrix.mapPoints(dest, src);
        if (this.svgEntity != null) {
            for (int i = 0; i < this.svgEntity.getRegions().size(); i++) {
                SvgPath p = this.svgEntity.getRegions().get(i);
                if (p != null && p.getColorIndex() == this.selectedColorIndex && !p.isPainted() && p.getPathBounds().contains((int) dest[0], (int) dest[1])) {
                    // The region is only marked filled here; RippleAnimator marks it painted when
                    // the ripple ends.
                    p.setFilled(true);
                    this.animatingPath = p;
                    this.isRippling = true;
                    this.touchX = dest[0];
                    this.touchY = dest[1];
                    this.paintedPathIndexes.add(Integer.valueOf(p.getIndex()));
                    hasPainted = true;
                    if (this.callbackActivity != null) {
                        this.callbackActivity.decrementColorCount(this.selectedColorIndex);
                        this.callbackActivity.resetHint();
                        return;
                    }
                    return;
                }
            }
        }
    }

    public void setSvgEntity(SvgEntity svgEntity) {
        this.svgEntity = svgEntity;
    }

    /**
     * Fills the given point instead of allocating, unlike getPinchCenter.
     */
    public PointF computeMidpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
        return point;
    }

    /**
     * Maps the picture's full rectangle through the matrix and shifts the matrix so the mapped
     * edges do not lie inside viewBounds. For example, a mapped left edge of 30 against a bounds
     * left of 10 gives xDiff -20. If both edges of one axis lie inside, the right or bottom check
     * runs last and decides. viewBounds must have been set by fitContent.
     */
    public void constrainMatrix(Matrix matrix) {
        float yDiff = 0.0f;
        float xDiff = 0.0f;
        if (this.boundsMatrix == null) {
            this.boundsMatrix = new Matrix();
        }
        if (this.svgEntity != null) {
            this.tempBounds.set(0.0f, 0.0f, (float) this.svgEntity.getWidth(), (float) this.svgEntity.getHeight());
        }
        this.boundsMatrix.set(matrix);
        this.boundsMatrix.mapRect(this.tempBounds);

        if (this.tempBounds.left > this.viewBounds.left) {
            xDiff = -(this.tempBounds.left - this.viewBounds.left);
        }

        if (this.tempBounds.right < this.viewBounds.right) {
            xDiff = this.viewBounds.right - this.tempBounds.right;
        }

        if (this.tempBounds.top > this.viewBounds.top) {
            yDiff = -(this.tempBounds.top - this.viewBounds.top);
        }

        if (this.tempBounds.bottom < this.viewBounds.bottom) {
            yDiff = this.viewBounds.bottom - this.tempBounds.bottom;
        }

        matrix.postTranslate(xDiff, yDiff);
    }

    /**
     * Does not redraw; the highlight changes on the next frame. -1 is the initial value.
     */
    public void setSelectedColorIndex(int colorIndex) {
        this.selectedColorIndex = colorIndex;
    }

    public int getSelectedColorIndex() {
        return this.selectedColorIndex;
    }

    /**
     * scale multiplies the current scale about (x, y) over 200 ms; it is not an absolute level.
     */
    public void zoomAt(float scale, float x, float y) {
        this.isIdle = false;
        animateMatrix(scale, 0.0f, 0.0f, x, y, 200);
    }

    /**
     * Zooms to the first unpainted region of the selected colour, raising the scale to focusScale
     * or keeping it if already higher. Both branches give centre minus region centre. For example,
     * a region centred at (500, 800) in a view centred at (540, 960) gets offsets (40, 160), and
     * from scale 3 the factor is 15. constrainMatrix may stop the region short of the exact
     * centre.
     */
    public void zoomToSelected() {
        this.isIdle = false;
        if (this.svgEntity != null && this.svgEntity.getRegions() != null) {
            for (int i = 0; i < this.svgEntity.getRegions().size(); i++) {
                SvgPath p = this.svgEntity.getRegions().get(i);
                if (p != null && p.getColorIndex() == this.selectedColorIndex && !p.isPainted()) {
                    float scale;
                    if (getScale(this.viewMatrix) < this.focusScale) {
                        scale = this.focusScale / getScale(this.viewMatrix);
                    } else {
                        scale = 1.0f;
                    }
                    float xDiff;
                    float yDiff;
                    RectF bounds = new RectF();
                    this.viewMatrix.mapRect(bounds, p.getPathBounds());
                    if (bounds.centerX() >= this.centerX) {
                        xDiff = -(bounds.centerX() - this.centerX);
                    } else {
                        xDiff = this.centerX - bounds.centerX();
                    }
                    if (bounds.centerY() >= this.centerY) {
                        yDiff = -(bounds.centerY() - this.centerY);
                    } else {
                        yDiff = this.centerY - bounds.centerY();
                    }
                    animateMatrix(scale, xDiff, yDiff, this.centerX, this.centerY, 200);
                    return;
                }
            }
        }
    }

    /**
     * Builds the target from the current viewMatrix by translating first and then scaling about
     * the pivot, constrains it, and tweens viewMatrix toward it.
     */
    public void animateMatrix(float scale, float xOffset, float yOffset, float pivotX, float pivotY, long duration) {
        if (this.animationMatrix == null) {
            this.animationMatrix = new Matrix();
        }
        this.animationMatrix.reset();
        this.animationMatrix.set(this.viewMatrix);
        this.animationMatrix.postTranslate(xOffset, yOffset);
        this.animationMatrix.postScale(scale, scale, pivotX, pivotY);
        constrainMatrix(this.animationMatrix);
        new MatrixAnimator(this, this.viewMatrix, this.animationMatrix, duration).start();
    }

    /**
     * Grows the ripple radius from 0 to the distance between the tap and the bounding-box corner
     * farthest in x and in y, so the circle ends up covering the whole box. For bounds (0, 0, 100,
     * 40) and a tap at (30, 10), the far edges give 70 and 30, so the radius is sqrt(4900 + 900),
     * about 76.2.
     */
    class RippleAnimator extends ValueAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        final PathView view;
        private SvgPath path;

        /**
         * Reads touchX and touchY, so selectPathAt must have set them before onDraw builds this
         * animator.
         */
        public RippleAnimator(PathView view, SvgPath path) {
            this.view = view;
            this.path = path;
            RectF bounds = this.path.getPathBounds();
            float leftDist = Math.abs(bounds.left - view.touchX);
            float rightDist = Math.abs(bounds.right - view.touchX);
            double xPow = Math.pow(Math.abs((leftDist > rightDist ? bounds.left : bounds.right) - view.touchX), 2.0);
            float topDist = Math.abs(bounds.top - view.touchY);
            float bottomDist = Math.abs(bounds.bottom - view.touchY);
            view.rippleRadius = (float) Math.sqrt(Math.pow(Math.abs((topDist > bottomDist ? bounds.top : bounds.bottom) - view.touchY), 2.0) + xPow);
            setFloatValues(new float[]{0.0f, view.rippleRadius});
            setInterpolator(new DecelerateInterpolator());
            // The radius decelerates over 300 ms.
            setDuration(300);
            addUpdateListener(this);
            addListener(this);
        }

        @Override  // android.animation.ValueAnimator.AnimatorUpdateListener
        public void onAnimationUpdate(ValueAnimator animation) {
            this.view.rippleRadius = ((Float) animation.getAnimatedValue()).floatValue();
            this.view.invalidate();
        }

        @Override  // android.animation.Animator.AnimatorListener
        public void onAnimationStart(Animator animation) {
        }

        /**
         * Marks the region painted and no longer filled, resets the ripple state and redraws.
         * Calling end() from ACTION_UP runs this immediately.
         */
        @Override  // android.animation.Animator.AnimatorListener
        public void onAnimationEnd(Animator animation) {
            this.view.rippleRadius = 0.0f;
            this.view.isRippling = false;
            this.view.animatingPath.setPainted(true);
            this.view.animatingPath.setFilled(false);
            this.view.rippleAnimator = null;
            this.view.invalidate();
        }

        @Override  // android.animation.Animator.AnimatorListener
        public void onAnimationCancel(Animator animation) {
        }

        @Override  // android.animation.Animator.AnimatorListener
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public void setUserSubscription(boolean isSubscribed) {
        this.isSubscribed = true;
    }

    /**
     * Draws the scene, including the mosaic highlight, at 1000×1000 with a scale that maps the
     * picture width to 1000 px; a 500-wide picture gets 2.0. The watermark step runs only when
     * isCopy is false.
     */
    public Bitmap renderToBitmap(boolean isCopy) {
        this.isSubscribed = true;
        Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        float scale = 1000.0f / this.svgEntity.getWidth();
        matrix.postScale(scale, scale);
        Canvas canvas = new Canvas(b);
        drawScene(canvas, matrix);
        if (!isCopy) {
            if (this.watermarkBitmap != null) {
            }
            canvas.setMatrix(matrix);
            drawWatermark(canvas);
        }
        return b;
    }

    /**
     * Resets viewMatrix to scale and then translate, so the offsets are in screen pixels. It sets
     * the zoom limits: zoomThreshold is minScale + 0.5 and focusScale is 45. The view centre is
     * taken from getWidth and getHeight, so the view must already be laid out.
     */
    public void fitContent(float scale, float xOffset, float yOffset, float size) {
        if (this.viewMatrix == null) {
            this.viewMatrix = new Matrix();
        }
        this.viewMatrix.reset();
        this.minScale = scale;
        this.centerX = ((float) getWidth()) / 2.0f;
        this.centerY = ((float) getHeight()) / 2.0f;
        this.zoomThreshold = this.minScale + 0.5f;
        this.focusScale = 45.0f;
        this.viewMatrix.postScale(scale, scale);
        this.viewMatrix.postTranslate(xOffset, yOffset);
        this.viewBounds = new RectF(xOffset, yOffset, xOffset + size, yOffset + size);
        // The mosaic tiles are scaled by 0.02 in the shader's local space; viewMatrix scaling is
        // applied on top when regions are drawn.
        this.shaderMatrix.postScale(0.02f, 0.02f);
        this.mosaicPaint.getShader().setLocalMatrix(this.shaderMatrix);
        invalidate();
    }

    /**
     * Fits the picture within the screen minus reservedHeight, a 56 dp top band and 20 dp margins,
     * using 500 for missing dimensions. For example, 1000 × 1400 px usable and a 500 × 500 picture
     * give min(2.0, 2.8) = 2.0. Unlike fitContent it leaves minScale, viewBounds and zoomThreshold
     * unchanged.
     */
    public void fitToScreen(float reservedHeight) {
        int svgWidth;
        int svgHeight;
        if (this.svgEntity == null) {
            svgWidth = 500;
        } else {
            svgWidth = this.svgEntity.getWidth();
        }
        if (this.svgEntity == null) {
            svgHeight = 500;
        } else {
            svgHeight = this.svgEntity.getHeight();
        }
        if (this.viewMatrix == null) {
            this.viewMatrix = new Matrix();
        }
        this.viewMatrix.reset();
        float availableHeight = ((((float) AppUtils.getScreenHeight(getContext())) - reservedHeight) - AppUtils.dpToPx(getContext(), 56.0f)) - AppUtils.dpToPx(getContext(), 20.0f);
        float availableWidth = ((float) AppUtils.getScreenWidth(getContext())) - AppUtils.dpToPx(getContext(), 20.0f);
        // The scale is chosen from whichever of the usable width or height fits the content
        // less. The 56 dp and 20 dp margins are removed from the screen size first.
        float scale = availableWidth / svgWidth < availableHeight / svgHeight ? availableWidth / ((float) svgWidth) : availableHeight / ((float) svgHeight);
        float xOffset = AppUtils.dpToPx(getContext(), 10.0f);
        // The vertical offset centres the scaled content.
        float yOffset = (((availableHeight - (((float) svgHeight) * scale)) / 2.0f) + AppUtils.dpToPx(getContext(), 56.0f)) + 0.0f;
        this.viewMatrix.postScale(scale, scale);
        this.viewMatrix.postTranslate(xOffset, yOffset);
        invalidate();
    }

    /**
     * Stopping the replay flag also ends AnimationThread's loop. With no entity, onDraw and
     * onTouchEvent do nothing until setSvgEntity is called again.
     */
    public void clearState() {
        this.isShowingAnimation = false;
        this.svgEntity = null;
        if (this.pathsByIndex != null) {
            this.pathsByIndex.clear();
        }
        if (this.paintedPathIndexes != null) {
            this.paintedPathIndexes.clear();
        }
    }

    /**
     * Each call starts a new thread and does not reset animIndex or animFrame, so the replay
     * resumes where those counters stand.
     */
    public void startAnimation() {
        this.isShowingAnimation = true;
        new AnimationThread(this).start();
    }

    public void setLockCanvas(boolean isLocked) {
        this.canvasLocked = isLocked;
    }

    /**
     * Copies the paints because the UI draw changes fillPaint's colour on every region, and the
     * export thread draws at the same time. The video matrix is built only on the first call, from
     * the picture width at that moment.
     */
    public void startVideoRecording() {
        this.videoFillPaint = new Paint(this.fillPaint);
        this.videoStrokePaint = new Paint(this.strokePaint);
        // The video draws from this copy of the index-to-path map, so clearing pathsByIndex while
        // recording does not empty the frames.
        this.snapshotPaths = new HashMap<Integer, SvgPath>();
        this.snapshotPaths.putAll(this.pathsByIndex);
        this.revealCount = 0;
        this.introFrames = 0;
        this.recordIndex = 0;
        this.videoSize = 1000;
        if (this.videoMatrix == null) {
            this.videoMatrix = new Matrix();
            float scale = ((float) this.videoSize) / ((float) this.svgEntity.getWidth());
            this.videoMatrix.postScale(scale, scale);
        }
        new VideoExportThread(this).start();
    }

    /**
     * Restores a saved painting for this image's name: the stored JSON index list replaces
     * paintedPathIndexes, and each listed region is marked painted. svgEntity must already be set
     * when a saved record exists.
     */
    public void setImgInfo(ImgInfo imgInfo) {
        this.imgInfo = imgInfo;
        DatabaseManager databaseManager = new DatabaseManager(getContext());
        UserWork userWork = databaseManager.getUserWorkBySvgName(getContext(), imgInfo.name);
        if (userWork != null && userWork.getPaintPathJson() != null) {
            Gson gson = AppUtils.createGson(new Gson());
            List<Integer> pathList = gson.fromJson(userWork.getPaintPathJson(), List.class);
            paintedPathIndexes.clear();
            paintedPathIndexes.addAll(pathList);
            // Each stored value is used as a position in getRegions(), so those lists must line up
            // with the stored indices.
            for (int i = 0; i < paintedPathIndexes.size(); i++) {
                svgEntity.getRegions().get(paintedPathIndexes.get(i).intValue()).setPainted(true);
            }
        }
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    /**
     * Saves a square thumbnail of side (screen width - 45 dp) / 2 in integer pixels. For example,
     * 1080 px with 45 dp = 135 px gives 472. The thumbnail holds borders plus painted regions in
     * tap order. When imgInfo is set, it also writes the index list as JSON and reuses the id of
     * any existing record with the same name, so that record is updated. Any exception is only
     * tracked.
     */
    public void saveWork() {
        try {
            this.savePaintFill = new Paint(this.fillPaint);
            this.savePaintStroke = new Paint(this.strokePaint);
            int w = (AppUtils.getScreenWidth(this.activity) - AppUtils.dpToPx(this.activity, 45.0f)) / 2;
            Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            float scale = ((float) w) / ((float) this.svgEntity.getWidth());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Canvas saveCanvas = new Canvas(bitmap);
            saveCanvas.drawColor(Color.WHITE);
            saveCanvas.save();
            saveCanvas.setMatrix(matrix);
            drawBackgroundPaths(saveCanvas, this.savePaintStroke);
            for (int i = 0; i < this.paintedPathIndexes.size(); i++) {
                if (this.pathsByIndex.get(this.paintedPathIndexes.get(i)) != null) {
                    SvgPath p = this.pathsByIndex.get(this.paintedPathIndexes.get(i));
                    if (p != null) {
                        this.savePaintFill.setColor(p.getColor());
                        saveCanvas.drawPath(p.getPath(), this.savePaintFill);
                    }
                }
            }
            saveCanvas.restore();
            File saveFile = new File(new StringBuilder(String.valueOf(getContext().getFilesDir().getAbsolutePath())).append("/").append(this.videoFileName).append("paint").toString());
            if (saveFile.exists()) {
                saveFile.delete();
            }
            BitmapSaver.saveBitmap(getContext(), new StringBuilder(String.valueOf(this.videoFileName)).append("paint").toString(), bitmap);
            if (this.imgInfo != null) {
                String json = new Gson().toJson(this.paintedPathIndexes);
                UserWork work = new UserWork();
                work.setPaintPathJson(json);
                work.setSvgFileName(this.videoFileName);
                work.setTypeName(this.imgInfo.typeName);
                work.setTypeId(this.imgInfo.typeId);
                work.setPaintTime(System.currentTimeMillis());
                work.setIsFinished(this.isFinished ? 1 : 0);
                work.setImgInfoId(this.imgInfo.id);
                // Images whose sale type differs from the subscription type get their
                // isSubscriptionUsed flag set before updateImgInfo stores them.
                if (this.imgInfo.saleType != NordeTixApplication.SUBSCRIPTION_SALE_TYPE) {
                    this.imgInfo.isSubscriptionUsed = 1;
                }
                DatabaseManager databaseManager = new DatabaseManager(getContext());
                UserWork oldWork = databaseManager.getUserWorkBySvgName(getContext(), this.videoFileName);
                if (oldWork != null) {
                    work.setId(oldWork.getId());
                }
                databaseManager.saveUserWork(getContext(), work);
                databaseManager.updateImgInfo(this.imgInfo);
            }
        } catch (Exception e) {
            Tracker.trackEvent("dev==", "pathView==insert==" + e.getMessage());
        }
    }

    /**
     * Resetting the matrix places the watermark in bitmap pixels, 5 px in from the bottom-right
     * corner, whatever the picture scale.
     */
    private void drawWatermark(Canvas canvas) {
        if (!this.isSubscribed) {
            if (this.watermarkBitmap == null) {
                loadWatermark();
            }
            canvas.setMatrix(null);
            canvas.drawBitmap(this.watermarkBitmap, (float) ((canvas.getWidth() - this.watermarkBitmap.getWidth()) - 5), (float) ((canvas.getHeight() - this.watermarkBitmap.getHeight()) - 5), null);
        }
    }

    /**
     * Decodes only the size first, then samples down by the smaller of width/192 and height/248.
     * For example, 768 × 992 gives 4 and 4, so the result is 192 × 248. Sources smaller than that
     * give 0, which BitmapFactory treats as 1.
     */
    private void loadWatermark() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.watermark, options);
        int w = options.outWidth / 192;
        int h = options.outHeight / 248;
        if (w > h) {
            w = h;
        }
        options.inSampleSize = w;
        options.inJustDecodeBounds = false;
        this.watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark, options);
    }

    /**
     * Only switches onDraw between replay and normal rendering; startAnimation is what starts the
     * thread that advances the replay.
     */
    public void setShowShareAnim(boolean show) {
        this.isShowingAnimation = show;
    }

    /**
     * Saved by saveWork as the record's finished flag, 1 or 0.
     */
    public void setIsFinish(boolean isFinish) {
        this.isFinished = isFinish;
    }

}
