package com.bumptech.glide.request.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.b_2;

public interface m<R> extends com.bumptech.glide.d.h {
    int a_3 = Integer.MIN_VALUE;

    void a(Drawable drawable);

    void a(k callback);

    void a(b_2 request);

    void a(Exception exception, Drawable errorDrawable);

    /**
     * The transition may be typed on any supertype of R, so one transition can serve several
     * resource types.
     */
    void a(R resource, com.bumptech.glide.request.a.c<? super R> transition);

    b_2 a_();

    void b(Drawable drawable);
}
