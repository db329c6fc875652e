package com.nordetix.coloring.colorbynumber.callback;

import android.graphics.Canvas;

/**
 * Callbacks of VideoRecorder: encoding finished, a frame to draw, an error and the progress.
 */
public interface PaintCallback {
    void onFinished();

    void onDraw(Canvas canvas);

    void onError(String error);

    void onProgress(String progress);
}
