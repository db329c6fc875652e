/*
 * Carries one download's result back to the adapter. It keeps the view holder and item captured at
 * bind time, so onBitmapReady can check that the holder still shows that image before drawing it.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import android.graphics.Bitmap;

import com.nordetix.coloring.colorbynumber.download.DownloadListener;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

public final class DownloadResultListener implements DownloadListener {
    private final ImgAdapter adapter;
    private final ImgAdapter.ImageViewHolder holder;
    private final ImgInfo info;

    public DownloadResultListener(ImgAdapter adapter, ImgAdapter.ImageViewHolder holder, ImgInfo info) {
        this.adapter = adapter;
        this.holder = holder;
        this.info = info;
    }

    @Override
    public final void success(Bitmap bitmap,String svgName) {
        adapter.onBitmapReady(holder,info,bitmap,svgName);
    }
}
