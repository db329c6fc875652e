/*
 * Checks saving and sharing from the share screen with the device side simulated. DeviceEncoder
 * gives Robolectric's AVC MediaCodec an input Surface, EncoderInput turns each frame posted to
 * that Surface into one 4-byte sample holding its count of non-white pixels, and MediaProvider
 * records each scan call. A granted save is checked by reading the .mp4 back as a plain list of
 * those counts, which shows the replay's frame order, and by decoding the JPEG. Other tests cover
 * a permission denied for good, VideoRecorder's argument checks, frame target, stop and finish
 * callbacks, and the email chooser. The codec lambda and the provider reach the test through
 * static lists that are cleared before each test.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.callback.PaintCallback;
import com.nordetix.coloring.colorbynumber.video.VideoRecorder;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.util.ShareUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Saving the finished picture from the share screen. The host stands in for the device: its AVC
 * encoder (ShadowMediaCodec, fed by an input Surface), Robolectric's muxer and a media provider.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SaveTest.DeviceEncoder.class, SaveTest.EncoderInput.class})
public class SaveTest extends AppTest {
    // The permissions the save requests, in the order the request must list them.
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /** The thread of each frame the encoder took in. */
    private static final List<Thread> encoded = Collections.synchronizedList(new ArrayList<Thread>());
    // Each call the media provider receives, as "method:path".
    private static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
    // Exceptions that escape any thread without its own handler are collected here, so a failure
    // on a background thread fails the test.
    private final List<Throwable> threadErrors = Collections.synchronizedList(new ArrayList<Throwable>());
    // The handler in place before the test, restored after it.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUpDevice() {
        encoded.clear();
        scanned.clear();
        // Each frame reaches the encoder as a 4-byte digest (see EncoderInput), which it passes on as the sample.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4, 4, (in, out) -> {
            encoded.add(Thread.currentThread());
            out.put(in);
        }));
        // Registered under the "media" authority, so the app's scan calls land in MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> threadErrors.add(e));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void grantedSaveRecordsTheReplayWritesTheJpegAndScansBoth() throws Exception {
        PathActivity activity = openFinishedPicture();
        View save = activity.findViewById(R.id.share_album_iv);
        // The tap requests both storage permissions; the grant and its result, with request code
        // 100 and two 0 (granted) codes, are then delivered by hand.
        save.performClick();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});

        File folder = new File(Environment.getExternalStorageDirectory(), "Paint By Number");
        File video = new File(folder, "1001.mp4");
        File picture = new File(folder, "1001.jpg");
        // Scans arrive from background work, so the test waits for both; the video is scanned
        // before the picture.
        waitFor(() -> scanned.size() >= 2);
        assertEquals(Arrays.asList("scan_file:" + video, "scan_file:" + picture), new ArrayList<>(scanned));

        // 6 painted regions: 6 / 36 + 3 = 3 s at 36 fps, so the recorder stops at 108 frames. Robolectric's
        // muxer writes the samples one after another (no MPEG-4 boxes), so the file holds exactly those.
        int[] frames = readSamples(video);
        assertEquals(108, frames.length);
        // 36 frames of the finished picture, the outlines, one more painted region a frame, the picture again.
        for (int i = 36; i < 42; i++) {
            assertTrue("frame " + i, frames[i] < frames[i + 1]);
        }
        // Frames 36 to 42 are seven frames that rise through six steps, one for each region. Frame
        // 42 is the finished picture again, so it matches frame 0, as does the last frame, 107.
        assertEquals(frames[0], frames[42]);
        assertEquals(frames[0], frames[107]);
        assertFalse("recorded off the main thread", encoded.contains(Looper.getMainLooper().getThread()));

        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // The JPEG is 1000 x 1000, and its centre pixel is coloured.
        assertEquals(1000, saved.getWidth());
        assertEquals(1000, saved.getHeight());
        assertNotEquals(Color.WHITE, saved.getPixel(500, 500));   // the painted body

        TextView message = activity.findViewById(R.id.share_save_msg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.picture_saved), message.getText().toString());
        save(activity, "share-saved");

        // A second tap on save must add no encoded frames, even after 500 ms of real time and 100
        // ms of idling.
        int frameCount = encoded.size();
        save.performClick();
        Thread.sleep(500);
        idle(100);
        assertEquals("a second tap records nothing", frameCount, encoded.size());
        // A view touched off the main thread would have thrown on that thread.
        assertEquals(Collections.emptyList(), threadErrors);
    }

    @Test
    public void deniedForGoodShowsTheSettingsSnackbar() throws Exception {
        PathActivity activity = openFinishedPicture();
        activity.findViewById(R.id.share_album_iv).performClick();
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // -1 is the denied result; with no rationale to show, the denial counts as final, so the
        // snackbar offers settings.
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{-1, -1});
        idle(100);

        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.save_permission), text.getText().toString());
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.share_setting), action.getText().toString());
        save(activity, "share-permission");

        // The action opens the app-details settings for this package, and nothing was recorded.
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        assertTrue(encoded.isEmpty());
    }

    @Test
    public void recorderChecksArgumentsStopsAtItsFrameTargetAndClearsOnSuccess() throws Exception {
        File out = new File(app().getFilesDir(), "rec.mp4");
        // A folder that does not exist: a check let through fails at the muxer with another message.
        String nowhere = new File(out.getParent(), "no/dir.mp4").getPath();
        // Each invalid argument reports its own message through onError and encodes nothing; the
        // checks run in the order duration, width, height, path.
        Recorded bad = new Recorded();
        VideoRecorder recorder = new VideoRecorder(bad, 2);
        recorder.encode(-1f, 16, 16, nowhere);
        recorder.encode(1f, -1, 16, nowhere);
        recorder.encode(1f, 16, -1, nowhere);
        recorder.encode(1f, 16, 16, null);
        assertEquals(Arrays.asList("Invalid video duration, should greater than 0",
                "Invalid video width, should greater than 0", "Invalid video height, should greater than 0",
                "Invalid video saved path, should not be null"), bad.errors);
        assertTrue(encoded.isEmpty());

        // At 10 frames a second, 1.5 s gives 15 frames, the file holds 15 samples and onFinished
        // runs once.
        Recorded good = new Recorded();
        recorder = new VideoRecorder(good, 2);
        recorder.setFrameRate(10);
        recorder.encode(1.5f, 16, 16, out.getPath());
        assertEquals(15, recorder.getFrameCount());
        assertEquals(15, readSamples(out).length);
        assertEquals(Arrays.asList(), good.errors);
        assertEquals(1, good.clears);
        // Encoding again on the same instance rewrites the file with 15 samples, not 30.
        recorder.encode(1.5f, 16, 16, out.getPath());   // again, on the same instance
        assertEquals(15, readSamples(out).length);
        // The zero-duration case runs on its own thread, so a loop that never ended would leave
        // that thread alive after 5 s instead of hanging the test.
        Thread zero = new Thread(() -> new VideoRecorder(good, 2).encode(0f, 16, 16, out.getPath()));
        zero.start();
        zero.join(5000);
        assertFalse("a zero duration ends", zero.isAlive());

        // Stopped from another thread while a frame is drawn: the codec is released after the loop ends.
        VideoRecorder[] endless = new VideoRecorder[1];
        Thread stopper = new Thread(() -> endless[0].stop());
        // onDraw starts the stopper on the first frame only and waits up to 500 ms for it, so stop
        // lands while that frame is being drawn.
        Recorded stopped = new Recorded() {
            @Override public void onDraw(Canvas canvas) {
                if (stopper.getState() == Thread.State.NEW) {
                    stopper.start();
                    try { stopper.join(500); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
            }
        };
        endless[0] = new VideoRecorder(stopped, 1);
        endless[0].encode(1f, 16, 16, out.getPath());
        stopper.join(5000);
        assertEquals(Arrays.asList(), stopped.errors);
        // The stopped recording reported no error, and onFinished has run twice by now.
        assertEquals(2, stopped.clears);

        Recorded failed = new Recorded();
        // Valid arguments that fail at the muxer report one error and never call onFinished.
        new VideoRecorder(failed, 2).encode(1f, 16, 16, nowhere);
        assertEquals(1, failed.errors.size());
        assertEquals(0, failed.clears);
    }

    @Test
    public void anEmailWithoutBodyOffersTheChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null body the started intent is a chooser, whose wrapped email intent has type
        // application/octet-stream.
        ShareUtils.sendEmail(activity, "Colour by Number", null, null, null);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", email.getType());
    }

    /** The picture as LibraryFragment opens it, whose stored work has every region painted. */
    private static PathActivity openFinishedPicture() throws Exception {
        // All six regions are stored as painted, so the screen opens straight on the share panel.
        saveWork("1001", "[0,1,2,3,4,5]", 1);
        ImgInfo info = new ImgInfo();
        info.setName("1001");
        info.setTypeId("type_1");
        PathActivity activity = edit(new Intent(app(), PathActivity.class).putExtra("svg_path", info)
                .putExtra("enter_with_reward", false).putExtra("from", false));
        waitFor(() -> activity.findViewById(R.id.share_total_rl).getVisibility() == View.VISIBLE);
        idle(1000);   // the panel slides in
        save(activity, "share");
        return activity;
    }

    private static int[] readSamples(File file) throws Exception {
        // The file is read as big-endian ints, 4 bytes per sample, to match EncoderInput's putInt;
        // integer division drops any trailing partial int.
        int[] samples = new int[(int) (file.length() / 4)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readInt();
            }
        }
        return samples;
    }

    // Collects onError messages and counts onFinished calls; every other callback does nothing.
    private static class Recorded implements PaintCallback {
        final List<String> errors = new ArrayList<>();
        int clears;

        @Override public void onFinished() { clears++; }
        @Override public void onDraw(Canvas canvas) { }
        @Override public void onError(String error) { errors.add(error); }
        @Override public void onProgress(String progress) { }
    }

    /** The device's encoder has an input Surface; Robolectric's MediaCodec has none. */
    @Implements(MediaCodec.class)
    public static class DeviceEncoder extends ShadowMediaCodec {
        @RealObject MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // A plain Surface whose EncoderInput shadow points at this codec, so frames posted to
            // it become this codec's input.
            Surface surface = new Surface();
            ((EncoderInput) Shadow.extract(surface)).encoder = codec;
            return surface;
        }
    }

    /** An encoder's input Surface: a posted frame goes into the encoder as its count of non-white pixels
     * (on a 100 x 100 sample). */
    @Implements(Surface.class)
    public static class EncoderInput extends ShadowNativeSurface {
        @RealObject Surface surface;
        /**
         * Set only on surfaces made by createInputSurface; while it is null, the surface behaves
         * as a real one.
         */
        MediaCodec encoder;
        /**
         * A single bitmap serves every frame; it is sized from the first dirty rectangle, and
         * later sizes are ignored.
         */
        private Bitmap frame;

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (encoder == null) {
                // Calls Surface's own lockCanvas through the reflector, past this shadow.
                return reflector(SurfaceDirect.class, surface).lockCanvas(dirty);
            }
            if (frame == null) {
                frame = Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(frame);
        }

        @Override
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            if (encoder == null) {
                super.unlockCanvasAndPost(canvas);
                return;
            }
            // The frame is scaled to 100 x 100 without filtering, and every pixel that is not
            // exactly white counts, so the sample lies between 0 and 10000.
            int[] pixels = new int[100 * 100];
            Bitmap.createScaledBitmap(frame, 100, 100, false).getPixels(pixels, 0, 100, 0, 0, 100, 100);
            int drawn = 0;
            for (int pixel : pixels) {
                drawn += pixel == Color.WHITE ? 0 : 1;
            }
            // Waits with no timeout for a free input buffer, then queues the 4-byte big-endian
            // count at offset 0, with time 0 and no flags.
            int index = encoder.dequeueInputBuffer(-1);
            encoder.getInputBuffer(index).order(ByteOrder.BIG_ENDIAN).putInt(drawn);
            encoder.queueInputBuffer(index, 0, 4, 0, 0);
        }
    }

    // Gives direct access to Surface's own lockCanvas, skipping the shadow's version.
    @ForType(Surface.class)
    interface SurfaceDirect {
        @Direct Canvas lockCanvas(Rect dirty);
    }

    /** The device's media provider: notes each file it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The app's scan calls arrive with the method "scan_file" and the file path, as the
            // first test's expected entries show.
            scanned.add(method + ":" + path);
            return new Bundle();
        }

        /**
         * The remaining provider methods do nothing; only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
