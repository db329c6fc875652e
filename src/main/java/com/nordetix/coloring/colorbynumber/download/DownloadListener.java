package com.nordetix.coloring.colorbynumber.download;

import android.graphics.Bitmap;

/**
 * Told by DownloadThread, on its worker thread, of the thumbnail of a downloaded picture.
 */
public interface DownloadListener {
    void success(Bitmap bitmap, String svgName);
}
