package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseHelper;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.UserWork;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the app's tests share. Each test is a fresh install: the application is created before any
 * {@code @Before}, so the database's statics are dropped after each test and before a class's first.
 * The game's server is a local MockWebServer from before the first application starts: it answers
 * {@link #served} by path and 404 to all else. {@link #idle} lets time pass in frames of 16 ms, each drawing
 * the colouring screen as a device does before a user can tap (PathView maps its regions when drawn).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Response bodies by path, such as "/ads_json"; emptied when a test class ends. */
    protected static final Map<String, String> served = new ConcurrentHashMap<>();
    protected static MockWebServer server;
    /** The colouring screen last opened by {@link #edit}. */
    protected static ActivityController<PathActivity> editor;
    private static Bitmap frame;

    @BeforeClass
    public static void startServer() throws Exception {
        newProcess();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = served.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        System.setProperty("colorbynumber.server", server.url("/").toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("colorbynumber.server");
        served.clear();
        server.shutdown();
    }

    @After
    public void freshInstall() throws Exception {
        newProcess();
    }

    /** As a new process: the next application opens the database again and reads its rows, not cached beans. */
    protected static void newProcess() throws Exception {
        DatabaseHelper open = (DatabaseHelper) field(DatabaseHelper.class, "instance").get(null);
        if (open != null) {
            open.close();
        }
        field(DatabaseHelper.class, "instance").set(null, null);
        field(DatabaseManager.class, "helper").set(null, null);
        BaseDaoImpl.clearAllInternalObjectCaches();
        NordeTixApplication.appList = new ArrayList<>();
        NordeTixApplication.adShown = false;
        editor = null;
        if (server != null) {
            System.setProperty("colorbynumber.server", server.url("/").toString());
        }
    }

    /** Lets time pass in frames of 16 ms, drawing the open colouring screen in each. */
    protected static void idle(long ms) {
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

    /** Waits up to 10 s for work on other threads, letting the main looper run meanwhile. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            idle(20);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Object owner, String name) throws Exception {
        return (T) field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static DatabaseManager db() {
        return new DatabaseManager(app());
    }

    protected static PainByNumberInfoBean user() {
        return db().getPainInfo();
    }

    /** A work as PathView.saveWork stores it, for a template of the first tab. */
    protected static UserWork saveWork(String name, String painted, int finished) {
        UserWork work = new UserWork();
        work.setSvgFileName(name);
        work.setPaintPathJson(painted);
        work.setTypeId("type_1");
        work.setIsFinished(finished);
        ImgInfo info = db().getImgInfoByName(name);
        if (info != null) {
            work.setImgInfoId(info.id);
        }
        db().saveUserWork(app(), work);
        return work;
    }

    /** Splash, then the library it starts, as a launch does. */
    protected static ActivityController<MainActivity> library() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** The list in a tab of the library or the template screen. */
    protected static RecyclerView grid(Activity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.library_view_pager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list_view);
    }

    /** Taps the card of a template in a grid. */
    protected static void tapCard(View item) {
        tap(item.findViewById(R.id.id_card), 5, 5);
    }

    /** Taps a template of the library's first tab and opens the colouring screen this starts. */
    protected static PathActivity open(MainActivity main, int position) throws Exception {
        idle(100);
        tapCard(grid(main, 0).getChildAt(position));
        return edit(shadowOf(main).getNextStartedActivity());
    }

    /** Starts the colouring screen; its picture is parsed off the main thread, until its progress bar hides. */
    protected static PathActivity edit(Intent intent) throws Exception {
        assertEquals(PathActivity.class.getName(), intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(PathActivity.class, intent).setup();
        waitFor(() -> editor.get().findViewById(R.id.svg_parse_pb).getVisibility() != View.VISIBLE);
        idle(100);
        return editor.get();
    }

    protected static List<SvgPath> regions(PathActivity path) throws Exception {
        return ((SvgEntity) get(path.findViewById(R.id.path_view), "svgEntity")).getRegions();
    }

    /** A tap at the middle of the region's bounds, in screen coordinates. */
    protected static void tap(PathActivity path, SvgPath region) throws Exception {
        View view = path.findViewById(R.id.path_view);
        RectF bounds = new RectF();
        ((Matrix) get(view, "viewMatrix")).mapRect(bounds, region.getPathBounds());
        tap(view, bounds.centerX(), bounds.centerY());
    }

    /** A finger down and up at (x, y) of the view, then a frame. */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(20);
    }

    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(20);
    }

    /** The screen, with any popups drawn over it, as target/screens/name.png. */
    protected static void save(Activity activity, String name, PopupWindow... popups) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (PopupWindow popup : popups) {
            popup.getContentView().getRootView().draw(canvas);
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
