/*
 * Drives the colouring screen through Robolectric with native graphics, opening template 1001 from
 * the first library tab and acting on it as a user would. The tests tap palette circles, regions
 * and buttons, then check each region's filled and painted flags, the palette, the counters, the
 * stored work and the intents the screen starts. setUp pauses frames and spaces them 16 ms apart,
 * so the idle time given after each tap decides which animations have ended when an assertion
 * runs. The first test carries its state across a return to the library, reopening the picture
 * from the intent that the back button started.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.adapter.ColorListAdapter;
import com.nordetix.coloring.colorbynumber.layout.ExitPopupWindow;
import com.nordetix.coloring.colorbynumber.layout.PathView;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;
import com.nordetix.coloring.colorbynumber.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The colouring screen as a user reaches it: template 1001 tapped in the library (colour 1 in
 * regions 0, 2 and 3, colour 2 in region 1, colour 3 in regions 4 and 5), then taps on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColouringTest extends AppTest {

    /** The window's frames, too, come every 16 ms of the test clock, so animations take their real time. */
    @Before
    public void setUp() {
        // With frames paused and spaced 16 ms apart, the idle counts in the tests line up with
        // animation lengths; for example, 250 ms covers about 15 frames of a zoom.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void colourAPictureSavesItRestoresItAndFinishesOnTheShareScreen() throws Exception {
        // Position 0 of the first tab is 1001. The count shows how many regions of the selected
        // colour remain, so colour 1 gives 3 (regions 0, 2 and 3).
        PathActivity path = open(library().get(), 0);
        PathView view = path.findViewById(R.id.path_view);
        List<SvgPath> regions = regions(path);
        RecyclerView palette = path.findViewById(R.id.svg_color_list_view);
        ColorListAdapter colours = (ColorListAdapter) palette.getAdapter();
        assertEquals(3, colours.getItemCount());
        assertEquals(1, colours.getSelectedColorId());
        assertEquals("3", text(path, R.id.count_tv));

        // A tap at 5,5 falls inside the second circle, which selects colour 2; its only region is
        // region 1, so the count drops to 1.
        tap(palette.getChildAt(1).findViewById(R.id.color_iv), 5, 5);   // circle "2"
        assertEquals(2, view.getSelectedColorIndex());   // its regions are drawn highlighted
        assertEquals("1", text(path, R.id.count_tv));
        tap(path, regions.get(1));   // the first tap only zooms in
        idle(250);
        assertFalse(regions.get(1).isFilled());
        tap(path, regions.get(1));
        assertTrue(regions.get(1).isFilled());
        // The region is filled as soon as it is tapped, but it is marked painted only once the
        // idle below lets its animation run.
        assertFalse(regions.get(1).isPainted());
        idle(700);   // the ripple ends, circle "2" animates out, the next colour is selected
        assertTrue(regions.get(1).isPainted());
        // Colour 2 has no regions left, so its item leaves the palette and colour 3 is selected;
        // its regions 4 and 5 make the count 2.
        assertEquals(2, colours.getItemCount());
        assertEquals(3, colours.getSelectedColorId());
        assertEquals("2", text(path, R.id.count_tv));
        // Zoomed in, each unpainted region shows its colour's number at its anchor; painted region 1's "2" is gone.
        List<String> numbers = new ArrayList<>();
        List<PointF> at = new ArrayList<>();
        // This canvas subclass records each drawText call instead of drawing it, so the labels and
        // their positions can be checked in draw order.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String number, float x, float y, Paint paint) {
                numbers.add(number);
                at.add(new PointF(x, y));
            }
        });
        // The labels come in region order: three 1s for regions 0, 2 and 3, then two 3s for
        // regions 4 and 5.
        assertEquals(Arrays.asList("1", "1", "1", "3", "3"), numbers);
        RectF anchor = regions.get(0).getAnchor();
        // The first label is region 0's; x must match the anchor's centre to 0.01, while y is
        // allowed up to 1.
        assertEquals(anchor.centerX(), at.get(0).x, 0.01);
        assertEquals(anchor.centerY(), at.get(0).y, 1);
        path.findViewById(R.id.id_light_layout).performClick();   // a hint zooms close to a region of colour 3
        idle(300);
        // Stored as the "numbers" screen image.
        save(path, "numbers");

        path.findViewById(R.id.id_back).performClick();
        // Leaving writes the paint file "1001paint" and stores the painted regions as a JSON list
        // in painting order, which so far holds only region 1.
        assertTrue(new File(path.getFilesDir(), "1001paint").exists());
        assertEquals("[1]", db().getUserWorkBySvgName(path, "1001").getPaintPathJson());
        Intent home = shadowOf(path).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("intent_change_template", false));   // painting started

        // The library built from that intent opens 1001 again. A count of 3 shows that colour 1 is
        // selected again, while region 1 stays painted and colour 2 stays out of the palette.
        path = open(Robolectric.buildActivity(MainActivity.class, home).setup().get(), 0);
        regions = regions(path);
        colours = (ColorListAdapter) ((RecyclerView) path.findViewById(R.id.svg_color_list_view)).getAdapter();
        assertTrue(regions.get(1).isPainted());
        assertEquals(2, colours.getItemCount());
        assertEquals("3", text(path, R.id.count_tv));

        // As in the first session, the first tap only zooms; after that, each tap followed by 400
        // ms paints one region of colour 1.
        tap(path, regions.get(0));
        idle(250);
        for (int i : new int[]{0, 2}) {
            tap(path, regions.get(i));
            idle(400);
        }
        // Regions 0 and 2 are painted, which leaves region 3 of colour 1.
        assertEquals("1", text(path, R.id.count_tv));
        save(path, "colouring");
        // Region 3 empties colour 1 and selects colour 3, and 700 ms per tap leaves room for the
        // palette animation before regions 4 and 5 are tapped.
        for (int i : new int[]{3, 4, 5}) {
            tap(path, regions.get(i));
            idle(700);
        }
        idle(1200);
        assertEquals(View.VISIBLE, path.findViewById(R.id.share_total_rl).getVisibility());
        assertTrue((Boolean) get(path.findViewById(R.id.path_view), "isShowingAnimation"));   // the replay
        // The list keeps the painting order across both sessions: region 1 from the first visit,
        // then 0, 2, 3, 4 and 5.
        assertEquals("[1,0,2,3,4,5]", db().getUserWorkBySvgName(path, "1001").getPaintPathJson());
        Thread.sleep(600);   // the replay shows one more region every 60 ms
        // At one region every 60 ms, six regions need 360 ms, so the 600 ms sleep covers all of
        // them; the idle then lets the main looper draw the result.
        idle(100);
        save(path, "share");

        // Next on the share screen returns to the library with the template-change flag, as back
        // does after painting, but with the interstitial flag set to false.
        path.findViewById(R.id.share_next_tv).performClick();
        home = shadowOf(path).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("intent_change_template", false));
        assertFalse(home.getBooleanExtra("show_back_interstitial_ad", true));
    }

    @Test
    public void hintsZoomToARegionAndAtZeroOfferTheWatchDialog() throws Exception {
        // The hint counter starts from the stored count of 5.
        PathActivity path = open(library().get(), 0);
        PathView view = path.findViewById(R.id.path_view);
        View light = path.findViewById(R.id.id_light_layout);
        assertEquals("5", text(path, R.id.id_light_num));
        light.performClick();
        idle(300);
        assertEquals("4", text(path, R.id.id_light_num));
        RectF shown = new RectF();
        ((Matrix) get(view, "viewMatrix")).mapRect(shown, regions(path).get(0).getPathBounds());
        assertEquals(view.getWidth() / 2f, shown.centerX(), 1);
        assertEquals(view.getHeight() / 2f, shown.centerY(), 1);
        // The stored hint count is read between pause and resume and matches the 4 shown on
        // screen.
        editor.pause();
        assertEquals(4, user().getEditHintCount());
        editor.resume();

        ImageView bulb = path.findViewById(R.id.id_light_no_tips);
        assertFalse(((AnimationDrawable) bulb.getDrawable()).isRunning());
        // After 30 s of idle time, the no-tips bulb is visible and its animation is running.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(((AnimationDrawable) bulb.getDrawable()).isRunning());
        assertEquals(View.VISIBLE, bulb.getVisibility());

        // Four hints remain, so the first four clicks spend them and the fifth, made at zero,
        // opens the watch popup.
        for (int i = 0; i < 5; i++) {
            light.performClick();
        }
        PopupWindow watch = get(path, "watchPopup");
        assertTrue(watch.isShowing());
        watch.getContentView().findViewById(R.id.id_watch_pop_dismiss).performClick();
        assertFalse(watch.isShowing());
        // Dismissing the popup keeps the screen open.
        assertFalse(path.isFinishing());

        // At zero hints a click shows the popup again. Choosing to watch when no video is ready
        // shows the not-ready notice, and the notice hides itself within 2 s.
        light.performClick();
        watch.getContentView().findViewById(R.id.id_watch_light_layout).performClick();
        assertFalse(watch.isShowing());
        assertEquals(View.VISIBLE, path.findViewById(R.id.id_video_not_ready_hori).getVisibility());
        assertEquals(View.GONE, path.findViewById(R.id.id_light_num).getVisibility());   // no video watched, no hints
        assertEquals(0, user().getEditHintCount());
        idle(2000);
        assertEquals(View.GONE, path.findViewById(R.id.id_video_not_ready_hori).getVisibility());
    }

    @Test
    public void closingTheGoPremiumPopupMovesUserType300To200() throws Exception {
        // A user starts as type 300; closing the go-premium popup stores 200.
        PathActivity path = open(library().get(), 0);
        path.findViewById(R.id.id_go_premium).performClick();
        ExitPopupWindow premium = get(path, "premiumDialog");
        assertTrue(premium.isShowing());
        ((PopupWindow) get(premium, "popupWindow")).getContentView().findViewById(R.id.popup_exit_close).performClick();
        assertFalse(premium.isShowing());
        assertEquals(200, user().getUserType());
    }

    /** A type-300 user colouring 1001 is offered premium 1003 next; its thumbnail is decoded meanwhile. */
    @Test
    public void theNextPictureToUnlockIsDecodedWhileColouring() throws Exception {
        // The thumbnail the library decoded is awaited and then deleted, so the file can reappear
        // only if the colouring screen decodes 1003 again.
        MainActivity main = library().get();
        File next = new File(app().getFilesDir(), "1003");
        waitFor(next::exists);   // the library's thumbnail
        next.delete();
        open(main, 0);
        waitFor(next::exists);
    }

    /** From the library; the way back from My Artwork is ArtworkTest's. */
    @Test
    public void leavingReturnsToTheScreenItWasOpenedFrom() throws Exception {
        PathActivity path = open(library().get(), 0);
        path.findViewById(R.id.id_back).performClick();
        Intent home = shadowOf(path).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Back with nothing painted asks the library for its interstitial, whereas finishing from
        // the share screen sets that flag to false.
        assertTrue(home.getBooleanExtra("show_back_interstitial_ad", false));
        assertFalse(home.hasExtra("intent_change_template"));   // nothing painted
    }

    /** The painted regions are stored as a JSON list and read back through AppUtils.createGson. */
    @Test
    public void storedListsReadFractionsAndNumbersBeyondInt() {
        // Integer.equals and Double.equals compare types as well as values, so this shows that 1
        // comes back as an Integer, while 2.5 and 3000000000, which is too large for an int, come
        // back as Doubles.
        assertEquals(Arrays.asList(1, 2.5, 3.0E9),
                AppUtils.createGson(new Gson()).fromJson("[1,2.5,3000000000]", List.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
