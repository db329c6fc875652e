/*
 * Bridges ImgInfoCallback to LibraryFragment: every selected ImgInfo is handed unchanged to the
 * fragment's onTemplateClick, so the fragment handles selections without implementing the
 * interface itself.
 */
package com.nordetix.coloring.colorbynumber.fragment;

import com.nordetix.coloring.colorbynumber.callback.ImgInfoCallback;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

public final class ImgInfoSelectForwarder implements ImgInfoCallback {
    private final LibraryFragment fragment;

    public ImgInfoSelectForwarder(LibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onImgInfoSelected(ImgInfo imgInfo) {
        this.fragment.onTemplateClick(imgInfo);
    }
}
