/*
 * Picks between GIF and bitmap decoding for an ImageVideoWrapper and returns the outcome as a
 * GifBitmapWrapper holding exactly one of the two resources. The public decode borrows a byte
 * array from ByteArrayPool for the whole call and hands it back in a finally block. A source with
 * a stream is buffered, its header sniffed and the stream rewound. GIFs go to the gif decoder
 * first, and anything else, or a GIF it rejects, goes to the bitmap decoder. A source without a
 * stream goes straight to the bitmap decoder.
 */
package com.bumptech.glide.load.resource.gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapWrapperResourceDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    static final int MARK_LIMIT_BYTES = 2048;
    private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();
    private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;
    private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;
    private final BitmapPool bitmapPool;
    private final ImageTypeParser parser;
    private final BufferedStreamFactory streamFactory;
    /**
     * Built on the first getId call and reused afterwards.
     */
    private String id;

    /**
     * Wraps ImageHeaderParser behind an instance that the package-private constructor can replace.
     */
    static class ImageTypeParser {
        ImageTypeParser() {
        }

        public ImageHeaderParser.ImageType parse(InputStream inputStream) throws IOException {
            return new ImageHeaderParser(inputStream).getType();
        }
    }

    static class BufferedStreamFactory {
        BufferedStreamFactory() {
        }

        public InputStream build(InputStream inputStream, byte[] buffer) {
            return new RecyclableBufferedInputStream(inputStream, buffer);
        }
    }

    public GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
            ResourceDecoder<InputStream, GifDrawable> gifDecoder,
            BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
    }

    /**
     * The public constructor delegates here with the shared static parser and stream factory.
     */
    GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
            ResourceDecoder<InputStream, GifDrawable> gifDecoder,
            BitmapPool bitmapPool, ImageTypeParser headerParser, BufferedStreamFactory streamFactory) {
        this.bitmapDecoder = bitmapDecoder;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
        this.parser = headerParser;
        this.streamFactory = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The buffer backs the buffered stream built in decodeStream, so it is held until the
        // whole decode returns or throws.
        ByteArrayPool pool = ByteArrayPool.get();
        byte[] buffer = pool.getBytes();
        try {
            GifBitmapWrapper wrapper = decode(source, width, height, buffer);
            // Null when neither decoder produced a resource.
            return wrapper != null ? new GifBitmapWrapperResource(wrapper) : null;
        } finally {
            pool.releaseBytes(buffer);
        }
    }

    private GifBitmapWrapper decode(ImageVideoWrapper source, int width, int height, byte[] buffer) throws IOException {
        // When a stream is present it decides the path, even if a file descriptor is also set.
        if (source.getStream() != null) {
            return decodeStream(source, width, height, buffer);
        }
        return decodeBitmapWrapper(source, width, height);
    }

    private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] buffer) throws IOException {
        // Wraps the source stream with the pooled buffer so that mark and reset can rewind past
        // the bytes the parser reads.
        InputStream wrap = this.streamFactory.build(source.getStream(), buffer);
        // The reset below relies on the header parser reading no more than MARK_LIMIT_BYTES (2048) bytes past
        // this mark.
        wrap.mark(MARK_LIMIT_BYTES);
        ImageHeaderParser.ImageType type = this.parser.parse(wrap);
        // Rewinds to the mark so whichever decoder runs next reads from the first byte the parser
        // saw.
        wrap.reset();
        GifBitmapWrapper wrapper = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            wrapper = decodeGifWrapper(wrap, width, height);
        }
        // A non-GIF, or a GIF the gif decoder returns null for, is decoded as a bitmap from the
        // same rewound stream, rewrapped with source.getFileDescriptor().
        return wrapper != null ? wrapper : decodeBitmapWrapper(new ImageVideoWrapper(wrap, source.getFileDescriptor()), width, height);
    }

    private GifBitmapWrapper decodeGifWrapper(InputStream inputStream, int width, int height) throws IOException {
        GifBitmapWrapper wrapper;
        // A null result here makes decodeGifWrapper return null, which sends decodeStream to the
        // bitmap fallback.
        Resource<GifDrawable> gifResource = this.gifDecoder.decode(inputStream, width, height);
        if (gifResource != null) {
            GifDrawable gif = gifResource.get();
            // The gif resource is kept only when getFrameCount() exceeds 1. Otherwise its
            // getFirstFrame() bitmap is wrapped with bitmapPool.
            if (gif.getFrameCount() > 1) {
                wrapper = new GifBitmapWrapper(null, gifResource);
            } else {
                // A single-frame GIF is handed on as a plain bitmap
                BitmapResource bitmapResource = new BitmapResource(gif.getFirstFrame(), this.bitmapPool);
                wrapper = new GifBitmapWrapper(bitmapResource, null);
            }
        } else {
            wrapper = null;
        }
        return wrapper;
    }

    private GifBitmapWrapper decodeBitmapWrapper(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<Bitmap> bitmapResource = this.bitmapDecoder.decode(source, width, height);
        if (bitmapResource != null) {
            // Only the bitmap half is set; the gif half stays null.
            return new GifBitmapWrapper(bitmapResource, null);
        }
        // Null lets the public decode return null instead of an empty wrapper resource.
        return null;
    }

    @Override
    public String getId() {
        if (this.id == null) {
            // The gif id comes first, then the bitmap id, so ids "g" and "b" give "gb".
            this.id = this.gifDecoder.getId() + this.bitmapDecoder.getId();
        }
        return this.id;
    }
}
