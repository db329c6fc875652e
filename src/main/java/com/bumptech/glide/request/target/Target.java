/*
 * Receives a load's lifecycle: a placeholder at start, its size through a callback, its request,
 * then a ready resource, a failure or a clear.
 */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;

public interface Target<R> extends LifecycleListener {
    /**
     * Integer.MIN_VALUE, which lies outside any real pixel dimension.
     */
    int SIZE_ORIGINAL = Integer.MIN_VALUE;

    void onLoadStarted(Drawable drawable);

    void getSize(SizeReadyCallback callback);

    void setRequest(Request request);

    void onLoadFailed(Exception exception, Drawable errorDrawable);

    void onResourceReady(R resource, GlideAnimation<? super R> transition);

    Request getRequest();

    void onLoadCleared(Drawable drawable);
}
