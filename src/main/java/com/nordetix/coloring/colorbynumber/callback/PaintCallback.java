package com.nordetix.coloring.colorbynumber.callback;

import android.graphics.Canvas;

/**
 * Callbacks for canvas clearing, drawing and path selection changes.
 */
public interface PaintCallback {
    void onClear();

    void onDraw(Canvas canvas);

    void onPathSelected(String path);

    void onPathRemoved(String path);
}
