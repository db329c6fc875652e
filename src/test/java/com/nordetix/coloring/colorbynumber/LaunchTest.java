/*
 * Launches the app from the splash screen and checks the user record it stores: type 300 with 5
 * hints, the starting values the other tests rely on. After 3.5 s of main-looper time the splash
 * has started the library and is finishing. The test then builds the library from that same intent
 * and waits until the first thumbnail shows a decoded bitmap before saving the screen images.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.SplashActivity;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launch job; also the README's start command, which leaves a PNG of each screen under target/screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void splashStoresTheUserAndOpensTheLibrary() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "splash");

        PainByNumberInfoBean user = user();
        assertEquals(300, user.getUserType());
        assertEquals(5, user.getEditHintCount());

        // 3.5 s of main-looper time runs the splash past its delay, so the next started activity
        // can be read.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The library is built from the intent the splash started, so it receives whatever the
        // splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());

        // The first of the four tabs is selected, and its grid is not empty.
        RecyclerView grid = grid(main, 0);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        // Thumbnails are decoded from the SVG assets off the main thread and saved in the private files.
        ImageView first = grid.getChildAt(0).findViewById(R.id.item_thumbnail_iv);
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        save(main, "library");
    }
}
