/*
 * Robolectric tests that drive the app's three server jobs against the MockWebServer inherited
 * from AppTest, whose served map ties a request path to a body and answers 404 for any other path.
 * Each test switches the app between that server and a closed port through a system property, then
 * starts activities or fetches and waits for the asynchronous answers. The served map is reset
 * after every test and once before the first, so each application start finds the promo list and
 * nothing else. The kill-switch test counts on order: only the last of its four starts is expected
 * to open a screen.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.activities.AppRemoveActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.App;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

/** The server jobs: kill switch (data_app), promo app (ads_json), online templates (svg_list). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest extends AppTest {
    /**
     * The app's own package id; kill-switch and promo entries carrying it are treated as this app.
     */
    private static final String SELF = "com.nordetix.coloring.colorbynumber";
    /**
     * Prefix of every store link asserted below; the package name is appended to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * A 40 by 20 picture with two filled squares, one red and one blue, in the block group and one
     * stroke in the line group, so its palette has two colours.
     */
    private static final String SVG = "<svg viewBox=\"0 0 40 20\"><g id=\"block\">"
            + "<path d=\"M2,2h16v16h-16z\" style=\"fill:#ff0000\"/><path d=\"M22,2h16v16h-16z\" style=\"fill:#0000ff\"/>"
            + "</g><g id=\"line\"><path d=\"M20,0v20\"/></g></svg>";
    /**
     * Set once per class by findDeadUrl and reused by the tests that need an unreachable server.
     */
    private static String deadUrl;

    /** A port nothing listens on stands for an unreachable server. */
    @BeforeClass
    public static void findDeadUrl() throws Exception {
        MockWebServer dead = new MockWebServer();
        // Starting the server binds a free port; shutting it down at once leaves that port with no
        // listener.
        dead.start();
        deadUrl = dead.url("/").toString();
        dead.shutdown();
        // servePromo is an instance method, so a throwaway instance seeds the map for the first
        // test's application start.
        new ServerTest().servePromo();
    }

    /** Each test's application asks for the promo list as it starts: it gets this one, and 404 for all else. */
    @After
    public void servePromo() {
        // Dropping every path a test added keeps data_app and svg_list answering 404 in the next
        // test.
        served.clear();
        served.put("/ads_json", "{\"data\":[{\"name\":\"Unicorn Paint\",\"package\":\"com.other.paint\"}]}");
    }

    @Test
    public void killSwitchOpensAppRemoveOnlyWhenThisPackageIsNotActive() throws Exception {
        // No /data_app is served yet, so this start gets an error answer.
        main();
        point(deadUrl);
        main();
        point(url());
        // The other package is inactive and this one says "yes": neither entry should open
        // anything.
        served.put("/data_app", "{\"data\":[{\"package\":\"com.other.paint\",\"active\":\"no\",\"change\":\"a.b\"},"
                + "{\"package\":\"" + SELF + "\",\"active\":\"yes\",\"change\":\"a.b\"}]}");
        main();
        // Only the capitalised "Yes" makes this fourth start the one expected to open
        // AppRemoveActivity, with com.new.paint as the replacement.
        served.put("/data_app", "{\"data\":[{\"package\":\"" + SELF + "\",\"active\":\"Yes\",\"change\":\"com.new.paint\"}]}");
        main();

        // A one-slot array lets the lambda keep the intent it polled, since each
        // getNextStartedActivity call consumes one.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent remove = started[0];
        assertEquals(AppRemoveActivity.class.getName(), remove.getComponent().getClassName());
        // The error answer, the unreachable server, "yes" and the other package's entry opened nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Built from the received intent so the screen sees the change package it carries.
        AppRemoveActivity screen = Robolectric.buildActivity(AppRemoveActivity.class, remove).setup().get();
        // The content view's first child is the layout whose child 0 is the message and child 1
        // the button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("no longer active"));
        layout.getChildAt(1).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.new.paint", store.getDataString());
    }

    @Test
    public void promoStripShowsThePickedAppAndOpensItsStorePage() throws Exception {
        // The list comes from the promo body that servePromo put in place before the application
        // started.
        waitFor(() -> NordeTixApplication.appList.size() == 1);
        // Kept to check by identity that failed fetches do not replace the list object.
        List<App> fetched = NordeTixApplication.appList;
        assertStrip("Unicorn Paint", "com.other.paint");

        // An error answer and an unreachable server keep the list.
        served.remove("/ads_json");
        NordeTixApplication.fetchAppList();
        point(deadUrl);
        NordeTixApplication.fetchAppList();
        point(url());
        // Both failed fetches run in the background; settle gives their answers time to land.
        settle();
        assertSame(fetched, NordeTixApplication.appList);

        // An entry for this app itself keeps the strip's text and the default link.
        served.put("/ads_json", "{\"data\":[{\"name\":\"Myself\",\"package\":\"" + SELF + "\"}]}");
        NordeTixApplication.fetchAppList();
        // Waits for the new list object, since its content alone would not show the fetch
        // finished.
        waitFor(() -> NordeTixApplication.appList != fetched);
        // The strip falls back to the more_apps text and this fixed default package.
        assertStrip(app().getString(R.string.more_apps), "com.colorbynumber.unicorn.nordetix");
    }

    @Test
    public void onlineTemplatesAreStoredShownFirstDownloadedAndOpened() throws Exception {
        DatabaseManager db = db();
        // svg_list is not served yet, so this splash start gets a 404.
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        // The error answer stored nothing.
        assertTrue(db.getAllImgInfo().isEmpty());
        assertNull(db.getTimeTable());

        // 9002's picture is not served and 9003's is no SVG: their downloads fail.
        served.put("/svg_list", "{\"data\":[{\"name\":\"9001\",\"saleType\":2,\"typeId\":\"type_3\",\"contentUrl\":\""
                + url() + "9001.svg\"},{\"name\":\"9002\",\"contentUrl\":\"" + url() + "9002.svg\"},"
                + "{\"name\":\"9003\",\"contentUrl\":\"" + url() + "9003.svg\"}]}");
        served.put("/9001.svg", SVG);
        served.put("/9003.svg", "Server busy, try again later");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The date is taken 4 seconds ahead, in the format the time table stores.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 4000L);
        // All three entries are stored under type_0, including the two whose pictures fail.
        waitFor(() -> db.getImgInfoByType("type_0").size() == 3);
        ImgInfo stored = db.getImgInfoByName("9001");
        assertEquals(0, stored.saleType);
        assertEquals(1, stored.isOffline);
        assertEquals(app().getString(R.string.type_0), stored.typeName);
        assertEquals(today, db.getTimeTable().time);

        // Advancing the main looper 3.5 seconds runs the splash screen's delayed move to the
        // library.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The earlier splash screen went on to the library too.
        while (shadowOf(splash).getNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The grid on the first page of the library's pager.
        RecyclerView grid = grid(main, 0);
        // The newest entry of the list comes first.
        View busy = grid.getChildAt(0);
        View failed = grid.getChildAt(1);
        View done = grid.getChildAt(2);
        // The grid shows the list in reverse: 9003, listed last, comes first.
        assertEquals("9003", ((ImgInfo) busy.getTag()).name);
        assertEquals("9002", ((ImgInfo) failed.getTag()).name);
        assertEquals("9001", ((ImgInfo) done.getTag()).name);
        ImageView thumbnail = done.findViewById(R.id.item_thumbnail_iv);
        // The thumbnail of the one downloaded picture loads off the main thread.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        save(main, "library-online");

        File files = app().getFilesDir();
        // The SVG is stored byte for byte under the template name plus ".svg".
        assertEquals(SVG, new String(Files.readAllBytes(new File(files, "9001.svg").toPath()), "UTF-8"));
        // A second file named just by the template name is written beside it.
        assertTrue(new File(files, "9001").length() > 0);
        // A bitwise AND of the two flags is 1 only when both are 1.
        assertEquals(1, db.getImgInfoByName("9001").isSvgDone & db.getImgInfoByName("9001").isPngDone);
        assertEquals(0, db.getImgInfoByName("9002").isSvgDone);
        assertEquals(0, db.getImgInfoByName("9003").isSvgDone);

        // Neither card whose SVG was not stored starts an activity.
        tapCard(failed);
        tapCard(busy);
        assertNull(shadowOf(main).getNextStartedActivity());
        tapCard(done);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The extra named svg_path carries the whole ImgInfo, not a path.
        assertEquals("9001", ((ImgInfo) edit.getSerializableExtra("svg_path")).name);
        // The colouring screen reads the downloaded SVG: its two colours fill the palette.
        PathActivity path = edit(edit);
        // One palette entry for each of the red and blue squares.
        assertEquals(2, ((RecyclerView) path.findViewById(R.id.svg_color_list_view)).getAdapter().getItemCount());
        save(path, "online-template");
    }

    private static void assertStrip(String text, String pkg) {
        // A fresh MainActivity reads the current appList when it is set up.
        MainActivity main = main();
        assertEquals(text, ((TextView) main.findViewById(R.id.txt_unicorn)).getText().toString());
        main.findViewById(R.id.unicorn_download).performClick();
        assertEquals(STORE + pkg, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String url() {
        // The base URL ends in "/", which the concatenations like url() + "9001.svg" rely on.
        return server.url("/").toString();
    }

    private static void point(String url) {
        // A JVM-wide property, so a test that points at deadUrl must point back with url() before
        // it ends.
        System.setProperty("colorbynumber.server", url);
    }

    /** Time for an answer that should change nothing to arrive. */
    private static void settle() throws InterruptedException {
        // Background fetches get half a second, then the main looper runs what they posted.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }
}
