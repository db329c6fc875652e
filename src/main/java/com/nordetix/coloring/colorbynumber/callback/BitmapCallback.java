/*
 * Single-method callback receiving a ready Bitmap together with a name string.
 */
package com.nordetix.coloring.colorbynumber.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap, String name);
}
