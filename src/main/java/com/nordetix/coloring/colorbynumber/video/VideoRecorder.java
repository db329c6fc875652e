/*
 * Renders frames drawn by a PaintCallback into an AVC video inside an MPEG-4 file. encode runs one
 * loop. Each pass locks a canvas on the encoder's input Surface, has the callback draw on it,
 * posts it, then drains at most one encoded buffer. The first format-change status adds the track
 * and starts the muxer. After that, each non-empty sample gets a timestamp advanced by
 * frameDurationUs and is written. The loop ends when stopRequested is set by stop() or
 * setStopRequested, or, in mode 2, when the frame target is reached. The encoder, muxer, started
 * flags, frameCount and lastPresentationTimeUs are shared between encode and stop.
 */
package com.nordetix.coloring.colorbynumber.video;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.nordetix.coloring.colorbynumber.callback.PaintCallback;

import java.nio.ByteBuffer;

public class VideoRecorder {

    private static final String TAG = VideoRecorder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    /**
     * Each dequeueOutputBuffer call waits at most 20000 µs for encoded output, so a pass that gets
     * no output can wait that long before drawing the next frame.
     */
    private static final int DEQUEUE_TIMEOUT_US = 20000;

    private PaintCallback callback;


    private MediaCodec encoder;
    private MediaMuxer muxer;
    private volatile boolean stopRequested;
    private boolean muxerStarted;
    private boolean encoderStarted;
    private int frameRate = 30;
    private int bitrate = 2500000;
    private int iFrameInterval = 1;
    private int frameCount = 0;
    /**
     * Gap between written sample timestamps. The constructor computes it from the default rate,
     * 1,000,000 / 30 = 33333 µs, and setFrameRate from the rate it is given.
     */
    private int frameDurationUs;

    /**
     * Timestamp of the last written sample. encode adds frameDurationUs before each write and
     * never resets it, so a second encode on the same instance continues from where the previous
     * one ended.
     */
    private long lastPresentationTimeUs;

    /**
     * Mode 2 makes encode stop by itself at the target frame count and release the codec and
     * muxer. Any other value keeps encoding until stopRequested is set from outside.
     */
    private int mode;


    public VideoRecorder(PaintCallback callback, int mode) {
        this.callback = callback;
        frameCount = 0;
        frameDurationUs = (1000 * 1000) / frameRate;
        this.mode = mode;

    }

    public void setFrameDurationUs(int frameDurationUs) {
        this.frameDurationUs = frameDurationUs;
    }

    /**
     * Blocks until the loop ends. Frames come from callback.onDraw and progress goes to
     * onProgress. Validation and exception messages go to onError, and onFinished runs when
     * the loop finishes normally. It holds this recorder's lock until it returns, so stop() releases
     * nothing while the loop uses it.
     */
    public synchronized void encode(final float duration, final int width, final int height, final String path) {

        // Only negative values are rejected, so a zero duration, width or height passes these
        // checks. Each rejection reports a message and returns before any codec is created.
        if (duration < 0) {
            callback.onError("Invalid video duration, should greater than 0");
            return;
        } else if (width < 0) {
            callback.onError("Invalid video width, should greater than 0");
            return;
        } else if (height < 0) {
            callback.onError("Invalid video height, should greater than 0");
            return;
        } else if (path == null || path.equals("")) {
            callback.onError("Invalid video saved path, should not be null");
            return;
        }
        // Target frame count, truncated toward zero: 2.5 s at 30 fps gives 75.
        int finalVideoFrames = (int) (frameRate * duration);


        muxer = null;
        encoder = null;
        int videoTrackId = -1;
        // Reset on every call so the cleanup in mode 2 and in stop() only stops what this call
        // actually started, and a second call on the same instance records from its first frame.
        muxerStarted = encoderStarted = stopRequested = false;
        frameCount = 0;

        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // The Surface color format makes the encoder take frames from an input Surface instead
            // of byte buffers, which createInputSurface below relies on.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface

            );
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);


            try {
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                throw e;
            }
            // MediaCodec requires this call after configure and before start.
            Surface inputSurface = encoder.createInputSurface();
            encoder.start();
            encoderStarted = true;
            // Output buffers are looked up by index in this array, so it must be refreshed
            // whenever the encoder reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (!stopRequested) {

                Canvas canvas = inputSurface.lockCanvas(new Rect(0, 0, width, height));
                callback.onDraw(canvas);
                // Float division gives the percentage: frame 30 of 75 is 0.4, reported as "40%".
                int progress = (int) (((float) frameCount / finalVideoFrames) * 100);
                callback.onProgress(progress + "%");
                // Posting the canvas hands the drawn frame to the encoder; the canvas must not be
                // used after this.
                inputSurface.unlockCanvasAndPost(canvas);

                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    Log.d(TAG, "no output from encoder available");

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    Log.d(TAG, "encoder output buffers changed");

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    if (muxerStarted) {
                        fail("format changed twice");
                    }
                    // The track can only be added, and the muxer started, once the encoder reports
                    // its real output format. That must happen before any sample is written.
                    MediaFormat newFormat = encoder.getOutputFormat();
                    videoTrackId = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;

                } else if (encoderStatus < 0) {
                    // fail throws a RuntimeException. The outer catch turns it into an
                    // onError message, which ends encoding.
                    this.fail("unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                } else { // encoderStatus >= 0
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        this.fail("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }

                    // Zero-size buffers, including the config buffer cleared above, are not
                    // written but are still released below.
                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            this.fail("media muxer hasn't started");
                        }

                        // Timestamps are counted here instead of taken from the encoder: at 33333
                        // µs per frame the first sample gets 33333 and the second 66666.
                        lastPresentationTimeUs += frameDurationUs;
                        bufferInfo.presentationTimeUs = lastPresentationTimeUs;

                        if (videoTrackId == -1) {
                            this.fail("media video track not set yet");
                        }
                        muxer.writeSampleData(videoTrackId, encodedData, bufferInfo);

                        // Counts written samples, not drawn frames, so both the progress figure
                        // and the mode 2 stop follow encoder output.
                        frameCount++;
                        if (mode == 2) {
                            if (frameCount >= finalVideoFrames) {
                                Log.v("testing", "nu " + finalVideoFrames);
                                stopRequested = true;
                            }
                        }
                    }

                    // Every dequeued index goes back to the codec, written or not, so the encoder
                    // does not run out of output buffers.
                    encoder.releaseOutputBuffer(encoderStatus, false);
                }
            }
            inputSurface.release();
            // In other modes the encoder and muxer stay allocated until stop() releases them.
            if (mode == 2) {
                if (encoder != null) {
                    if (encoderStarted) {
                        encoder.stop();
                    }
                    encoder.release();
                }
                if (muxer != null) {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                }
            }

            callback.onFinished();
        } catch (Exception e) {
            // Any exception, including those raised by fail, ends up here and is reported through
            // onError with its message; onFinished is not called on this path.
            Log.e(TAG, "Encoding exception: " + e.toString());
            Log.d("cjy==error", frameCount + "");
            Log.d("cjy==err", finalVideoFrames + "");
            Log.d("cjy==presentationTimeUs", lastPresentationTimeUs + "");
            callback.onError(e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Sets the flag that ends encode's loop. Once encode has returned, it stops the encoder and
     * muxer, each only if its started flag is set, releases both, and calls onFinished.
     */
    public void stop() {
        stopRequested = true;
        synchronized (this) {
            if (encoder != null) {
                if (encoderStarted) {
                    encoder.stop();
                }
                encoder.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
            callback.onFinished();
        }

    }


    /**
     * Number of samples written to the muxer by the last encode, which starts it at 0.
     */
    public int getFrameCount() {
        return frameCount;
    }

    private static long computeTimeUs(int frameCount, int frameRate) {
        return 1000 * 1000 * frameCount / frameRate;
    }

    private static void fail(String s) {
        throw new RuntimeException(s);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        frameDurationUs = (1000 * 1000) / frameRate;
    }


    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }
}
