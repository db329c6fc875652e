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
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.activities.FavoriteActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.adapter.ColorListAdapter;
import com.nordetix.coloring.colorbynumber.database.DatabaseHelper;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.layout.ExitPopupWindow;
import com.nordetix.coloring.colorbynumber.layout.PathView;
import com.nordetix.coloring.colorbynumber.model.UserWork;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

/**
 * The colouring screen as a user reaches it: template 1001 tapped in the library (colour 1 in
 * regions 0, 2 and 3, colour 2 in region 1, colour 3 in regions 4 and 5), then taps on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColouringTest {
    private static final MockWebServer server = new MockWebServer();
    private ActivityController<PathActivity> editor;
    private Bitmap frame;

    /** The game's server answers 404 to all, from before the application starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start();
        System.setProperty("colorbynumber.server", server.url("/").toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("colorbynumber.server");
        server.shutdown();
    }

    /** Frames come every 16 ms of the test clock, so animations take their real time. */
    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** DatabaseHelper's static instance would carry one test's rows into the next. */
    @After
    public void forgetTheDatabase() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    @Test
    public void colourAPictureSavesItRestoresItAndFinishesOnTheShareScreen() throws Exception {
        PathActivity path = open(library());
        PathView view = path.findViewById(R.id.path_view);
        List<SvgPath> regions = regions(view);
        RecyclerView palette = path.findViewById(R.id.svg_color_list_view);
        ColorListAdapter colours = (ColorListAdapter) palette.getAdapter();
        assertEquals(3, colours.getItemCount());
        assertEquals(1, colours.getSelectedColorId());
        assertEquals("3", text(path, R.id.count_tv));

        touch(palette.getChildAt(1).findViewById(R.id.color_iv), 5, 5);   // circle "2"
        assertEquals(2, view.getSelectPathId());   // its regions are drawn highlighted
        assertEquals("1", text(path, R.id.count_tv));
        tap(view, regions.get(1));   // the first tap only zooms in
        idle(250);
        assertFalse(regions.get(1).isFilled());
        tap(view, regions.get(1));
        assertTrue(regions.get(1).isFilled());
        assertFalse(regions.get(1).isPainted());
        idle(700);   // the ripple ends, circle "2" animates out, the next colour is selected
        assertTrue(regions.get(1).isPainted());
        assertEquals(2, colours.getItemCount());
        assertEquals(3, colours.getSelectedColorId());
        assertEquals("2", text(path, R.id.count_tv));

        path.findViewById(R.id.id_back).performClick();
        assertTrue(new File(path.getFilesDir(), "1001paint").exists());
        assertEquals("[1]", new DatabaseManager(path).getUserWorkBySvgName(path, "1001").getPaintPathJson());

        path = open(Robolectric.buildActivity(MainActivity.class, shadowOf(path).getNextStartedActivity()).setup().get());
        view = path.findViewById(R.id.path_view);
        regions = regions(view);
        colours = (ColorListAdapter) ((RecyclerView) path.findViewById(R.id.svg_color_list_view)).getAdapter();
        assertTrue(regions.get(1).isPainted());
        assertEquals(2, colours.getItemCount());
        assertEquals("3", text(path, R.id.count_tv));

        tap(view, regions.get(0));
        idle(250);
        for (int i : new int[]{0, 2}) {
            tap(view, regions.get(i));
            idle(400);
        }
        assertEquals("1", text(path, R.id.count_tv));
        LaunchTest.save(path, "colouring");
        for (int i : new int[]{3, 4, 5}) {
            tap(view, regions.get(i));
            idle(700);
        }
        idle(1200);
        assertEquals(View.VISIBLE, path.findViewById(R.id.share_total_rl).getVisibility());
        assertTrue((Boolean) get(view, "isShowingAnimation"));   // the replay
        assertEquals("[1,0,2,3,4,5]", new DatabaseManager(path).getUserWorkBySvgName(path, "1001").getPaintPathJson());
        Thread.sleep(600);   // the replay shows one more region every 60 ms
        idle(100);
        LaunchTest.save(path, "share");

        path.findViewById(R.id.share_next_tv).performClick();
        Intent home = shadowOf(path).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("intent_change_template", false));
        assertFalse(home.getBooleanExtra("show_back_interstitial_ad", true));
    }

    @Test
    public void hintsZoomToARegionAndAtZeroOfferTheWatchDialog() throws Exception {
        PathActivity path = open(library());
        PathView view = path.findViewById(R.id.path_view);
        View light = path.findViewById(R.id.id_light_layout);
        assertEquals("5", text(path, R.id.id_light_num));
        light.performClick();
        idle(300);
        assertEquals("4", text(path, R.id.id_light_num));
        RectF shown = new RectF();
        ((Matrix) get(view, "viewMatrix")).mapRect(shown, regions(view).get(0).getPathBounds());
        assertEquals(view.getWidth() / 2f, shown.centerX(), 1);
        assertEquals(view.getHeight() / 2f, shown.centerY(), 1);
        editor.pause();
        assertEquals(4, new DatabaseManager(path).getPainInfo().getEditHintCount());
        editor.resume();

        ImageView bulb = path.findViewById(R.id.id_light_no_tips);
        assertFalse(((AnimationDrawable) bulb.getDrawable()).isRunning());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(((AnimationDrawable) bulb.getDrawable()).isRunning());
        assertEquals(View.VISIBLE, bulb.getVisibility());

        for (int i = 0; i < 5; i++) {
            light.performClick();
        }
        PopupWindow watch = get(path, "watchPopup");
        assertTrue(watch.isShowing());
        watch.getContentView().findViewById(R.id.id_watch_pop_dismiss).performClick();
        assertFalse(watch.isShowing());
        assertFalse(path.isFinishing());

        light.performClick();
        watch.getContentView().findViewById(R.id.id_watch_light_layout).performClick();
        assertFalse(watch.isShowing());
        assertEquals(View.VISIBLE, path.findViewById(R.id.id_video_not_ready_hori).getVisibility());
        assertEquals("3", text(path, R.id.id_light_num));
        assertEquals(3, new DatabaseManager(path).getPainInfo().getEditHintCount());
        idle(2000);
        assertEquals(View.GONE, path.findViewById(R.id.id_video_not_ready_hori).getVisibility());
    }

    @Test
    public void closingTheGoPremiumPopupMovesUserType300To200() throws Exception {
        PathActivity path = open(library());
        path.findViewById(R.id.id_go_premium).performClick();
        ExitPopupWindow premium = get(path, "premiumDialog");
        assertTrue(premium.isShowing());
        ((PopupWindow) get(premium, "popupWindow")).getContentView().findViewById(R.id.popup_exit_close).performClick();
        assertFalse(premium.isShowing());
        assertEquals(200, new DatabaseManager(path).getPainInfo().getUserType());
    }

    @Test
    public void leavingReturnsToTheScreenItWasOpenedFrom() throws Exception {
        PathActivity path = open(library());
        path.findViewById(R.id.id_back).performClick();
        Intent home = shadowOf(path).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("show_back_interstitial_ad", false));
        assertFalse(home.hasExtra("intent_change_template"));   // nothing painted

        // A finished work, stored as PathView.saveWork stores it, opened from My Artwork
        DatabaseManager db = new DatabaseManager(path);
        UserWork work = new UserWork();
        work.setSvgFileName("1001");
        work.setPaintPathJson("[1,0,2,3,4,5]");
        work.setTypeId("type_1");
        work.setIsFinished(1);
        work.setImgInfoId(db.getImgInfoByName("1001").id);
        db.saveUserWork(path, work);
        FavoriteActivity artwork = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        idle(100);
        Fragment works = artwork.getSupportFragmentManager().findFragmentById(R.id.fragment_userwork);
        ((RecyclerView) works.getView().findViewById(R.id.list_view)).getChildAt(0).performClick();
        ((PopupWindow) get(works, "sharePopup")).getContentView().findViewById(R.id.id_share_bt).performClick();
        path = open(shadowOf(artwork).getNextStartedActivity());
        idle(1200);
        assertEquals(View.VISIBLE, path.findViewById(R.id.share_total_rl).getVisibility());
        path.findViewById(R.id.share_cancel_rl).performClick();
        Intent back = shadowOf(path).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("show_back_interstitial_ad", true));
    }

    private MainActivity library() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Taps the library's first template and opens the colouring screen that this starts. */
    private PathActivity open(MainActivity main) throws Exception {
        idle(100);
        RecyclerView grid = main.findViewById(R.id.library_view_pager).findViewById(R.id.list_view);
        touch(grid.getChildAt(0).findViewById(R.id.id_card), 5, 5);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** The SVG is parsed on a background thread; the screen is ready once its progress bar hides. */
    private PathActivity open(Intent intent) throws Exception {
        editor = Robolectric.buildActivity(PathActivity.class, intent).setup();
        for (int i = 0; i < 250 && editor.get().findViewById(R.id.svg_parse_pb).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(20);
        }
        idle(100);
        return editor.get();
    }

    private static List<SvgPath> regions(PathView view) throws Exception {
        return ((SvgEntity) get(view, "svgEntity")).getRegions();
    }

    /** A tap at the middle of the region's bounds, in screen coordinates. */
    private void tap(PathView view, SvgPath region) throws Exception {
        RectF bounds = new RectF();
        ((Matrix) get(view, "viewMatrix")).mapRect(bounds, region.getPathBounds());
        touch(view, bounds.centerX(), bounds.centerY());
    }

    private void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(20);
    }

    /**
     * Lets time pass in frames of 16 ms. Robolectric draws no window by itself, and the fill
     * ripple starts only when PathView is drawn, so each frame draws it as a device would.
     */
    private void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            View view = editor == null || editor.get().isDestroyed() ? null : editor.get().findViewById(R.id.path_view);
            if (view != null && view.getWidth() > 0) {
                if (frame == null) {
                    frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                view.draw(new Canvas(frame));
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
