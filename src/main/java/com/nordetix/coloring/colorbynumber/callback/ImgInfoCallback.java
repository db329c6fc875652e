/*
 * Single-method callback handed a selected ImgInfo; ImgInfoSelectForwarder implements it.
 */
package com.nordetix.coloring.colorbynumber.callback;

import com.nordetix.coloring.colorbynumber.model.ImgInfo;

public interface ImgInfoCallback {
    void onImgInfoSelected(ImgInfo imgInfo);
}
