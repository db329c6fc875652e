/*
 * Adapts ImgAdapter's image-click listener by passing each clicked ImgInfo straight to
 * dispatchSelect on the adapter given at construction, so a click becomes a selection.
 */
package com.nordetix.coloring.colorbynumber.fragment;

import com.nordetix.coloring.colorbynumber.adapter.ImgAdapter;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

public final class ImgInfoChangeForwarder implements ImgAdapter.OnImgClickListener {
    private final ImgAdapter adapter;

    public ImgInfoChangeForwarder(ImgAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onImgClicked(ImgInfo imgInfo) {
        this.adapter.dispatchSelect(imgInfo);
    }
}
