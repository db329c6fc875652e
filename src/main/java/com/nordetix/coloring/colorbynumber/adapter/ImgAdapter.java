/*
 * Binds a grid of coloring thumbnails for one group chosen from a list of groups, and decides per
 * row which badges to show and where the image comes from. A bind tries four sources in order: a
 * painted file in the app's files directory, then a soft-referenced bitmap cache keyed by item
 * name, then a saved thumbnail file, and finally background work queued on ConfigManager. That
 * work is a DownloadThread for 'type_0' items, or otherwise an SvgLoadTask that renders a bundled
 * SVG asset. Results come back on worker threads and are matched against the holder's current
 * svgName. They are then cached and shown through the main thread. Card taps reach dispatchClick
 * through CardClickListener.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.callback.ImgInfoCallback;
import com.nordetix.coloring.colorbynumber.download.DownloadThread;
import com.nordetix.coloring.colorbynumber.helper.BitmapSaver;
import com.nordetix.coloring.colorbynumber.helper.ConfigManager;
import com.nordetix.coloring.colorbynumber.layout.ScaleCardView;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.util.SvgBitmapLoader;
import com.nordetix.coloring.colorbynumber.util.Tracker;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class ImgAdapter extends RecyclerView.Adapter<ImgAdapter.ImageViewHolder> implements View.OnClickListener {

    /**
     * Background results are posted here, because views may only be touched on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context context;
    /**
     * Bitmaps keyed by item name are held through soft references, so the VM may reclaim them; a
     * cleared reference simply falls through to the file or task paths.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    private PainByNumberInfoBean info;
    /**
     * Holds one item list per group; groupIndex picks the list this adapter shows, so every
     * position indexes into imgGroups.get(groupIndex).
     */
    private ArrayList<ArrayList<ImgInfo>> imgGroups;
    private int groupIndex;
    private DatabaseManager dbManager;
    private OnImgClickListener clickListener;
    private ImgInfoCallback selectListener;
    private int itemSize;


    public ImgAdapter(Context context, PainByNumberInfoBean info, ArrayList<ArrayList<ImgInfo>> imgGroups, int groupIndex) {
        this.context = context;
        // This manager is handed to each queued DownloadThread.
        dbManager = new DatabaseManager(this.context);
        this.bitmapCache = new HashMap<>();
        this.info = info;
        this.groupIndex = groupIndex;
        this.imgGroups = imgGroups;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-8"));
        // Half the cached display width, so cards are square and two fit across: a 1080-pixel-wide
        // display gives 540-pixel cards.
        itemSize = AppUtils.getCachedDisplayWidth(this.context) / 2;
    }

    /**
     * Every row is rebound, because free-badge visibility depends on the user info.
     */
    public void setInfo(PainByNumberInfoBean info) {
        this.info = info;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_img, viewGroup, false);
        // The cast requires the RecyclerView to use a StaggeredGridLayoutManager; any other
        // manager supplies a different LayoutParams type and this throws ClassCastException.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        // Keeps each card inside one column instead of spanning the full row.
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new ImageViewHolder(this, view);
    }

    /**
     * Switching groups changes both the items and getItemCount, so the whole list is rebound.
     */
    public void setGroupIndex(int index) {
        this.groupIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {

        final ImgInfo item = imgGroups.get(groupIndex).get(position);
        // A recycled holder that last showed a different item drops that image before the loading
        // state is set.
        if (holder.getSvgName() != null && !holder.getSvgName().equalsIgnoreCase(item.getName()))
            holder.thumbnail.setImageDrawable(null);

        // The looping loading animation stays until one of the sources below replaces the
        // drawable; the cast requires net_loading to be an animation drawable.
        holder.thumbnail.setImageResource(R.drawable.net_loading);
        ((AnimationDrawable) holder.thumbnail.getDrawable()).start();
        // Async callbacks compare against the name recorded here to tell whether the row still
        // shows this item.
        holder.setSvgName(item.getName());

        // The free badge is hidden for subscribers, for user type 100, and for items with
        // isSubscriptionUsed 1. For user type 200 it shows only when saleType is 2, and otherwise
        // when saleType equals the app's free or promo type. A null info always takes the last
        // branch. For example, user type 200 with saleType 2 shows the badge, while user type 100
        // hides it for the same item.
        if ((info != null && info.isUserSubscription())
                || (info != null && info.getUserType() == 100)
                || item.isSubscriptionUsed == 1) {
            holder.freeBadge.setVisibility(View.GONE);
        } else if (info != null && info.getUserType() == 200) {
            if (item.saleType == 2) {
                holder.freeBadge.setVisibility(View.VISIBLE);
            } else {
                holder.freeBadge.setVisibility(View.GONE);
            }
        } else {
            if (item.saleType == NordeTixApplication.freeSaleType) {
                holder.freeBadge.setVisibility(View.VISIBLE);
            } else if (item.saleType == NordeTixApplication.promoSaleType) {
                holder.freeBadge.setVisibility(View.VISIBLE);
            } else {
                holder.freeBadge.setVisibility(View.GONE);
            }
        }

        // The new badge appears only on positions 0 to 3 of 'type_0' items; every other row hides
        // it.
        if (item.typeId.equals("type_0")) {
            if (position < 4) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // A new listener on each bind ties the tap to the item shown now, so a recycled card never
        // reports its previous item.
        holder.card.setClickListener(new CardClickListener(this, item));

        String filesPath = context.getFilesDir().getAbsolutePath();
        File savedThumbnail = new File(filesPath + "/" + item.name);

        // For item name 'cat' the painted file is <filesDir>/catpaint and the saved thumbnail is
        // <filesDir>/cat.
        File paintedThumbnail = new File(filesPath + "/" + item.name + "paint");
        // A painted version wins over every other source; Glide's caches are skipped so the
        // current file contents load, and the tag is set before the early return.
        if (paintedThumbnail.exists()) {
            //has painted
            Glide.with(context)
                    .load(paintedThumbnail)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.thumbnail);
            holder.itemView.setTag(item);
            return;
        }

        // The second source is the in-memory soft cache; a hit avoids file reads and background
        // work.
        if (bitmapCache != null) {
            final SoftReference<Bitmap> ref = bitmapCache.get(item.name);
            if (ref != null) {
                Bitmap icon = ref.get();//从软引用对象中解析出图标来就，就可以使用这个图标
                if (icon != null) {
                    holder.thumbnail.setImageBitmap(icon);
                    holder.itemView.setTag(item);
                    return;
                }
            }
        }

        if (item.typeId.equals("type_0")) {
            // For 'type_0' items the saved file counts only once isPngDone is 1; otherwise a
            // download is queued.
            if (savedThumbnail.exists() && item.isPngDone == 1) {
                Glide.with(context)
                        .load(savedThumbnail)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.thumbnail);
            } else {
                // The flag marks a download already queued for this item, so rebinding while it
                // runs does not queue it twice.
                if (!item.isDownLoadSvg()) {
                    item.setDownLoadSvg(true);
                    ConfigManager.getInstance().enqueue(new DownloadThread(context, item, dbManager, new DownloadResultListener(this, holder, item)));
                }
            }
        } else {
            // Other items use the saved file whenever it exists, with no isPngDone check;
            // dontAnimate avoids a fade over the loading animation.
            File internalThumbnail = new File(filesPath + "/" + item.name);
            if (internalThumbnail.exists()) {
                Glide.with(context)
                        .load(internalThumbnail)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(holder.thumbnail);
            } else {
                // The flag stops the same SVG from being queued twice; onLoadFailed resets it, so
                // a later bind can retry.
                if (!item.isParseSvg()) {
                    item.setParseSvg(true);
                    ConfigManager.getInstance().enqueue(new SvgLoadTask(this, item, new ImageLoadCallback() {
                        @Override
                        public void onBitmapLoaded(String cacheName, final Bitmap bitmap) {
                            // Runs on the worker thread and posts to the UI only if the holder
                            // still carries this name; otherwise the bitmap is neither cached nor
                            // shown, although SvgLoadTask still saves it to a file.
                            if (cacheName.equals(holder.getSvgName())) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cacheBitmap(item,bitmap,holder);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                            item.setParseSvg(false);
                        }
                    }));
                }

            }
        }
        // Sets the tag for the paths that fall through; the early returns above set it themselves.
        holder.itemView.setTag(item);
    }

    /**
     * Called from the download worker; like the SVG callback, a row already rebound to another
     * item ignores the late result.
     */
    public void onBitmapReady(@NonNull ImageViewHolder holder, final ImgInfo info, final Bitmap bitmap, final String fileName) {
        if (fileName.equals(holder.getSvgName())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cacheBitmap(info,bitmap,holder);
                }
            });
        }
    }
    /**
     * Must run on the main thread because it sets the view's image; storing the cache entry lets a
     * later bind of the same item skip reloading.
     */
    public void cacheBitmap(ImgInfo info, Bitmap bitmap, @NonNull ImageViewHolder holder) {
        bitmapCache.put(info.name, new SoftReference<>(bitmap));
        holder.thumbnail.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        // The row count follows the selected group, so groupIndex must be a valid index into
        // imgGroups.
        return imgGroups.get(groupIndex).size();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // Relies on the view's tag holding an ImgInfo, as onBindViewHolder sets it on
            // itemView.
            clickListener.onImgClicked((ImgInfo) v.getTag());
        }
    }

    /**
     * CardClickListener calls this; when no listener is registered the tap is dropped.
     */
    public void dispatchClick(ImgInfo item) {
        if (clickListener != null) {
            clickListener.onImgClicked(item);
        }
    }

    public void setClickListener(OnImgClickListener listener) {
        clickListener = listener;
    }

    /**
     * Passes the item to the select listener if one is set, and otherwise does nothing.
     */
    public void dispatchSelect(final ImgInfo info){
        if (selectListener!=null){
            selectListener.onImgInfoSelected(info);
        }
    }

    public void setSelectListener(ImgInfoCallback selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * svgName records the item this row currently shows, so background results can be matched to
     * the right row.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView freeBadge;
        ScaleCardView card;
        TextView newBadge;
        String svgName;
        final ImgAdapter owner;

        public String getSvgName() {
            return svgName;
        }

        public void setSvgName(String svgName) {
            this.svgName = svgName;
        }

        public ImageViewHolder(ImgAdapter owner, @NonNull View itemView) {
            super(itemView);
            this.owner = owner;
            thumbnail = itemView.findViewById(R.id.item_thumbnail_iv);
            freeBadge = itemView.findViewById(R.id.id_is_free);
            newBadge = itemView.findViewById(R.id.id_is_new);
            card = itemView.findViewById(R.id.id_card);
        }
    }

    public interface OnImgClickListener {
        void onImgClicked(ImgInfo item);
    }

    /**
     * Opens the asset <fileName>.svg, decodes it to a bitmap off the UI thread, reports the bitmap
     * through the callback and then saves it with BitmapSaver so later binds find the file. Open
     * or decode errors are tracked and reported as failures, and the stream is closed in finally.
     */
    public class SvgLoadTask implements Runnable {
        String fileName;
        ImageLoadCallback callback;
        Bitmap bitmap;
        final ImgAdapter owner;

        public SvgLoadTask(ImgAdapter owner, ImgInfo info, ImageLoadCallback callback) {
            this.owner = owner;
            // The name is captured at construction, so the result stays keyed to this item even if
            // the holder is later rebound.
            this.fileName = info.getName();
            this.callback = callback;
        }

        @Override
        public void run() {
            InputStream is = null;
            try {
                is = owner.context.getAssets().open(fileName + ".svg");

                try {
                    bitmap = SvgBitmapLoader.decodeSvgBitmap(is);
                } catch (Exception e) {
                    e.printStackTrace();
                    Tracker.trackEvent("CJY==", e.getMessage());
                    callback.onLoadFailed();
                }
            } catch (Exception e) {
                Tracker.trackEvent("CJY==", e.getMessage());
                callback.onLoadFailed();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Tracker.trackEvent("CJY==", e.getMessage());
                    }

                }
                // Success depends only on whether a bitmap was produced; the name passed along
                // lets the receiver compare it with the holder.
                if (bitmap != null) {
                    callback.onBitmapLoaded(fileName, bitmap);
                    BitmapSaver.saveBitmap(owner.context,fileName,bitmap);
                } else {
                    callback.onLoadFailed();
                }
            }

        }
    }

    /**
     * Callback from SvgLoadTask to onBindViewHolder; both methods run on the worker thread.
     */
    interface ImageLoadCallback {
        void onBitmapLoaded(String cacheName, Bitmap bitmap);

        void onLoadFailed();
    }
}
