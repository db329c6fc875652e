package com.bumptech.glide.load.resource.e;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a source into a wrapper that holds either an animated gif resource or a bitmap resource,
 * never both, as built below.
 */
public class c implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    static final int a_3 = 2048;
    private static final b b = new b();
    private static final a c = new a();
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> d;
    private final ResourceDecoder<InputStream, GifDrawable> e;
    private final BitmapPool f;
    private final b g;
    private final a h;
    private String i;

    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream inputStream) throws IOException {
            return new ImageHeaderParser(inputStream).getType();
        }
    }

    static class a {
        a() {
        }

        public InputStream a(InputStream inputStream, byte[] buffer) {
            return new RecyclableBufferedInputStream(inputStream, buffer);
        }
    }

    public c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
            ResourceDecoder<InputStream, GifDrawable> gifDecoder,
            BitmapPool bitmapPool) {
        // The public constructor shares the static header parser and stream factory. The
        // package-private one lets callers supply their own.
        this(bitmapDecoder, gifDecoder, bitmapPool, b, c);
    }

    c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
            ResourceDecoder<InputStream, GifDrawable> gifDecoder,
            BitmapPool bitmapPool, b headerParser, a streamFactory) {
        this.d = bitmapDecoder;
        this.e = gifDecoder;
        this.f = bitmapPool;
        this.g = headerParser;
        this.h = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The buffer is borrowed from a shared pool and handed back in finally, so it is returned
        // even when decoding throws.
        ByteArrayPool pool = ByteArrayPool.get();
        byte[] buffer = pool.getBytes();
        try {
            GifBitmapWrapper wrapper = a(source, width, height, buffer);
            return wrapper != null ? new GifBitmapWrapperResource(wrapper) : null;
        } finally {
            pool.releaseBytes(buffer);
        }
    }

    private GifBitmapWrapper a(ImageVideoWrapper source, int width, int height, byte[] buffer) throws IOException {
        // Only a source with a stream is sniffed for GIF. Any other source goes straight to the
        // bitmap decoder.
        if (source.getStream() != null) {
            return b(source, width, height, buffer);
        }
        return b(source, width, height);
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height, byte[] buffer) throws IOException {
        InputStream wrap = this.h.a(source.getStream(), buffer);
        // The reset below relies on the header parser reading no more than a_3 (2048) bytes past
        // this mark.
        wrap.mark(a_3);
        ImageHeaderParser.ImageType type = this.g.a(wrap);
        wrap.reset();
        GifBitmapWrapper wrapper = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            wrapper = a(wrap, width, height);
        }
        // A non-GIF, or a GIF the gif decoder returns null for, is decoded as a bitmap from the
        // same rewound stream, rewrapped with source.getFileDescriptor().
        return wrapper != null ? wrapper : b(new ImageVideoWrapper(wrap, source.getFileDescriptor()), width, height);
    }

    private GifBitmapWrapper a(InputStream inputStream, int width, int height) throws IOException {
        GifBitmapWrapper wrapper;
        Resource<GifDrawable> gifResource = this.e.decode(inputStream, width, height);
        if (gifResource != null) {
            GifDrawable gif = gifResource.get();
            // The gif resource is kept only when getFrameCount() exceeds 1. Otherwise its
            // getFirstFrame() bitmap is wrapped with pool f.
            if (gif.getFrameCount() > 1) {
                wrapper = new GifBitmapWrapper(null, gifResource);
            } else {
                // A single-frame GIF is handed on as a plain bitmap
                BitmapResource bitmapResource = new BitmapResource(gif.getFirstFrame(), this.f);
                wrapper = new GifBitmapWrapper(bitmapResource, null);
            }
        } else {
            wrapper = null;
        }
        return wrapper;
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<Bitmap> bitmapResource = this.d.decode(source, width, height);
        if (bitmapResource != null) {
            return new GifBitmapWrapper(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String getId() {
        // Computed once on first call and cached. The order, gif decoder id then bitmap decoder
        // id, is part of the resulting string.
        if (this.i == null) {
            this.i = this.e.getId() + this.d.getId();
        }
        return this.i;
    }
}
