package com.bumptech.glide.load.resource.e;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.j;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a source into a wrapper that holds either an animated gif resource or a bitmap resource,
 * never both, as built below.
 */
public class c implements com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, com.bumptech.glide.load.resource.e.a> {
    static final int a_3 = 2048;
    private static final b b = new b();
    private static final a c = new a();
    private final com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> d;
    private final com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.d.b> e;
    private final com.bumptech.glide.load.engine.bitmap_recycle.c f;
    private final b g;
    private final a h;
    private String i;

    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream inputStream) throws IOException {
            return new ImageHeaderParser(inputStream).b();
        }
    }

    static class a {
        a() {
        }

        public InputStream a(InputStream inputStream, byte[] buffer) {
            return new RecyclableBufferedInputStream(inputStream, buffer);
        }
    }

    public c(com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> bitmapDecoder,
            com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.d.b> gifDecoder,
            com.bumptech.glide.load.engine.bitmap_recycle.c bitmapPool) {
        // The public constructor shares the static header parser and stream factory. The
        // package-private one lets callers supply their own.
        this(bitmapDecoder, gifDecoder, bitmapPool, b, c);
    }

    c(com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> bitmapDecoder,
            com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.d.b> gifDecoder,
            com.bumptech.glide.load.engine.bitmap_recycle.c bitmapPool, b headerParser, a streamFactory) {
        this.d = bitmapDecoder;
        this.e = gifDecoder;
        this.f = bitmapPool;
        this.g = headerParser;
        this.h = streamFactory;
    }

    @Override
    public j<com.bumptech.glide.load.resource.e.a> a(com.bumptech.glide.load.b.g source, int width, int height) throws IOException {
        // The buffer is borrowed from a shared pool and handed back in finally, so it is returned
        // even when decoding throws.
        com.bumptech.glide.h.a pool = com.bumptech.glide.h.a.a();
        byte[] buffer = pool.c();
        try {
            com.bumptech.glide.load.resource.e.a wrapper = a(source, width, height, buffer);
            return wrapper != null ? new com.bumptech.glide.load.resource.e.b(wrapper) : null;
        } finally {
            pool.a(buffer);
        }
    }

    private com.bumptech.glide.load.resource.e.a a(com.bumptech.glide.load.b.g source, int width, int height, byte[] buffer) throws IOException {
        // Only a source with a stream is sniffed for GIF. Any other source goes straight to the
        // bitmap decoder.
        if (source.a() != null) {
            return b(source, width, height, buffer);
        }
        return b(source, width, height);
    }

    private com.bumptech.glide.load.resource.e.a b(com.bumptech.glide.load.b.g source, int width, int height, byte[] buffer) throws IOException {
        InputStream wrap = this.h.a(source.a(), buffer);
        // The reset below relies on the header parser reading no more than a_3 (2048) bytes past
        // this mark.
        wrap.mark(a_3);
        ImageHeaderParser.ImageType type = this.g.a(wrap);
        wrap.reset();
        com.bumptech.glide.load.resource.e.a wrapper = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            wrapper = a(wrap, width, height);
        }
        // A non-GIF, or a GIF the gif decoder returns null for, is decoded as a bitmap from the
        // same rewound stream, rewrapped with source.b().
        return wrapper != null ? wrapper : b(new com.bumptech.glide.load.b.g(wrap, source.b()), width, height);
    }

    private com.bumptech.glide.load.resource.e.a a(InputStream inputStream, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.e.a wrapper;
        j<com.bumptech.glide.load.resource.d.b> gifResource = this.e.a(inputStream, width, height);
        if (gifResource != null) {
            com.bumptech.glide.load.resource.d.b gif = gifResource.b();
            // The gif resource is kept only when f() exceeds 1. Otherwise its b() bitmap is
            // wrapped with pool f.
            if (gif.f() > 1) {
                wrapper = new com.bumptech.glide.load.resource.e.a(null, gifResource);
            } else {
                // A single-frame GIF is handed on as a plain bitmap
                com.bumptech.glide.load.resource.bitmap.d bitmapResource = new com.bumptech.glide.load.resource.bitmap.d(gif.b(), this.f);
                wrapper = new com.bumptech.glide.load.resource.e.a(bitmapResource, null);
            }
        } else {
            wrapper = null;
        }
        return wrapper;
    }

    private com.bumptech.glide.load.resource.e.a b(com.bumptech.glide.load.b.g source, int width, int height) throws IOException {
        j<Bitmap> bitmapResource = this.d.a(source, width, height);
        if (bitmapResource != null) {
            return new com.bumptech.glide.load.resource.e.a(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String a() {
        // Computed once on first call and cached. The order, gif decoder id then bitmap decoder
        // id, is part of the resulting string.
        if (this.i == null) {
            this.i = this.e.a() + this.d.a();
        }
        return this.i;
    }
}
