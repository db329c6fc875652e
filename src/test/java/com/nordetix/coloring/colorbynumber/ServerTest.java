package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.activities.AppRemoveActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseHelper;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.App;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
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

/** The server jobs: kill switch (data_app), promo app (ads_json), online templates (svg_list). */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static final String SELF = "com.nordetix.coloring.colorbynumber";
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private static final String SVG = "<svg viewBox=\"0 0 40 20\"><g id=\"block\">"
            + "<path d=\"M2,2h16v16h-16z\" style=\"fill:#ff0000\"/><path d=\"M22,2h16v16h-16z\" style=\"fill:#0000ff\"/>"
            + "</g><g id=\"line\"><path d=\"M20,0v20\"/></g></svg>";
    /** Body served per path; any other path gets a server error (500). */
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static MockWebServer server;
    private static String serverUrl;
    private static String deadUrl;

    /** Set before the first application is created: its onCreate asks for the promo list. */
    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer dead = new MockWebServer();
        dead.start();
        deadUrl = dead.url("/").toString();
        dead.shutdown();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = bodies.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        server.start();
        serverUrl = server.url("/").toString();
        new ServerTest().restore();
    }

    /**
     * Each test's application is a fresh install (DatabaseHelper's static instance would carry
     * rows over), starts with an empty appList and gets this promo list.
     */
    @After
    public void restore() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        bodies.clear();
        bodies.put("/ads_json", "{\"data\":[{\"name\":\"Unicorn Paint\",\"package\":\"com.other.paint\"}]}");
        point(serverUrl);
        NordeTixApplication.appList = new ArrayList<>();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("colorbynumber.server");
        server.shutdown();
    }

    @Test
    public void killSwitchOpensAppRemoveOnlyWhenThisPackageIsNotActive() throws Exception {
        main();
        point(deadUrl);
        main();
        point(serverUrl);
        bodies.put("/data_app", "{\"data\":[{\"package\":\"com.other.paint\",\"active\":\"no\",\"change\":\"a.b\"},"
                + "{\"package\":\"" + SELF + "\",\"active\":\"yes\",\"change\":\"a.b\"}]}");
        main();
        bodies.put("/data_app", "{\"data\":[{\"package\":\"" + SELF + "\",\"active\":\"Yes\",\"change\":\"com.new.paint\"}]}");
        main();

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent remove = started[0];
        assertEquals(AppRemoveActivity.class.getName(), remove.getComponent().getClassName());
        // The server error, the unreachable server, "yes" and the other package's entry opened nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        AppRemoveActivity screen = Robolectric.buildActivity(AppRemoveActivity.class, remove).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("no longer active"));
        layout.getChildAt(1).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.new.paint", store.getDataString());
    }

    @Test
    public void promoStripShowsThePickedAppAndOpensItsStorePage() throws Exception {
        waitFor(() -> NordeTixApplication.appList.size() == 1);
        List<App> fetched = NordeTixApplication.appList;
        assertStrip("Unicorn Paint", "com.other.paint");

        // A server error and an unreachable server keep the list.
        bodies.remove("/ads_json");
        NordeTixApplication.fetchAppList();
        point(deadUrl);
        NordeTixApplication.fetchAppList();
        point(serverUrl);
        settle();
        assertSame(fetched, NordeTixApplication.appList);

        // An entry for this app itself keeps the strip's text and the default link.
        bodies.put("/ads_json", "{\"data\":[{\"name\":\"Myself\",\"package\":\"" + SELF + "\"}]}");
        NordeTixApplication.fetchAppList();
        waitFor(() -> NordeTixApplication.appList != fetched);
        assertStrip(app().getString(R.string.more_apps), "com.colorbynumber.unicorn.nordetix");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlineTemplatesAreStoredShownFirstDownloadedAndOpened() throws Exception {
        DatabaseManager db = new DatabaseManager(app());
        Robolectric.buildActivity(SplashActivity.class).setup();
        point(deadUrl);
        Robolectric.buildActivity(SplashActivity.class).setup();
        point(serverUrl);
        settle();
        // The server error and the unreachable server stored nothing.
        assertTrue(db.getAllImgInfo().isEmpty());
        assertNull(db.getTimeTable());

        // 9002's picture is not served: its download fails.
        bodies.put("/svg_list", "{\"data\":[{\"name\":\"9001\",\"saleType\":2,\"typeId\":\"type_3\",\"contentUrl\":\""
                + serverUrl + "9001.svg\"},{\"name\":\"9002\",\"contentUrl\":\"" + serverUrl + "9002.svg\"}]}");
        bodies.put("/9001.svg", SVG);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 4000L);
        waitFor(() -> db.getImgInfoByType("type_0").size() == 2);
        ImgInfo stored = db.getImgInfoByName("9001");
        assertEquals(0, stored.saleType);
        assertEquals(1, stored.isOffline);
        assertEquals(app().getString(R.string.type_0), stored.typeName);
        assertEquals(today, db.getTimeTable().time);

        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The two earlier splash screens went on to the library too.
        while (shadowOf(splash).getNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView grid = main.findViewById(R.id.library_view_pager).findViewById(R.id.list_view);
        // The newest entry of the list comes first.
        View failed = grid.getChildAt(0);
        View done = grid.getChildAt(1);
        assertEquals("9002", ((ImgInfo) failed.getTag()).name);
        assertEquals("9001", ((ImgInfo) done.getTag()).name);
        ImageView thumbnail = done.findViewById(R.id.item_thumbnail_iv);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        LaunchTest.save(main, "library-online");

        File files = app().getFilesDir();
        assertEquals(SVG, new String(Files.readAllBytes(new File(files, "9001.svg").toPath()), "UTF-8"));
        assertTrue(new File(files, "9001").length() > 0);
        assertEquals(1, db.getImgInfoByName("9001").isSvgDone & db.getImgInfoByName("9001").isPngDone);
        assertEquals(0, db.getImgInfoByName("9002").isSvgDone);

        tap(failed);
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(done);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PathActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("9001", ((ImgInfo) edit.getSerializableExtra("svg_path")).name);
        // The colouring screen reads the downloaded SVG: its two colours fill the palette.
        PathActivity path = Robolectric.buildActivity(PathActivity.class, edit).setup().get();
        waitFor(() -> path.findViewById(R.id.svg_parse_pb).getVisibility() != View.VISIBLE);
        assertEquals(2, ((RecyclerView) path.findViewById(R.id.svg_color_list_view)).getAdapter().getItemCount());
        LaunchTest.save(path, "online-template");
    }

    private static void assertStrip(String text, String pkg) {
        MainActivity main = main();
        assertEquals(text, ((TextView) main.findViewById(R.id.txt_unicorn)).getText().toString());
        main.findViewById(R.id.unicorn_download).performClick();
        assertEquals(STORE + pkg, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void point(String url) {
        System.setProperty("colorbynumber.server", url);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Time for an answer that should change nothing to arrive. */
    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View item) {
        View card = item.findViewById(R.id.id_card);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
