/*
 * Drives the My Artwork screen (FavoriteActivity) under Robolectric's native graphics, so
 * thumbnails and drawn pixels are real. Works are either put straight into the database with a red
 * thumbnail file, or made by opening a library template, painting regions and leaving the editor.
 * Tests tap a work to get the fragment's popup through reflection, then build each next screen
 * from the intent the current one starts. The last test edits the database file directly so that
 * the next open is an update.
 */
package com.nordetix.coloring.colorbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.activities.FavoriteActivity;
import com.nordetix.coloring.colorbynumber.activities.MainActivity;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.UserWork;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;
import com.nordetix.coloring.colorbynumber.helper.BitmapSaver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.stream.IntStream;

/** My Artwork: list, open to continue or share, delete, and the way back to the library. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkTest extends AppTest {

    @Test
    public void listShowsSavedWorksNewestFirstInATwoColumnGrid() throws Exception {
        // With no saved works the screen shows its empty view and hides the list itself.
        FavoriteActivity favorite = myArtwork(null);
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.id_no_data).getVisibility());
        assertEquals(View.GONE, favorite.findViewById(R.id.list_view).getVisibility());

        // Work 1004 gets the later paint time (2000 against 1000), so newest-first puts it at
        // position 0 even though it was saved second.
        saveWork(template("1001", 0), 1000L, 1);
        saveWork(template("1004", 0), 2000L, 0);
        favorite = myArtwork(null);
        RecyclerView list = favorite.findViewById(R.id.list_view);
        assertEquals(View.GONE, favorite.findViewById(R.id.id_no_data).getVisibility());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("1004", ((UserWork) list.getChildAt(0).getTag()).getSvgFileName());
        assertEquals("1001", ((UserWork) list.getChildAt(1).getTag()).getSvgFileName());

        // A holder showing 1004 reused for 1001, whose painted file is gone, shows no thumbnail.
        ImageView reused = thumbnail(list, 0);
        // Binding position 1 into the holder at child 0 imitates recycling, and with 1001paint
        // gone, any drawable left would be 1004's.
        new File(app().getFilesDir(), "1001paint").delete();
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        assertNull(reused.getDrawable());
    }

    @Test
    public void colouredWorkContinuesFromMyArtworkWithItsRegionsRestored() throws Exception {
        PathActivity path = open(library().get(), 0);
        // Region 0 is painted in the real editor, so the work and its thumbnail come from the
        // editor's own save rather than the seeding helper.
        paint(path, regions(path).get(0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, leave(path)).setup().get();

        main.findViewById(R.id.artwork_ll).performClick();
        // Robolectric starts no activity by itself, so the intent is taken from the shadow and
        // built here.
        FavoriteActivity favorite = myArtwork(shadowOf(main).getNextStartedActivity());
        RecyclerView list = favorite.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // The thumbnail shows the painted region in its colour (the fish's orange body).
        assertTrue(shows(thumbnail(list, 0), Color.parseColor("#ff8c1a")));
        save(favorite, "artwork");

        PopupWindow dialog = tapWork(favorite, 0);
        // An unfinished work offers Continue on this button, while the finished work in the delete
        // test offers Share.
        assertEquals(app().getString(R.string.dialog_continue), text(dialog, R.id.id_share_bt));
        ImageView picture = dialog.getContentView().findViewById(R.id.id_img);
        // The popup's picture also loads off the main thread, so the button is pressed only once
        // it shows.
        waitFor(() -> picture.getDrawable() != null);
        dialog.getContentView().findViewById(R.id.id_share_bt).performClick();
        assertFalse(dialog.isShowing());
        Intent open = shadowOf(favorite).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("from", false));
        assertTrue(favorite.isFinishing());

        path = edit(open);
        // Only region 0 was painted before, so it alone must come back painted.
        for (SvgPath region : regions(path)) {
            assertEquals(region.getIndex() == 0, region.isPainted());
        }
        Intent back = leave(path);
        assertEquals(FavoriteActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("show_back_interstitial_ad", false));
    }

    @Test
    public void deleteRemovesTheWorkAndLocksItsTemplateAgainWhileCancelOnlyCloses() throws Exception {
        // 1002 is an unfinished reward template with the newer time, and 1001 is free, older and
        // finished, so 1002 sits at position 0.
        saveWork(template("1002", NordeTixApplication.rewardSaleType), 2000L, 0);
        saveWork(template("1001", 0), 1000L, 1);
        FavoriteActivity favorite = myArtwork(null);
        PopupWindow dialog = tapWork(favorite, 1);
        assertEquals(app().getString(R.string.dialog_share), text(dialog, R.id.id_share_bt));
        dialog.getContentView().findViewById(R.id.id_cancel_bt).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only closes the popup, and both works are still stored.
        assertEquals(2, db().getAllUserWorks(app()).size());

        // Continue the reward picture, paint one more region and come back, then delete it.
        tapWork(favorite, 0).getContentView().findViewById(R.id.id_share_bt).performClick();
        PathActivity path = edit(shadowOf(favorite).getNextStartedActivity());
        // Region 2 is painted in the continued work, which then returns to My Artwork through the
        // editor's back intent.
        paint(path, regions(path).get(2));
        favorite = myArtwork(leave(path));
        RecyclerView list = favorite.findViewById(R.id.list_view);
        tapWork(favorite, 0).getContentView().findViewById(R.id.id_delete_layout).performClick();
        assertNull(db().getUserWorkBySvgName(app(), "1002"));
        // Deleting removes the row and the painted thumbnail, and sets isSubscriptionUsed back to
        // 0 while saleType stays reward.
        assertFalse(new File(app().getFilesDir(), "1002paint").exists());
        ImgInfo row = db().getImgInfoByName("1002");
        assertEquals(0, row.isSubscriptionUsed);
        assertEquals(NordeTixApplication.rewardSaleType, row.saleType);
        assertEquals(1, list.getAdapter().getItemCount());

        // Deleting the last work closes the popup and switches the screen back to its empty view.
        dialog = tapWork(favorite, 0);
        dialog.getContentView().findViewById(R.id.id_delete_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.id_no_data).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void libraryEntryAndBackReturnToTheLibrary() {
        FavoriteActivity favorite = myArtwork(null);
        favorite.findViewById(R.id.artwork_ll).performClick();
        assertNull(shadowOf(favorite).getNextStartedActivity());
        // Both content_ll and the back key start MainActivity and finish this screen.
        favorite.findViewById(R.id.content_ll).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(favorite).getNextStartedActivity().getComponent().getClassName());
        assertTrue(favorite.isFinishing());

        favorite = myArtwork(null);
        back(favorite);
        assertEquals(MainActivity.class.getName(), shadowOf(favorite).getNextStartedActivity().getComponent().getClassName());
        assertTrue(favorite.isFinishing());
    }

    /** An update whose rebuild of the works' table fails (a column since dropped) keeps the works and saves new ones. */
    @Test
    public void worksOutliveAnUpdateThatCannotCopyTheirTable() throws Exception {
        // This is the base saveWork, and with no template row stored, the work gets no image id.
        saveWork("1001", "[0]", 1);
        newProcess();
        // Opened by path without the app's helper, which newProcess has just closed.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app().getDatabasePath("nordeTix.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The extra column makes the table differ from what the rebuild copies, and version 18
        // makes the next open an update.
        old.execSQL("ALTER TABLE UserWork ADD COLUMN dropped TEXT");
        old.setVersion(18);
        old.close();
        // This save opens the database again, so it runs through the update and must still
        // succeed.
        saveWork("1002", "[1]", 0);
        newProcess();
        assertEquals(2, db().getAllUserWorks(app()).size());
    }

    /** A template row as LibraryFragment stores it. */
    private static ImgInfo template(String name, int saleType) {
        ImgInfo info = new ImgInfo();
        info.name = name;
        info.typeId = "type_1";
        info.typeName = "Animals";
        info.saleType = saleType;
        db().saveImgInfo(info);
        // Read back by name so the returned row carries the id the database gave it, which the
        // base saveWork stores as imgInfoId.
        return db().getImgInfoByName(name);
    }

    /** A work as PathView.saveWork stores it: the first region painted, a thumbnail and the row. */
    private static void saveWork(ImgInfo info, long time, int finished) {
        // A red 60x60 bitmap is saved as the thumbnail under name + "paint", the file that the
        // list loads and that deletion removes.
        Bitmap thumbnail = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        BitmapSaver.saveBitmap(app(), info.name + "paint", thumbnail);
        UserWork work = saveWork(info.name, "[0]", finished);
        // Type name and paint time are set after the base save and stored again, and the paint
        // time orders the list.
        work.setTypeName(info.typeName);
        work.setPaintTime(time);
        db().saveUserWork(app(), work);
        // Marked used so that the delete test can see deletion reset it to 0.
        info.isSubscriptionUsed = 1;
        db().updateImgInfo(info);
    }

    private static FavoriteActivity myArtwork(Intent intent) {
        // A null intent is a plain launch, and the 100 ms of frames let the list lay out before
        // callers read its children.
        FavoriteActivity favorite = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
        idle(100);
        return favorite;
    }

    private static PopupWindow tapWork(FavoriteActivity favorite, int position) throws Exception {
        idle(100);
        ((RecyclerView) favorite.findViewById(R.id.list_view)).getChildAt(position).performClick();
        // The popup is the private field sharePopup of the fragment in fragment_userwork, read by
        // reflection.
        PopupWindow dialog = get(favorite.getSupportFragmentManager().findFragmentById(R.id.fragment_userwork), "sharePopup");
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(PopupWindow dialog, int id) {
        return ((TextView) dialog.getContentView().findViewById(id)).getText().toString();
    }

    /** Taps a region of the first colour, which the editor selects; the first tap on a fresh picture only zooms in. */
    private static void paint(PathActivity path, SvgPath region) throws Exception {
        // tap(path, region) maps the region through the current view matrix, so after the first
        // tap's zoom the second tap still lands on the region.
        for (int tap = 0; tap < 2; tap++) {
            tap(path, region);
            idle(1000);
        }
    }

    /** Presses back in the editor and returns where it goes. */
    private static Intent leave(PathActivity path) {
        back(path);
        idle(500);
        assertTrue(path.isFinishing());
        return shadowOf(path).getNextStartedActivity();
    }

    /** Glide loads the saved thumbnail off the main thread. */
    private static ImageView thumbnail(RecyclerView list, int position) throws InterruptedException {
        ImageView image = list.getChildAt(position).findViewById(R.id.user_work_iv);
        // Waits up to 10 s for Glide to set a drawable.
        waitFor(() -> image.getDrawable() != null);
        return image;
    }

    private static boolean shows(View view, int colour) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // True only if some pixel matches exactly, alpha included, and "#ff8c1a" parses as opaque.
        return IntStream.of(pixels).anyMatch(pixel -> pixel == colour);
    }
}
