package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.nordetix.coloring.colorbynumber.activities.FavoriteActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.adapter.TitledFragmentAdapter;
import com.nordetix.coloring.colorbynumber.database.DatabaseHelper;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.UserWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 3: the library's tabs, opening or unlocking a template, My Artwork and back, rate-us. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /** The first tab (type_1) holds 1001, 1002 and 1003, one of each sale type, in this order. */
    private static final int FREE = 0, REWARD = 1, PREMIUM = 2;

    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> main;

    /** The game's server answers nothing, so the library shows just the bundled templates. */
    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < 20; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        server.start();
        System.setProperty("colorbynumber.server", server.url("/").toString());
    }

    @After
    public void stopServerAndForgetTheDatabase() throws Exception {
        System.clearProperty("colorbynumber.server");
        server.shutdown();
        NordeTixApplication.adShown = false;
        restart();
    }

    @Test
    public void eachTabIsATwoColumnGridOfItsTypeAndTheLastTabComesBack() throws Exception {
        MainActivity activity = library();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        for (int tab = 0; tab < 4; tab++) {
            ((View) tabs.getTabAt(tab).view).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView grid = grid(activity, tab);
            assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
            assertEquals(3, grid.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                assertEquals("type_" + (tab + 1), ((ImgInfo) grid.getChildAt(i).getTag()).typeId);
            }
            File saved = new File(activity.getFilesDir(), ((ImgInfo) grid.getChildAt(2).getTag()).name);
            waitFor(saved::exists);
            assertTrue(saved.getName(), saved.exists());
        }
        main.pause().stop().destroy();
        assertEquals(3, user().getPosition());

        restart();
        activity = library();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        ImageView thumbnail = grid(activity, 3).getChildAt(2).findViewById(R.id.item_thumbnail_iv);
        waitFor(() -> !(thumbnail.getDrawable() instanceof AnimationDrawable));
        assertFalse(thumbnail.getDrawable() instanceof AnimationDrawable);   // the saved file, shown
    }

    @Test
    public void freeOpensLockedAsksToUnlockAndFiveDismissalsByType200OpenEverything() throws Exception {
        MainActivity activity = library();
        tap(activity, FREE);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PathActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1001", ((ImgInfo) edit.getSerializableExtra("svg_path")).name);
        assertTrue(activity.isFinishing());

        activity = library();   // user type 300
        tap(activity, PREMIUM);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        view(popup, R.id.id_pop_dismiss).performClick();
        assertFalse(popup.isShowing());
        tap(activity, REWARD);
        assertTrue(popup.isShowing());
        ImageView picture = (ImageView) view(popup, R.id.id_img);
        waitFor(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());
        save(activity, popup, "unlock");
        view(popup, R.id.id_video_layout).performClick();   // no ad ever loads: it keeps loading
        assertEquals(View.GONE, view(popup, R.id.id_video_bt).getVisibility());
        assertEquals(View.VISIBLE, view(popup, R.id.id_template_video_loading_pb).getVisibility());
        view(popup, R.id.id_pop_dismiss).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, user().getNotWatchVideoCount());   // only type 200 counts

        PainByNumberInfoBean user = user();
        user.setUserType(200);
        new DatabaseManager(app()).savePainInfo(user);
        tap(activity, PREMIUM);
        view(popup, R.id.id_video_layout).performClick();
        back(activity);   // watched: not counted
        for (int i = 1; i <= 5; i++) {
            tap(activity, PREMIUM);
            assertTrue(popup.isShowing());
            if (i == 1) {
                back(activity);
            } else {
                view(popup, R.id.id_pop_dismiss).performClick();
            }
            assertEquals(i, user().getNotWatchVideoCount());
        }
        assertEquals(100, user().getUserType());
        tap(activity, PREMIUM);
        assertEquals(PathActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();

        restart();
        assertEquals(100, user().getUserType());   // as stored
        activity = library();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        tap(activity, REWARD);
        assertEquals(PathActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesThePopupBeforeLeavingAndMyArtworkOpensFavorites() throws Exception {
        MainActivity activity = library();
        tap(activity, REWARD);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        back(activity);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        activity = library();
        activity.findViewById(R.id.artwork_ll).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsShowsOnFocusAfterAFinishedPictureUntilRated() throws Exception {
        MainActivity activity = library();
        main.windowFocusChanged(true);
        assertNull(shadowOf(app()).getLatestPopupWindow());   // nothing finished yet

        UserWork work = new UserWork();   // 1001 finished, stored as PathView stores it
        work.setSvgFileName("1001");
        work.setPaintPathJson("[1,0,2,3,4,5]");
        work.setTypeId("type_1");
        work.setIsFinished(1);
        work.setImgInfoId(1001);
        new DatabaseManager(app()).saveUserWork(app(), work);
        tap(activity, FREE);
        PathActivity path = Robolectric.buildActivity(PathActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> path.findViewById(R.id.share_total_rl).getVisibility() == View.VISIBLE);
        path.findViewById(R.id.share_next_tv).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(path).getNextStartedActivity()).setup();
        main.windowFocusChanged(true);
        PopupWindow rate = shadowOf(app()).getLatestPopupWindow();
        assertTrue(rate.isShowing());
        view(rate, R.id.rate_us_dismiss_iv).performClick();
        assertFalse(rate.isShowing());

        main.windowFocusChanged(false).windowFocusChanged(true);
        rate = shadowOf(app()).getLatestPopupWindow();
        assertTrue(rate.isShowing());
        view(rate, R.id.rate_us_tv).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), store.getDataString());
        assertTrue(app().getSharedPreferences("Sharepreference", 0).getBoolean("rate", false));
        main.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(rate, shadowOf(app()).getLatestPopupWindow());
    }

    /** Splash, then the home screen it starts, as a launch does. */
    private MainActivity library() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return main.get();
    }

    private static RecyclerView grid(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.library_view_pager);
        return ((TitledFragmentAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list_view);
    }

    private static void tap(MainActivity activity, int position) {
        View card = grid(activity, 0).getChildAt(position).findViewById(R.id.id_card);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static View view(PopupWindow popup, int id) {
        return popup.getContentView().findViewById(id);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PainByNumberInfoBean user() {
        return new DatabaseManager(app()).getPainInfo();
    }

    /** As a new process: the next screen opens the database again and reads the stored rows, not a cached bean. */
    private static void restart() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
        BaseDaoImpl.clearAllInternalObjectCaches();
    }

    /** The screen with the popup drawn over it, as target/screens/<name>.png. */
    private static void save(MainActivity activity, PopupWindow popup, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        popup.getContentView().getRootView().draw(canvas);
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
