package com.bumptech.glide.request.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;

public interface m<R> extends LifecycleListener {
    int a_3 = Integer.MIN_VALUE;

    void a(Drawable drawable);

    void a(SizeReadyCallback callback);

    void a(Request request);

    void a(Exception exception, Drawable errorDrawable);

    /**
     * The transition may be typed on any supertype of R, so one transition can serve several
     * resource types.
     */
    void a(R resource, GlideAnimation<? super R> transition);

    Request a_();

    void b(Drawable drawable);
}
