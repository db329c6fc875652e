/*
 * Robolectric tests of TemplateActivity: its two-tab pager, the order popup that lowers the stored
 * user type, the billing check that runs when nothing is owned, and the life cycle of
 * ConfigManager's thumbnail pool. User state is written through db() as a PainByNumberInfoBean and
 * read back with raw SQL, so the checks see what was stored and not a cached object. Each activity
 * is started by launch, which first asserts the manifest resolves the explicit intent.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.activities.TemplateActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseHelper;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.helper.ConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** TemplateActivity: its two tabs, the order popup and the unpaid billing check. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest extends AppTest {

    @Test
    public void tabsHoldTheTemplateGridAndTheSavedWorks() throws Exception {
        // One saved work, so the second tab's grid holds exactly one item.
        saveWork("1001", null, 0);

        TemplateActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(2, tabs.getTabCount());
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title_tv);
        TextView second = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_title_tv);
        assertTrue(first.isSelected());
        assertFalse(second.isSelected());
        // Each tab title has its own background drawable, checked by the resource it was created
        // from.
        assertEquals(R.drawable.bt_svg_bg, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bt_mysvg_bg, shadowOf(second.getBackground()).getCreatedFromResId());

        RecyclerView templates = grid(activity, 0);
        assertEquals(3, templates.getAdapter().getItemCount());
        ImageView thumbnail = templates.getChildAt(0).findViewById(R.id.item_thumbnail_iv);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        save(activity, "template");

        ((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
        // Gives the tab change time to move the pager.
        idle(20);
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.library_view_pager)).getCurrentItem());
        RecyclerView works = grid(activity, 1);
        assertEquals(View.VISIBLE, works.getVisibility());
        assertEquals(1, works.getAdapter().getItemCount());
    }

    @Test
    public void orderPopupClosesByIconOrBackAndMovesType300To200() throws Exception {
        // A finger on the screen: no view holds the key focus, so back reaches the activity.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Type 300 with no subscription and no no-ad purchase; the popup should lower it to 200.
        storeUser(300, false, false);
        TemplateActivity activity = launch();
        PopupWindow popup = openOrderPopup(activity);
        popup.getContentView().findViewById(R.id.popup_exit_close).performClick();
        assertFalse(popup.isShowing());
        assertEquals("200", storedUser()[0]);
        // The template list re-read the user: a reward template now opens at once for type 200.
        tap(activity, NordeTixApplication.rewardSaleType);
        assertEquals(PathActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first half stored 200, so the user is set back to 300 before the back-key path is
        // tried.
        storeUser(300, false, false);
        activity = launch();
        popup = openOrderPopup(activity);
        // Back closes only the popup; the activity keeps running.
        back(activity);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("200", storedUser()[0]);
        // With no order popup, back first closes the template list's own popup, then finishes.
        tap(activity, NordeTixApplication.premiumSaleType);
        // Tapping a premium template opens a popup of its own.
        PopupWindow share = shadowOf(app()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        back(activity);
        assertFalse(share.isShowing());
        assertFalse(activity.isFinishing());
        // The second back finishes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** Nothing is owned: purchases are revoked, the type capped at 300, and all but type 100 see the order button. */
    @Test
    public void unpaidBillingRevokesPurchasesCapsTheTypeAndShowsTheOrderButton() throws Exception {
        // Type 700 with both purchases marked: the check resets it to 300 and clears both flags.
        storeUser(700, true, true);
        TemplateActivity activity = launch();
        assertArrayEquals(new String[] {"300", "0", "0"}, storedUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_order).getVisibility());

        storeUser(300, false, true);   // a revoked no-ad purchase too
        assertEquals(View.VISIBLE, launch().findViewById(R.id.id_order).getVisibility());

        // Type 100 is left as it is and hides the order button.
        storeUser(100, false, false);
        assertEquals(View.GONE, launch().findViewById(R.id.id_order).getVisibility());
        assertEquals("100", storedUser()[0]);
    }

    /** Type, subscription and no-ad flag as stored, read past the DAO's object cache. */
    private static String[] storedUser() throws Exception {
        // queryRaw returns each row as strings; only the first row is read.
        return DatabaseHelper.getInstance(app()).getPainInfoDao()
                .queryRaw("select userType, isUserSubscription, isPurchaseNoAd from PainByNumberInfoBean").getFirstResult();
    }

    private static void storeUser(int type, boolean subscription, boolean noAd) {
        // The stored user is changed in place and saved back, so each test starts from the same
        // row.
        PainByNumberInfoBean user = user();
        user.setUserType(type);
        user.setUserSubscription(subscription);
        user.setIsPurchaseNoAd(noAd);
        db().savePainInfo(user);
    }

    /** The pool that TemplateActivity starts to load the grid's thumbnails. */
    @Test
    public void theLoaderPoolEndsOnStopEvenWhenStartedAgainAtOnce() throws Exception {
        ConfigManager loader = ConfigManager.getInstance();
        loader.start();
        // Reads the private executor field that start created.
        ThreadPoolExecutor pool = get(loader, "executor");
        loader.stop();
        // The pool taken before stop must still terminate though start runs again at once.
        loader.start();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
    }

    /** Started the way the app's manifest declares it: an explicit intent. */
    private static TemplateActivity launch() {
        Intent intent = new Intent(app(), TemplateActivity.class);
        // Fails when the manifest does not declare the activity for this explicit intent.
        assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
    }

    private static PopupWindow openOrderPopup(TemplateActivity activity) {
        View order = activity.findViewById(R.id.id_order);
        // The order button must be showing before the popup can be opened.
        assertEquals(View.VISIBLE, order.getVisibility());
        order.performClick();
        // The popup the click just opened is the newest one the shadow application tracked.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Taps the card of the first template of the given sale type in the template grid. */
    private static void tap(TemplateActivity activity, int saleType) {
        RecyclerView grid = grid(activity, 0);
        // Only the cards laid out as children are searched; without a match the test fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImgInfo) grid.getChildAt(i).getTag()).saleType == saleType) {
                tapCard(grid.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no template of sale type " + saleType);
    }
}
