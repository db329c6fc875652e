/*
 * Exercises the library screen: its four tabs, opening the free template, the unlock popup for
 * reward and premium templates as user types 300, 200 and 100, the back key, the My Artwork link
 * and the rate-us popup shown on window focus. Templates are tapped by grid position on the first
 * tab through the FREE, REWARD and PREMIUM constants. Several tests restart through newProcess and
 * check that state written to the database or to shared preferences survives the restart, such as
 * the last tab and the user type.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nordetix.coloring.colorbynumber.activities.FavoriteActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The library's tabs, opening or unlocking a template, My Artwork and back, rate-us. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {
    /** The first tab (type_1) holds 1001, 1002 and 1003, one of each sale type, in this order. */
    private static final int FREE = 0, REWARD = 1, PREMIUM = 2;

    @Test
    public void eachTabIsATwoColumnGridOfItsTypeAndTheLastTabComesBack() throws Exception {
        ActivityController<MainActivity> main = library();
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        // For each tab: click it, allow 20 ms, then expect a two-column staggered grid of 3 items,
        // each tagged with that tab's type id, from type_1 to type_4.
        for (int tab = 0; tab < 4; tab++) {
            ((View) tabs.getTabAt(tab).view).performClick();
            idle(20);
            RecyclerView grid = grid(main.get(), tab);
            assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
            assertEquals(3, grid.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                assertEquals("type_" + (tab + 1), ((ImgInfo) grid.getChildAt(i).getTag()).typeId);
            }
            // The third item's thumbnail file appearing in the private files shows that each tab
            // decodes its own items.
            File saved = new File(app().getFilesDir(), ((ImgInfo) grid.getChildAt(2).getTag()).name);
            waitFor(saved::exists);
        }
        main.pause().stop().destroy();
        // Destroying the screen stores the last tab, which is position 3.
        assertEquals(3, user().getPosition());

        // After a restart the library reopens on tab 3. Its third thumbnail, already saved,
        // replaces the AnimationDrawable shown while loading.
        newProcess();
        MainActivity activity = library().get();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        ImageView thumbnail = grid(activity, 3).getChildAt(2).findViewById(R.id.item_thumbnail_iv);
        waitFor(() -> !(thumbnail.getDrawable() instanceof AnimationDrawable));   // the saved file, shown
    }

    @Test
    public void freeOpensLockedAsksToUnlockAndFiveDismissalsByType200OpenEverything() throws Exception {
        MainActivity activity = library().get();
        // Free opens at once: the colouring screen starts with 1001 and the library finishes.
        tap(activity, FREE);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PathActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1001", ((ImgInfo) edit.getSerializableExtra("svg_path")).name);
        assertTrue(activity.isFinishing());

        // For a type-300 user, premium and reward both show the unlock popup instead of opening
        // the template.
        ActivityController<MainActivity> main = library();   // user type 300
        activity = main.get();
        tap(activity, PREMIUM);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        view(popup, R.id.id_pop_dismiss).performClick();
        assertFalse(popup.isShowing());
        tap(activity, REWARD);
        assertTrue(popup.isShowing());
        ImageView picture = (ImageView) view(popup, R.id.id_img);
        waitFor(() -> picture.getDrawable() != null);
        save(activity, "unlock", popup);
        view(popup, R.id.id_video_layout).performClick();   // no ad ever loads: it keeps loading
        assertEquals(View.GONE, view(popup, R.id.id_video_bt).getVisibility());
        assertEquals(View.VISIBLE, view(popup, R.id.id_template_video_loading_pb).getVisibility());
        view(popup, R.id.id_pop_dismiss).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, user().getNotWatchVideoCount());   // only type 200 counts

        // Once the user is stored as type 200, refusals count. A watch attempt followed by back
        // does not count; after it, five refusals in a row (back the first time, the dismiss
        // button the rest) count 1 to 5.
        PainByNumberInfoBean user = user();
        user.setUserType(200);
        db().savePainInfo(user);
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
        // At five refusals the user becomes type 100, and premium opens directly.
        assertEquals(100, user().getUserType());
        tap(activity, PREMIUM);
        assertEquals(PathActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();

        newProcess();
        // Type 100 survives a restart: the ad view shows and reward templates open directly.
        assertEquals(100, user().getUserType());   // as stored
        activity = library().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        tap(activity, REWARD);
        assertEquals(PathActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesThePopupBeforeLeavingAndMyArtworkOpensFavorites() throws Exception {
        MainActivity activity = library().get();
        tap(activity, REWARD);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The first back only closes the popup; the second finishes the library.
        back(activity);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        activity = library().get();
        // My Artwork starts FavoriteActivity and finishes the library.
        activity.findViewById(R.id.artwork_ll).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsShowsOnFocusAfterAFinishedPictureUntilRated() throws Exception {
        ActivityController<MainActivity> main = library();
        main.windowFocusChanged(true);
        assertNull(shadowOf(app()).getLatestPopupWindow());   // nothing finished yet

        // saveWork stores 1001 with all six regions painted, so opening it lands on the share
        // screen. Cancel there starts the library, and that library shows rate-us once it gains
        // focus.
        saveWork("1001", "[1,0,2,3,4,5]", 1);
        PathActivity path = open(main.get(), FREE);
        waitFor(() -> path.findViewById(R.id.share_total_rl).getVisibility() == View.VISIBLE);
        path.findViewById(R.id.share_cancel_rl).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(path).getNextStartedActivity()).setup();
        main.windowFocusChanged(true);
        PopupWindow rate = shadowOf(app()).getLatestPopupWindow();
        assertTrue(rate.isShowing());
        // Losing and regaining focus while the popup is open does not open a second one.
        main.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(rate, shadowOf(app()).getLatestPopupWindow());   // not stacked
        view(rate, R.id.rate_us_dismiss_iv).performClick();
        assertFalse(rate.isShowing());

        // After a dismissal, the next focus shows the popup again. Rating opens the store page for
        // this package and sets the "rate" preference; after that, focus brings no new popup.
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

        // Clearing the preference brings the popup back, and destroying the screen closes it.
        app().getSharedPreferences("Sharepreference", 0).edit().putBoolean("rate", false).commit();
        main.windowFocusChanged(false).windowFocusChanged(true);
        rate = shadowOf(app()).getLatestPopupWindow();
        main.pause().stop().destroy();
        assertFalse(rate.isShowing());   // closed with the screen
    }

    /**
     * Taps the card at this position in the first tab's grid.
     */
    private static void tap(MainActivity activity, int position) {
        tapCard(grid(activity, 0).getChildAt(position));
    }

    private static View view(PopupWindow popup, int id) {
        return popup.getContentView().findViewById(id);
    }
}
