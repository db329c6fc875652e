package com.nordetix.coloring.colorbynumber.callback;

/**
 * Reports new width and height, in whatever units the caller uses.
 */
public interface SizeCallback {
    void onSizeChanged(int width, int height);
}
