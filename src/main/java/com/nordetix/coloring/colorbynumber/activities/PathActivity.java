/*
 * Runs the color-by-number painting screen. It parses the chosen image's SVG on a background
 * executor, then fills a horizontal color list and a PathView, and tracks how many regions of each
 * color are still unpainted. Adapter callbacks for color selection and removal drive
 * decrementColorCount and findNextColor until the list empties. That calls finishColoring, which
 * posts a delayed MSG_FINISH_IMG and then MSG_SHARE to swap the palette for the share panel on the
 * main-looper messageHandler. Rewarded-video and billing callbacks either add hints or move
 * pendingImg, picked by a type-ordered template search, into currentImg and restart coloring.
 * Saving records a video and then an image path into parallel lists that are handed to MediaSaver.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.adapter.ColorListAdapter;
import com.nordetix.coloring.colorbynumber.callback.SizeCallback;
import com.nordetix.coloring.colorbynumber.helper.BitmapSaver;
import com.nordetix.coloring.colorbynumber.helper.ConfigManager;
import com.nordetix.coloring.colorbynumber.helper.HintTimer;
import com.nordetix.coloring.colorbynumber.helper.MediaSaver;
import com.nordetix.coloring.colorbynumber.helper.ShareHelper;
import com.nordetix.coloring.colorbynumber.layout.ExitPopupWindow;
import com.nordetix.coloring.colorbynumber.layout.PathView;
import com.nordetix.coloring.colorbynumber.model.IAppInfo;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.SvgImg;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.util.AppFolder;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.util.ShareUtils;
import com.nordetix.coloring.colorbynumber.util.SvgBitmapLoader;
import com.nordetix.coloring.colorbynumber.util.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the click listener for the back, premium, hint and popup buttons and for
 * the share panel, so onClick dispatches on view id; RippleView completion starts a save.
 */
public class PathActivity extends BaseActivity2 implements View.OnClickListener, RippleView.OnRippleCompleteListener {

    /**
     * Handler消息
     */
    private static final int MSG_FINISH_IMG = 1000;

    /**
     * Posted 2000 ms after showVideoNotReady to hide the not-ready label again.
     */
    private static final int MSG_HIDE_VIDEO_NOT_READY = 110;

    /**
     * Posted 5000 ms after startLightAnim; its handler stops the bulb animation and restarts the
     * hint timer.
     */
    private static final int MSG_SHOW_PAINT = 150;

    /**
     * Posted by onVideoSaved once a recording is written; it is handled on the main looper by
     * onSaveSuccess.
     */
    private static final int MSG_VIDEO_RECORD_COMPLETE = 102;

    /**
     * Posted by onColoringComplete or sendShareReady to swap the palette for the share panel.
     */
    private static final int MSG_SHARE = 137;
    /**
     * 涂色界面顶部，显示返回图标
     */
    private ImageView backIcon;

    /**
     * Colors still to paint, in palette order; the same list object is handed to colorListAdapter,
     * so every removal here must be followed by an adapter notify call.
     */
    private ArrayList<SvgEntity.ColorItem> colorItems;


    private ColorListAdapter colorListAdapter;

    private RecyclerView colorListView;

    /**
     * Shows the remaining region count of the selected color, read from colorCounts.
     */
    private TextView countTv;

    private AdView adView;

    /**
     * The image being painted; it is replaced by pendingImg after a reward unlock or a successful
     * payment.
     */
    private ImgInfo currentImg;

    /**
     * 当前涂色图片名称，不包含png、svg后缀
     */
    private String currentName;

    private IAppInfo appInfo;

    /**
     * 剩余的提示灯次数
     */
    private int editHintCount;

    /**
     * Color id to number of unpainted regions; null until applySvgEntity runs, and the count
     * methods return early while it is null or lacks the id.
     */
    private HashMap<Integer, Integer> colorCounts;

    /**
     * Read from the enter_with_reward extra; it suppresses the entry interstitial and adds
     * intent_change_template on exit.
     */
    private boolean enterWithReward;

    private boolean finishing;

    /**
     * 涂色界面的根布局
     */
    private View editTotalLayout;

    /**
     * Built once in showWatchDialog and reused for each later showing.
     */
    private PopupWindow watchPopup;

    private PopupWindow dialogPopup;

    private SvgLoadTask svgLoadTask;
    /**
     * 看视频是为了获取提示灯（true）还是解锁下一张（false）
     */
    private boolean watchingForLight = true;

    /**
     * 侧边提示灯相关的布局
     */
    private LinearLayout lightHorizontalLayout;
    /**
     * 是否完成涂色
     */
    private boolean pathFinished = false;

    /**
     * Set by the payment-success message; on exit it adds intent_change_template to the intent.
     */
    private boolean purchasedInApp;

    /**
     * Set when a loaded SVG has no colors left to paint; it keeps showSubscriptionAd from showing
     * an interstitial.
     */
    private boolean allColorsDone;

    /**
     * 提示灯的layout，包含一个灯泡icon和剩余提示灯数
     */
    private RelativeLayout lightLayout;

    /**
     * Defaults that calcSvgScale uses until applySvgEntity stores the parsed SVG size.
     */
    private float svgWidth = 500.0f, svgHeight = 500.0f;

    /**
     * 分享相关布局
     */
    private RelativeLayout shareTotalLayout;

    private boolean shareAnimStarted;

    /**
     * Makes startShareAnim save the work at most once per screen.
     */
    private boolean shareAnimDone;

    /**
     * Once true, later save requests go straight to onSaveSuccess instead of recording the video
     * again.
     */
    private boolean pictureSaved;

    /**
     * Bound to the main looper so that callbacks arriving on other threads, such as onVideoSaved,
     * can hand their UI work to this handler.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FINISH_IMG:
                    onColoringComplete();
                    break;
                case MSG_VIDEO_RECORD_COMPLETE:
                    onSaveSuccess();
                    break;
                case MSG_SHARE:
                    // The share panel is measured only after it becomes visible, so a one-shot
                    // layout listener waits for that pass and then passes the panel height (bottom
                    // - top) to fitToScreen.
                    shareAnimStarted = true;
                    shareLayoutListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            pathView.fitToScreen(bottom - top);
                            pathView.startAnimation();
                            startShareAnim();
                            // Removing itself keeps later layout passes from refitting the picture
                            // or restarting the animation.
                            shareTotalLayout.removeOnLayoutChangeListener(shareLayoutListener);
                        }
                    };
                    // The listener is registered before the visibility change so that it catches
                    // the layout pass that change triggers.
                    shareTotalLayout.addOnLayoutChangeListener(shareLayoutListener);
                    shareTotalLayout.setVisibility(View.VISIBLE);
                    NordeTixApplication.adShown = true;
                    // The back icon and hint bar fade only when visible; the palette slides out
                    // while the share panel slides in over the same 1000 ms.
                    if (backIcon.getVisibility() == View.VISIBLE) {
                        fadeOutView(backIcon, 1000);
                    }
                    if (lightHorizontalLayout.getVisibility() == View.VISIBLE) {
                        fadeOutView(lightHorizontalLayout, 1000);
                    }
                    slideOutView(colorListView, 1000);
                    slideInView(shareTotalLayout, 1000);
                    fadeInView(shareCancelLayout, 1000);
                    break;
                case MSG_SHOW_PAINT:
                    stopLightAnim();
                    // After the 5 s bulb animation the 30 s countdown starts again from the
                    // beginning.
                    hintTimer.start();
                    break;
                case MSG_HIDE_VIDEO_NOT_READY:
                    videoNotReadyTv.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created once with savedPaths and savedMimeTypes; connect is called on each save.
     */
    private MediaSaver mediaSaver;

    /**
     * Parallel to savedMimeTypes: each saved video or image appends one path here and its MIME
     * type at the same index there.
     */
    private ArrayList<String> savedPaths = new ArrayList<>();

    private ArrayList<String> savedMimeTypes = new ArrayList<>();

    /**
     * 保存完成后显示的textview
     */
    private TextView saveMsgTv;

    /**
     * 保存图片时候显示的progess bar
     */
    private ProgressBar savePb;

    private ImageView lightAddIcon;

    private TextView videoNotReadyTv;

    /**
     * The next image to unlock, chosen in initData by findPurchasableImg; it is null when none
     * matched or once it has been moved into currentImg.
     */
    private ImgInfo pendingImg;

    private RelativeLayout shareCancelLayout;

    private PathView pathView;

    private ProgressBar svgParseBar;

    /**
     * While true, a payment success does not switch to pendingImg; checkImgCached clears it when
     * pendingImg's file exists.
     */
    private boolean interstitialPending;

    /**
     * Set by a reward unlock; on exit it adds change_template_type to the intent.
     */
    private boolean templateChanged;

    /**
     * Built in initData with a 30000 ms total and 1000 ms ticks, and a listener that holds this
     * activity.
     */
    private HintTimer hintTimer;
    /**
     * 提示灯所在的layout中的view
     */
    private ImageView lightNoTipsIcon;

    /**
     * The frame animation taken from the light_anim drawable in initViews; startLightAnim and
     * stopLightAnim drive it.
     */
    private AnimationDrawable lightAnim;

    private TextView lightNumTv;

    /**
     * 点击go premium时弹出的窗口
     */
    private ExitPopupWindow premiumDialog;


    private RelativeLayout dialogRootLayout;

    private ImageView watchLightImg;

    private ImageView watchDismissIcon;

    private TextView dialogTextTv;

    private ImageView dialogImageView;

    private ImageView dialogIconView;

    private ImageView dialogPreviewImg;

    private TextView dialogTitleTv;
    /**
     * 全局视图布局完成的监听回调
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Kept in a field so the anonymous listener can remove itself after its first call.
     */
    private View.OnLayoutChangeListener shareLayoutListener;

    private RippleView rippleView;

    private TextView watchHintTv;

    /**
     * 观看视频获取灯泡的对话框中，对应的按钮上的文字
     */
    private TextView watchButtonTv;

    /**
     * 获取提示灯时观看视频显示的进度条
     */
    private ProgressBar watchLoadingBar;

    /**
     * 看视频解锁下一张的视频等待条
     */
    private ProgressBar videoLoadingBar;

    /**
     * Taken from the boolean "from" extra; it picks FavoriteActivity or MainActivity as the exit
     * target.
     */
    boolean fromFavorite = false;

    /**
     * One core thread with an unbounded queue, so SVG loads run one at a time in submission order;
     * by default the 30 s keep-alive does not apply to the core thread.
     */
    private ThreadPoolExecutor svgExecutor;

    private ShareHelper shareHelper;

    /**
     * Built on the first permanent denial and reused afterwards; while it is shown,
     * onSaveRequested ignores further taps.
     */
    private Snackbar permissionSnackbar;

    private RelativeLayout watchLightLayout;

    /**
     * Created only for users who are not subscribers; initBilling posts to it, so initPayHandler
     * has to run before initBilling.
     */
    private Handler payHandler;

    /**
     * Set by message 2, which the billing connection callback sends.
     */
    private boolean payInitialized;

    @Override
    public void initData() {
        ConfigManager.getInstance().start();

        //获取传入的图片名称、id等信息
        if (getIntent() != null) {
            currentImg = (ImgInfo) getIntent().getSerializableExtra("svg_path");
            // The svg_path extra must hold an ImgInfo; its name, without an extension, is the key
            // used for every file lookup below.
            currentName = currentImg.name;
            //在子线程解析图片
            loadSvgAsync(currentName);
        }

        //涂色开始后30秒，提示玩家要涂色了
        hintTimer = new HintTimer(30000, 1000, new PathStepListener(this));
        // Subscribers and other users get the same hint display; only the non-subscriber branch
        // also sets up billing. Without stored user data, three hints are shown.
        if (userInfo != null) {    //不为空，将存储的可用提示次数显示
            editHintCount = userInfo.getEditHintCount();
            if (userInfo.isUserSubscription())   //是高级用户，显示次数
            {
                lightNumTv.setText(editHintCount + "");
                //这里的提示升级图片根据剩余提示灯数不同展示
                if (editHintCount > 0) {
                    toggleHintIcon(true);
                    showAddHint(false);
                } else {
                    toggleHintIcon(false);
                    showAddHint(true);
                }
            } else //不是高级用户，初始化支付
            {
                // payHandler must exist before initBilling, whose connection callback posts
                // message 2 to it.
                initPayHandler();
                initBilling();
                lightNumTv.setText(editHintCount + "");
                //这里的提示升级图片根据剩余提示灯数不同展示
                if (editHintCount > 0) {
                    toggleHintIcon(true);
                    showAddHint(false);
                } else {
                    toggleHintIcon(false);
                    showAddHint(true);
                }
            }
        } else //用户数据为空，默认3个
        {
            editHintCount = 3;
            initPayHandler();
            initBilling();
            lightNumTv.setText(3 + "");
            //这里的提示升级图片根据剩余提示灯数不同展示
            if (editHintCount > 0) {
                toggleHintIcon(true);
                showAddHint(false);
            } else {
                toggleHintIcon(false);
                showAddHint(true);
            }
        }
        checkPremiumStatus();
        // Requires the intent to carry extras; a missing "from" key reads as false.
        fromFavorite = getIntent().getExtras().getBoolean("from");
        //带奖励进入时不显示插屏广告
        enterWithReward = getIntent() != null && getIntent().getBooleanExtra("enter_with_reward", false);

        // The entry interstitial is shown only with stored user data, for users who are neither
        // subscribed nor no-ad purchasers, and only when the screen was not opened with a reward.
        if (userInfo != null && !userInfo.isUserSubscription() && !userInfo.getIsPurchaseNoAd() && !enterWithReward) {
            AppUtils.showInterstitialAdWithDirection(this, userInfo, false);
        }

        //获取下一张要显示图片的对象
        if (userInfo != null) {
            // Without user data, the search runs as type 300, which getSaleType maps to the
            // premium sale type.
            pendingImg = findPurchasableImg(userInfo.getUserType());
        } else {
            pendingImg = findPurchasableImg(300);
        }
        if (pendingImg != null) {
            // Starts preparing the next image now, so it can be on disk by the time a reward or
            // purchase unlocks it.
            ensureSvgReady();
        }
    }

    /**
     * Execute heavy svg parsing in a background thread (non-blocking for main thread).
     */
    private void loadSvgAsync(String imgName) {
        // The executor is created lazily and reused across restarts; each call builds a new task
        // because an AsyncTask instance can execute only once.
        if (svgExecutor == null) {
            svgExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        svgLoadTask = new SvgLoadTask(this);
        svgLoadTask.executeOnExecutor(svgExecutor, new String[]{imgName});
    }

    /**
     * Parse the next SVG image from assets if it is not there yet
     */
    private void ensureSvgReady() {
        // Looks for a file named exactly pendingImg.name, with no extension, in the app's files
        // directory, the same path checkImgCached tests.
        File svgFile = new File(getFilesDir().getAbsolutePath() + "/" + pendingImg.name);
        if (!svgFile.exists()) {
            // Images of type_0 are skipped here; others not yet parsed are decoded on a plain
            // thread so that they do not queue behind the current image on svgExecutor.
            if (pendingImg.typeId.equals("type_0")) {
                if (!pendingImg.isDownLoadSvg()) {
                }
            } else if (!pendingImg.isParseSvg()) {
                // Parse SVG from assets
                new Thread(new SvgAssetLoader(this, pendingImg)).start();
            }
        }
    }

    private void checkPremiumStatus() {
        if (userInfo == null || userInfo.getUserType() == 300 || userInfo.getUserType() == 700) {
            return;
        }
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.activity_edit);
    }

    @Override
    public void initViews() {
        editTotalLayout = findViewById(R.id.edit_total_layout);
        //计算缩放时用到了backIcon等控件的高度，这里加个全局监听回调，等这些控件布局完成再计算
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onGlobalReady();
            }
        };
        // The listener fires on each layout pass until onGlobalReady sees nonzero heights and
        // removes it.
        editTotalLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        countTv = findViewById(R.id.count_tv);
        pathView = findViewById(R.id.path_view);
        // PathView is put into subscription mode for no-ad purchasers, subscribers and user type
        // 100.
        if (userInfo != null && (userInfo.getIsPurchaseNoAd() ||
                userInfo.isUserSubscription() || userInfo.getUserType() == 100)) {
            pathView.setUserSubscription(true);
        }

        svgParseBar = findViewById(R.id.svg_parse_pb);
        colorListView = findViewById(R.id.svg_color_list_view);
        colorItems = new ArrayList<SvgEntity.ColorItem>();

        // The adapter holds the same colorItems list that applySvgEntity and ColorRemovedListener
        // later change.
        colorListAdapter = new ColorListAdapter(colorItems);
        colorListView.setAdapter(colorListAdapter);
        //横着放的
        colorListView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        // Selections go through PathIndexListener and finished colors come back through
        // ColorRemovedListener.onColorRemoved.
        colorListAdapter.setColorSelectListener(new PathIndexListener(this));
        colorListAdapter.setColorFillListener(new ColorRemovedListener(this));

        lightHorizontalLayout = findViewById(R.id.id_light_horizonal_layout);
        videoNotReadyTv = findViewById(R.id.id_video_not_ready_hori);
        lightAddIcon = findViewById(R.id.id_light_add_hori);
        lightLayout = findViewById(R.id.id_light_layout);
        lightNoTipsIcon = findViewById(R.id.id_light_no_tips);
        lightNumTv = findViewById(R.id.id_light_num);

        // Setting the resource first makes getDrawable return the AnimationDrawable that the cast
        // below needs.
        lightNoTipsIcon.setImageResource(R.drawable.light_anim);
        lightAnim = (AnimationDrawable) lightNoTipsIcon.getDrawable();

        backIcon = findViewById(R.id.id_back);
        backIcon.setOnClickListener(this);
        findViewById(R.id.id_go_premium).setOnClickListener(this);
        lightLayout.setOnClickListener(this);

        //初始化广告
        adView = findViewById(R.id.adView);
        // The banner ad is requested regardless of the user's purchase status.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    private void onGlobalReady() {
        // A zero height means a view has not been laid out yet; returning keeps the listener
        // registered, so calcSvgScale runs only once all three heights exist.
        if (colorListView.getHeight() == 0 || backIcon.getHeight() == 0 ||
                lightHorizontalLayout.getHeight() == 0) {
            return;
        }
        editTotalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        calcSvgScale();
    }

    /**
     * 选择指定ID的颜色进行填充，需要在这里执行一些刷新操作
     *
     * @param selectId 待填充的颜色ID
     */
    public void selectColor(int selectId) {
        // Updates the highlight in PathView and the list, then shows that color's remaining count.
        refreshSelectedColor(selectId);
        updateColorCountText(selectId);
    }

    /**
     * 是否添加提示升级图片
     *
     * @param show 是否添加
     */
    private void showAddHint(boolean show) {
        lightAddIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 切换显示剩余提示次数或提示灯图标
     */
    private void toggleHintIcon(boolean showCount) {
        //提示灯剩余次数
        lightNumTv.setVisibility(showCount ? View.VISIBLE : View.GONE);
        //提示灯图标
        lightNoTipsIcon.setVisibility(showCount ? View.GONE : View.VISIBLE);
    }

    /**
     * 重新开始30秒倒计时
     */
    private void restartHintTimer() {
        // onFinish is called directly after cancel so that the finish step runs before the
        // countdown restarts from 30 s.
        hintTimer.cancel();
        hintTimer.onFinish();
        hintTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pathView != null) {
            // Frees PathView's bitmaps; applySvgEntity checks isDestroyed so that a load finishing
            // later does not touch them.
            pathView.recycleBitmaps();
        }
        dismissWatchDialog();
        if (hintTimer != null) {
            hintTimer.cancel();
            hintTimer.onFinish();
        }
        if (svgExecutor != null) {
            // shutdown lets a queued load finish but accepts no new tasks.
            svgExecutor.shutdown();
        }
    }

    public void startLightAnim() {
        //开启显示灯的动画，并隐藏提示灯数
        lightAnim.start();
        //5s后结束动画
        messageHandler.sendEmptyMessageDelayed(MSG_SHOW_PAINT, 5000);
        // The bulb icon replaces the count while the animation plays; MSG_SHOW_PAINT puts the
        // count back after 5 s.
        toggleHintIcon(false);
    }

    /**
     * 停止提示动画，并根据剩余次数显示次数或图标
     */
    private void stopLightAnim() {
        if (lightAnim != null) {
            lightAnim.stop();
        }
        // After the animation the count is shown again, or the bulb icon if no hints are left.
        if (editHintCount > 0) {
            //停止动画后，显示次数
            toggleHintIcon(true);
        } else {  //如果提示灯为0了，显示icon
            toggleHintIcon(false);
        }
    }

    /**
     * 重置30s时间，并且停止提示动画
     */
    public void resetHint() {
        restartHintTimer();
        stopLightAnim();
    }

    public void dismissWatchDialog() {
        // Only dialogPopup is closed here; watchPopup is dismissed in the onClick and
        // onRewardEarned paths.
        if (dialogPopup != null && dialogPopup.isShowing()) {
            dialogPopup.dismiss();
        }
    }

    /**
     * 根据visible值，确定是否需要显示backicon以及侧边的提示灯相关信息
     */
    private void setBackAndLightVisible(boolean visible) {
        if (backIcon != null) {
            backIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (lightHorizontalLayout != null) {
            lightHorizontalLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 涂完一片之后进入一次，减小剩余要涂的step数目，并更新到界面上
     *
     * @param colorId 待填充的颜色id
     */
    public void decrementColorCount(int colorId) {
        // Ignores colors that are not in the map and calls made before the SVG is applied.
        if (colorCounts == null || colorCounts.get(colorId) == null) {
            return;
        }
        //取出对应id对应的颜色剩余step数
        int remaining = colorCounts.get(colorId);
        // Pre-decrement shows and stores the new value; a count of 3 displays 2 and 2 is written
        // back.
        countTv.setText(--remaining + "");
        //重新放入Map中
        colorCounts.put(colorId, remaining);
        //如果该颜色已经没有了，标记完成
        if (remaining == 0) {
            // When a color reaches 0, the loop only confirms that the color is still in
            // colorItems, then marks it as pending in the adapter and refreshes the whole list.
            for (int i = 0; i < colorItems.size(); i++) {
                if (colorItems.get(i).getSecond() == colorId) {
                    colorListAdapter.setPendingSelectId(colorId);
                    colorListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 下一个待处理的，仍然有剩余step的颜色id
     *
     * @param colorId 当前颜色id
     * @return -2，目前没有初始化颜色集合 -1，图片填充完毕 其他值，下一个待填充的颜色（id）
     */
    private int findNextColor(int colorId) {
        // Returns -2 when there is no list. An empty list means the last color was just removed,
        // so completion starts with a 1000 ms delay and -1 is returned.
        if (colorItems == null) {
            return -2;
        } else if (colorItems.size() == 0) {
            finishColoring(1000);
            return -1;
        }
        // Prefers the next id, colorId + 1, if it is still listed. For example, with colors {1, 4,
        // 5} left after removing 3, id 4 is found and returned.
        for (int i = 0; i < colorItems.size(); i++) {
            if (colorItems.get(i).getSecond() == colorId + 1) {
                return colorItems.get(i).getSecond();
            }
        }
        // Otherwise it wraps to the first remaining color and scrolls the list back to it: after
        // removing 5 with {1, 2} left, id 6 is absent and 1 is returned.
        if (colorListView != null) {
            colorListView.scrollToPosition(0);
        }
        return colorItems.get(0).getSecond();
    }

    /**
     * 图片涂完时调用，初始化分享界面并延迟发送完成消息
     *
     * @param delay 延迟时间
     */
    private void finishColoring(long delay) {
        // The share views are looked up first, because the MSG_SHARE handler and the save flow use
        // shareTotalLayout, saveMsgTv and savePb.
        initShareLayout();
        pathFinished = true;
        if (pathView != null) {
            // PathView's reset animation and the finish message use the same delay, so the share
            // panel arrives after the reset.
            pathView.animateReset(delay);
            pathView.setIsFinish(pathFinished);
        }
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_IMG;
        msg.obj = delay;
        messageHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * 完成过程中穿插广告时机
     */
    private void showSubscriptionAd() {
        // No interstitial when the image was already complete on load, without user data, or for
        // subscribers and no-ad purchasers.
        if (!allColorsDone && userInfo != null && !userInfo.isUserSubscription() && !userInfo.getIsPurchaseNoAd()) {
            AppUtils.showInterstitialAd(PathActivity.this, userInfo);
        }
    }

    /**
     * Binds the share panel views; it runs on each finish, so the listeners are set again every
     * time.
     */
    private void initShareLayout() {
        //弹出分享界面时候，右上角的删除图标
        shareCancelLayout = findViewById(R.id.share_cancel_rl);
        shareCancelLayout.setOnClickListener(this);
        //分享相关布局
        shareTotalLayout = findViewById(R.id.share_total_rl);
        //分享布局里面的保存按钮
        ImageView shareAlbumIv = shareTotalLayout.findViewById(R.id.share_album_iv);
        // The album button starts the permission-checked save flow.
        shareAlbumIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveRequested();
            }
        });
        //分享next
        TextView shareNextTv = shareTotalLayout.findViewById(R.id.share_next_tv);
        //保存图片相关布局
        saveMsgTv = shareTotalLayout.findViewById(R.id.share_save_msg);
        // The save message and progress bar start hidden for each finish and are shown by
        // startSaving and onSaveSuccess.
        saveMsgTv.setVisibility(View.GONE);
        savePb = shareTotalLayout.findViewById(R.id.save_pb);
        savePb.setVisibility(View.GONE);
        // 防止屏幕的点击
        shareTotalLayout.setOnClickListener(this);
        // The panel itself uses the activity as its listener; its id falls to the default case of
        // onClick, so the tap is consumed without doing anything.
        shareNextTv.setOnClickListener(this);
    }

    //绘画结束时候会调用，通过消息显示出shareTotalLayout
    private void onColoringComplete() {
        if (pathView != null) {
            // Locks the canvas so that no more regions can be painted while the share panel is on
            // screen; applySvgEntity unlocks it again.
            pathView.setLockCanvas(true);
        }
        messageHandler.sendEmptyMessage(MSG_SHARE);
        showSubscriptionAd();
    }

    //选择的颜色改变了，需要更新选中状态
    private void refreshSelectedColor(int selectId) {
        // -2 means no color list exists, so nothing can be selected.
        if (selectId == -2) {
            return;
        }
        // 更新pathView的显示
        if (pathView != null && pathView.getSelectedColorIndex() != selectId) {
            // PathView and the adapter are updated only when their selection differs, which avoids
            // a redundant redraw or list refresh.
            pathView.setSelectedColorIndex(selectId);
            pathView.invalidate();
        }
        // 更新颜色列表的显示
        if (colorListAdapter != null && colorListAdapter.getSelectedColorId() != selectId) {
            colorListAdapter.setSelectedColorId(selectId);
            colorListAdapter.notifyDataSetChanged();
        }
    }

    private void exitToHome(boolean fromBack) {
        if (pathView != null) {
            pathView.setShowShareAnim(false);
        }
        if (shareAnimStarted) {

        }
        // Persists userInfo, including the hint count written in onClick, before the screen
        // closes.
        if (dataManager != null) {
            if (userInfo != null) {
                dataManager.savePainInfo(userInfo);
            }
        }
        stopHandlerTasks();
        // Saves the in-progress work once if PathView is painting, since startShareAnim is guarded
        // by shareAnimDone.
        startShareAnim();
        Intent intent = null;
        if (fromFavorite) {
            intent = new Intent(PathActivity.this, FavoriteActivity.class);
        } else {
            intent = new Intent(PathActivity.this, MainActivity.class);
        }
        intent.putExtra("show_back_interstitial_ad", fromBack);
        intent.putExtra("show_rate", true);
        // The home screen is told the templates changed after a reward unlock, a purchase, a
        // reward entry or while PathView is painting; only a reward unlock adds
        // change_template_type.
        if (templateChanged || purchasedInApp || enterWithReward || (pathView != null && pathView.isPainting())) {
            intent.putExtra("intent_change_template", true);
            if (templateChanged) {
                intent.putExtra("change_template_type", true);
            }
        }
        startActivity(intent);
        // The static interstitial call runs for every exit, whether from back or from the share
        // panel.
        NordeTixApplication.showInterstitial();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_back:
                exitToHome(true);
                break;
            case R.id.id_go_premium:
                showPremiumDialog();
                break;
            case R.id.id_light_layout:
                // A hint is spent only when one is left: the count drops, the icon switches to the
                // bulb when it reaches 0, and PathView zooms to the selected color.
                if (editHintCount > 0) {
                    //更新剩余提示次数
                    --editHintCount;
                    lightNumTv.setText(editHintCount + "");
                    //如果提示次数刚好减为0，隐藏数字，显示提示灯图标
                    if (editHintCount == 0) {
                        toggleHintIcon(false);
                        showAddHint(true);
                    }
                    //放大显示效果
                    if (pathView != null) {
                        pathView.zoomToSelected();
                    }
                } else //如果没有可用提示了，弹出看广告提示对话框
                {
                    // With no hints left, the rewarded-video dialog is offered instead.
                    showWatchDialog();
                }
                // The count is copied to userInfo on every tap; it is persisted later by
                // exitToHome.
                if (userInfo != null) {
                    userInfo.setEditHintCount(editHintCount);
                }
                break;
            case R.id.id_watch_light_layout:   //在对话框中，点击watch&get按钮
                // watchingForLight set to true routes the reward to the hint branch of
                // onRewardEarned.
                NordeTixApplication.showRewardedVideo();
                watchingForLight = true;
                //提示视频未就绪
                showVideoNotReady();
                // Hints come only with the reward, in onRewardEarned.
                break;
            case R.id.id_watch_pop_dismiss: //在对话框中，点击对话框右上的关闭图标
                // When the popup is open, the loading state is reset before it is dismissed, so
                // the next showing starts with the button visible.
                if (watchPopup != null && watchPopup.isShowing()) {
                    if (watchLoadingBar != null && watchLoadingBar.getVisibility() == View.VISIBLE) {
                        watchButtonTv.setVisibility(View.VISIBLE);
                        watchLoadingBar.setVisibility(View.GONE);
                    }
                    watchPopup.dismiss();
                    break;
                }
                //弹窗未显示时继续执行下面的退出
            case R.id.share_cancel_rl:
                exitToHome(false);
                break;
            // Next and cancel both leave the screen without the back-interstitial flag.
            case R.id.share_next_tv:
                exitToHome(false);
                break;
            default:
                break;
        }
    }

    /**
     * The watch popup closes and the not-ready label is shown for 2 s, hidden by
     * MSG_HIDE_VIDEO_NOT_READY.
     */
    private void showVideoNotReady() {
        if (watchPopup != null && watchPopup.isShowing()) {
            watchPopup.dismiss();
        }
        videoNotReadyTv.setVisibility(View.VISIBLE);
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_VIDEO_NOT_READY, 2000);
    }

    /**
     * Returns the first unused image whose sale type suits the user, searching from the current
     * image onward through the types in template order; it returns null without dataManager or
     * currentImg.
     */
    private ImgInfo findPurchasableImg(int type) {
        ImgInfo imgInfo = null;
        if (dataManager == null || currentImg == null) {
            return null;
        }
        //获得目前看的type id
        String imgTypeId = currentImg.typeId;
        //当前图片的id
        long imgTypeIdx = currentImg.id;
        //读取本地template文件，获取所有类型
        List<SvgImg> svgImgs = new Gson().fromJson(String.valueOf(AppUtils.readLocalTemplate(this)),
                new SvgImgTypeToken(this).getType());
        // The ordered type list always starts with type_0, followed by the template's types in
        // file order; template types [a, b] give [type_0, a, b].
        ArrayList<String> svgTypes = new ArrayList<>();
        // 第一个位置是type_0
        svgTypes.add(0, "type_0");
        // Gson needs the SvgImgTypeToken subclass to know at runtime that the JSON is a List of
        // SvgImg.
        for (int i = 0; i < svgImgs.size(); i++) {
            svgTypes.add(i + 1, svgImgs.get(i).typeId);
        }
        // Only the current image's type starts a search, and within that type only images after
        // the current id are considered.
        for (int i = 0; i < svgTypes.size(); i++) {
            //只在该图片所属的type中寻找下一张
            if (imgTypeId.equals(svgTypes.get(i))) {
                //获取当前type中的ImgInfo
                List<ImgInfo> imgInfos = dataManager.getImgInfoByTypeAfterId(imgTypeId, imgTypeIdx);
                // When nothing in that type matches, the search moves to the next type; past the
                // last type it falls back to scanning every type from the start.
                if (imgInfos != null && imgInfos.size() != 0) {
                    for (ImgInfo imgItem : imgInfos) {
                        // Type 200 users always need premium images not yet used; other users need
                        // the sale type that getSaleType gives for the type argument.
                        if (userInfo != null && userInfo.getUserType() == 200)   //用户类型为200时，要求saleType为premium且未使用过
                        {
                            if (imgItem.saleType == NordeTixApplication.saleTypePremium && imgItem.isSubscriptionUsed == 0) {
                                imgInfo = imgItem;
                                break;
                            }
                        } else  //其他用户，根据用户类型决定saleType
                        {
                            if (imgItem.saleType == getSaleType(type) && imgItem.isSubscriptionUsed == 0) {
                                imgInfo = imgItem;
                                break;
                            }
                        }
                    }
                    if (imgInfo != null) {
                        return imgInfo;
                    }
                    //当前type下没有，查找下一个type
                    int nextSvgTypeIdx = i + 1;
                    // Example: for an image in the last type b with no match after it, the
                    // fallback scans type_0, a and b again from their first image.
                    if (nextSvgTypeIdx > svgTypes.size() - 1) {
                        return searchImgFallback(svgTypes, type);
                    } else {
                        imgInfo = searchImgInType(svgTypes.get(nextSvgTypeIdx), svgTypes, nextSvgTypeIdx, type);
                    }
                } else {
                    //当前type下没有，查找下一个type
                    int nextSvgTypeIdx = i + 1;
                    if (nextSvgTypeIdx > svgTypes.size() - 1) {
                        return searchImgFallback(svgTypes, type);
                    } else {
                        imgInfo = searchImgInType(svgTypes.get(nextSvgTypeIdx), svgTypes, nextSvgTypeIdx, type);
                    }
                }
            }
        }
        return imgInfo;
    }

    /**
     * Unlike the first step, this scans the whole type, not only the images after an id; recursion
     * goes one type further per call, so its depth is at most the number of types left.
     */
    private ImgInfo searchImgInType(String typeId, ArrayList<String> svgTypes, int idx, int type) {
        ImgInfo imgInfo = null;
        List<ImgInfo> imgInfos = dataManager.getImgInfoByType(typeId);
        for (ImgInfo item : imgInfos) {
            //判断是否是下一张
            if (userInfo != null && userInfo.getUserType() == 200)   //用户类型为200时，要求saleType为premium且未使用过
            {
                if (item.saleType == NordeTixApplication.saleTypePremium && item.isSubscriptionUsed == 0) {
                    imgInfo = item;
                    break;
                }
            } else  //其他用户，根据用户类型决定saleType
            {
                if (item.saleType == getSaleType(type) && item.isSubscriptionUsed == 0) {
                    imgInfo = item;
                    break;
                }
            }
        }
        if (imgInfo != null) {
            return imgInfo;
        }
        // Past the last type it hands off to the full scan, so the chain always ends in
        // searchImgFallback or a match.
        int nextSvgTypeIdx = idx + 1;
        if (nextSvgTypeIdx > svgTypes.size() - 1) {
            imgInfo = searchImgFallback(svgTypes, type);
        } else {
            imgInfo = searchImgInType(svgTypes.get(nextSvgTypeIdx), svgTypes, nextSvgTypeIdx, type);
        }
        return imgInfo;
    }

    /**
     * Returns the first matching image found in type order, or null when no type has one.
     */
    private ImgInfo searchImgFallback(ArrayList<String> svgTypes, int type) {
        ImgInfo imgInfo = null;
        for (int i = 0; i < svgTypes.size(); i++) {
            List<ImgInfo> imgInfos = dataManager.getImgInfoByType(svgTypes.get(i));
            for (ImgInfo item : imgInfos) {
                if (userInfo != null && userInfo.getUserType() == 200)   //用户类型为200时，要求saleType为premium且未使用过
                {
                    if (item.saleType == NordeTixApplication.saleTypePremium && item.isSubscriptionUsed == 0) {
                        imgInfo = item;
                        return imgInfo;
                    }
                } else  //其他用户，根据用户类型决定saleType
                {
                    if (item.saleType == getSaleType(type) && item.isSubscriptionUsed == 0) {
                        imgInfo = item;
                        return imgInfo;
                    }
                }
            }
        }
        return imgInfo;
    }

    /**
     * Types 300 to 600 map to the premium sale type; 100, 200, 700 and any other value map to the
     * free one.
     */
    private int getSaleType(int type) {
        switch (type) {
            case 100:
                return NordeTixApplication.saleTypeFree;
            case 200:
                return NordeTixApplication.saleTypeFree;
            case 300:
                return NordeTixApplication.saleTypePremium;
            case 400:
                return NordeTixApplication.saleTypePremium;
            case 500:
                return NordeTixApplication.saleTypePremium;
            case 600:
                return NordeTixApplication.saleTypePremium;
            case 700:
                return NordeTixApplication.saleTypeFree;
        }
        return NordeTixApplication.saleTypeFree;
    }

    /**
     * 点击go premium时显示弹出窗口
     */
    public void showPremiumDialog() {
        // The popup is built once, shown over the decor view, and its closing is handled by
        // PremiumDismissListener.
        if (premiumDialog == null) {
            premiumDialog = new ExitPopupWindow(this, new PremiumDismissListener(this));
        }
        premiumDialog.show(getWindow().getDecorView());
    }

    public void setInterstitialPending(boolean pending) {
        interstitialPending = pending;
    }

    /**
     * Called with an unlocked next image: if its file is on disk the pending flag is cleared,
     * otherwise the screen closes.
     */
    public void checkImgCached() {
        if (pendingImg != null && new File(getFilesDir().getAbsolutePath() + "/" + pendingImg.name).exists()) {
            interstitialPending = false;
        } else {
            exitToHome(false);
        }
    }


    private void showWatchDialog() {
        if (watchPopup == null) {
            View container = null;
            // Tablets get their own layout; the view ids looked up below are expected in both
            // layouts.
            if (AppUtils.isTablet(this)) {
                container = LayoutInflater.from(this).inflate(R.layout.dialog_light_watch_pad, null);
            } else {
                container = LayoutInflater.from(this).inflate(R.layout.dialog_light_watch, null);
            }
            watchPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable is set, which PopupWindow relies on for handling outside
            // touches and back presses on older platform versions.
            watchPopup.setBackgroundDrawable(new BitmapDrawable());
            watchPopup.setClippingEnabled(false);
            watchPopup.setAnimationStyle(R.style.anim_popupWindow);
            watchLightImg = container.findViewById(R.id.id_img_light);
            watchLightLayout = container.findViewById(R.id.id_watch_light_layout);
            watchDismissIcon = container.findViewById(R.id.id_watch_pop_dismiss);
            watchButtonTv = container.findViewById(R.id.id_watch_bt);
            watchLoadingBar = container.findViewById(R.id.id_watch_loading_pb);
            // Both clicks are routed to onClick, as id_watch_light_layout and
            // id_watch_pop_dismiss.
            watchLightLayout.setOnClickListener(PathActivity.this);
            watchDismissIcon.setOnClickListener(PathActivity.this);

            // The bulb animation starts only when the popup is built; the reused popup keeps the
            // running drawable.
            watchLightImg.setImageResource(R.drawable.light_anim_dialog);
            ((AnimationDrawable) watchLightImg.getDrawable()).start();
        }
        // Shown full screen, centered over the decor view.
        watchPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * 保存图片，并交给MediaSaver处理
     */
    private void saveBitmapForShare() {
        if (pathView != null) {
            // The rendered bitmap is recycled right after ShareUtils writes it, so the save must
            // finish inside saveBitmap.
            Bitmap bitmap = pathView.renderToBitmap(true);
            ShareUtils.saveBitmap(bitmap, currentName);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The path is rebuilt here rather than returned by saveBitmap, so it has to match
            // where ShareUtils writes the jpg named after currentName.
            String picPath = Environment.getExternalStorageDirectory() + "/Paint By Number/";
            File picFile = new File(picPath, currentName + ".jpg");
            savedPaths.add(picFile.getAbsolutePath());
            savedMimeTypes.add("image/jpeg");
        }
        // MediaSaver is created once and connected on each call so that it can process the paths
        // collected so far.
        if (mediaSaver == null) {
            mediaSaver = new MediaSaver(getApplicationContext(), savedPaths, savedMimeTypes);
        }
        mediaSaver.connect();
    }

    private void restartColoring(long duration) {
        // Clears the finish flags so that the next image can complete and show its interstitial
        // again.
        finishing = false;
        allColorsDone = false;
        // The layout listener is added again so that calcSvgScale reruns for the new SVG's size.
        editTotalLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The share transition is reversed: controls fade in, the share panel slides down and the
        // palette slides back up.
        fadeInView(backIcon, duration);
        fadeInView(lightHorizontalLayout, duration);
        fadeOutView(shareCancelLayout, duration);
        slideOutView(shareTotalLayout, duration);
        slideInView(colorListView, duration);
        if (pathView != null) {
            pathView.setIsFinish(false);
            // Undoes any scaling PathView received while the share panel was shown.
            pathView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration).start();
        }
        loadSvgAsync(currentName);
        svgLoadTask = new SvgLoadTask(this);
        svgLoadTask.execute(new String[]{currentName});
    }

    /**
     * While the permission snackbar is showing, repeated save taps are ignored. Below API level 23
     * the permission was granted at install, so the save goes ahead.
     */
    private void onSaveRequested() {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            return;
        }
        // Requests both storage permissions with code 100; onRequestPermissionsResult continues
        // the save from the WRITE result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                    .permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            // Once the picture has been saved, a repeat tap skips the recording and only reruns
            // onSaveSuccess.
            if (pictureSaved) {
                onSaveSuccess();
            } else {
                startSaving();
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the WRITE_EXTERNAL_STORAGE entry of request 100 decides what happens; other codes
        // and entries are ignored.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (pictureSaved) {
                            onSaveSuccess();
                        } else {
                            startSaving();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A false rationale after a denial means the system will not ask again, so
                        // a snackbar with a settings action is shown; when it is true nothing is
                        // shown and the next tap asks again.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (permissionSnackbar == null) {
                                // The snackbar is anchored to the root layout and built once.
                                permissionSnackbar = Snackbar.make(editTotalLayout, R
                                        .string.save_permission, Snackbar
                                        .LENGTH_LONG);
                                permissionSnackbar.setAction(R.string.share_setting, new View
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openAppSettings(view);
                                    }
                                });
                            }
                            permissionSnackbar.show();
                        }
                    }
                }
            }
        }
    }

    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK starts the system app-details screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs on the main thread, through MSG_VIDEO_RECORD_COMPLETE after a recording or directly on
     * repeat saves.
     */
    private void onSaveSuccess() {
        if (saveMsgTv != null) {
            saveMsgTv.setText(R.string.picture_saved);
            saveMsgTv.setVisibility(View.VISIBLE);
        }
        if (savePb != null) {
            savePb.setVisibility(View.GONE);
        }
        if (shareHelper == null) {
            shareHelper = new ShareHelper();
        }
        // Setting this before saving the image means later taps skip recording.
        pictureSaved = true;
        saveBitmapForShare();
        if (mediaSaver == null) {
            // Created here only if saveBitmapForShare has not already created it.
            mediaSaver = new MediaSaver(this, savedPaths, savedMimeTypes);
            mediaSaver.connect();
        }
    }

    private void startSaving() {
        // The progress bar stays up until onSaveSuccess hides it.
        if (savePb != null) {
            savePb.setVisibility(View.VISIBLE);
        }
        // 创建文件夹等操作
        AppFolder.createAppFolder(this);
        // 调用保存视频操作
        if (pathView != null) {
            // The recording ends in onVideoSaved, which adds the mp4 path and posts the completion
            // message.
            pathView.startVideoRecording();
        }
        // onSaveSuccess shows the saved message once the video is written.
    }

    /**
     * 视频保存完成后调用，记录视频路径并保存图片
     */
    public void onVideoSaved() {
        try {
            // The mp4 path is rebuilt from currentName and has to match where PathView writes the
            // recording.
            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Paint By Number/";
            File videoFile = new File(videoPath, currentName + ".mp4");
            savedPaths.add(videoFile.getAbsolutePath());
            savedMimeTypes.add("video/mp4");
        } catch (Exception e) {
            // A failure is only logged; the completion message below is still posted, so the save
            // flow always finishes.
            Tracker.trackEvent("pbn==", e.getMessage());
        }
        messageHandler.sendEmptyMessage(MSG_VIDEO_RECORD_COMPLETE);
    }


    public void onRewardAdLoaded(String id) {
        Tracker.trackEvent("PBN==", "onRewardAdLoaded==");
        if (isWatchDialogShowing()) {
        }
    }

    private boolean isWatchDialogShowing() {
        // Picks the popup by watchingForLight; it counts as showing only while that popup's
        // loading bar is visible.
        if (watchingForLight) {
            return watchPopup != null && watchPopup.isShowing() &&
                    watchLoadingBar != null && watchLoadingBar.getVisibility() == View.VISIBLE;
        }
        return dialogPopup != null && dialogPopup.isShowing() &&
                videoLoadingBar != null && videoLoadingBar.getVisibility() == View.VISIBLE;
    }

    public void onRewardAdClosed(String id, String result, String reason) {
        dismissWatchDialog();
    }

    public void onRewardEarned(String id) {
        Tracker.trackEvent("PBN==", "onReward==" + watchingForLight);
        // A reward goes either to hints or to unlocking pendingImg, depending on what the last
        // watch button set.
        if (watchingForLight) {
            // Resets the loading state before closing, so the next showing starts with the button
            // visible.
            if (watchPopup != null && watchPopup.isShowing()) {
                if (watchLoadingBar != null && watchLoadingBar.getVisibility() == View.VISIBLE) {
                    watchButtonTv.setVisibility(View.VISIBLE);
                    watchLoadingBar.setVisibility(View.GONE);
                }
                watchPopup.dismiss();
            }
            // 订阅用户加10次，否则加3次
            if (userInfo != null) {
                // Subscribers gain 10 hints and others 3; for example, 0 hints become 3. Nothing
                // is added without user data.
                if (userInfo.isUserSubscription()) {
                    editHintCount = editHintCount + 10;
                } else {
                    editHintCount = editHintCount + 3;
                }
                userInfo.setEditHintCount(editHintCount);
                lightNumTv.setText(editHintCount + "");
                toggleHintIcon(true);
                showAddHint(false);
                // Restarts the 30 s countdown and stops the bulb animation, which now shows the
                // new count.
                resetHint();
            }
        } else {
            dismissWatchDialog();
            // currentName is set before restartColoring because the reload reads it; the image is
            // then marked used and stored, so findPurchasableImg will skip it.
            if (pendingImg != null) {
                templateChanged = true;
                checkPremiumStatus();
                currentImg = pendingImg;
                pendingImg = null;
                currentName = currentImg.name;
                pathView.clearState();
                restartColoring(0);
                currentImg.isSubscriptionUsed = 1;
                dataManager.updateImgInfo(currentImg);
            }
        }
    }

    public void onRewardAdFailed(String id) {
        dismissWatchDialog();
    }

    public void sendShareReady() {
        messageHandler.sendEmptyMessage(MSG_SHARE);
    }

    /**
     * 启动动画
     */
    private void startShareAnim() {
        // Saves the work once, and only while PathView reports that it is painting.
        if (pathView == null || shareAnimDone) {
            return;
        }
        if (pathView.isPainting()) {
            shareAnimDone = true;
            pathView.saveWork();
        }

    }


    private void updateColorCountText(int selectId) {
        if (colorCounts == null || colorCounts.get(selectId) == null) {
            return;
        }
        //更新剩余step数目
        countTv.setText(String.valueOf(colorCounts.get(selectId)));
    }

    private void slideInView(View view, long duration) {
        if (view != null) {
            // Starts one own height below its place (Y delta 1 relative to self) and moves to 0;
            // visibility is set at once because the animation only shifts drawing.
            TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation
                    .RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            move.setDuration(duration);
            view.startAnimation(move);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void slideOutView(View view, long duration) {
        if (view != null) {
            // Moves from 0 to one own height below its place.
            TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation
                    .RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            move.setDuration(duration);
            view.startAnimation(move);
            view.setVisibility(View.GONE);
        }
    }

    private void fadeInView(View view, long duration) {
        if (view != null) {
            // A GONE view is made visible first, since an alpha animation alone does not show it;
            // the fade always starts from 0.
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            fadeAnim.setDuration(duration);
            fadeAnim.start();
        }
    }

    private void fadeOutView(View view, long duration) {
        if (view != null) {
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            // GONE is set only when the fade ends, so the fade stays visible and the view then
            // drops out of layout.
            fadeAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            fadeAnim.setDuration(duration);
            fadeAnim.start();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            // Back always leaves the screen with the back-interstitial flag and consumes the key.
            case KeyEvent.KEYCODE_BACK:
                exitToHome(true);
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    private void initBilling() {
        // The connection callback posts message 2, which sets payInitialized on the main looper.
        new BillingClient(this).startConnection(new Runnable() {
            @Override
            public void run() {
                payHandler.sendEmptyMessage(2);
            }
        });
    }

    private void initPayHandler() {
        payHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages are only logged except 2, which marks billing ready, and 4, which
                // applies a purchase.
                switch (msg.what) {
                    case 1:
                        Tracker.trackEvent("PBN==googlepay", "初始化正在进行");
                        break;
                    case 2:
                        payInitialized = true;
                        Tracker.trackEvent("PBN==googlepay", "初始化成功");
                        break;
                    case 3:
                        Tracker.trackEvent("PBN==googlepay", "初始化失败");
                        break;
                    case 4:   //支付成功后会进入这里
                        Tracker.trackEvent("PBN==googlepay", "支付成功");
                        // A purchase closes both dialogs, switches PathView and the user to
                        // subscription with 10 hints and stores this; the user update happens only
                        // when PathView exists.
                        purchasedInApp = true;
                        dismissWatchDialog();
                        if (premiumDialog != null) {
                            premiumDialog.dismiss();
                        }
                        if (pathView != null) {
                            pathView.setUserSubscription(true);
                            if (userInfo != null) {
                                userInfo.setUserSubscription(true);
                                userInfo.setEditHintCount(10);
                                //对数据库进行更新
                                dataManager.savePainInfo(userInfo);
                                lightNumTv.setText(10 + "");
                                // 显示剩余次数
                                toggleHintIcon(true);
                                showAddHint(false);
                            }
                        }
                        // Unless an interstitial is pending, the next image is loaded at once,
                        // with currentName set before restartColoring reads it.
                        if (!interstitialPending && pendingImg != null) {
                            currentImg = pendingImg;
                            pendingImg = null;
                            currentName = currentImg.name;
                            restartColoring(0);
                        }
                        break;
                    case 5:
                        Tracker.trackEvent("PBN==googlepay", "支付失败");
                        break;
                    case 6:
                        Tracker.trackEvent("PBN==googlepay", "支付确认中");
                        break;
                    case 7:
                        Tracker.trackEvent("PBN==googlepay", "支付取消");
                        break;
                    case 8:
                        Tracker.trackEvent("PBN==googlepay", "支付出错");
                        break;
                    case 9:
                        Tracker.trackEvent("PBN==googlepay", "退款");
                        break;
                    case 11:
                        Tracker.trackEvent("PBN==googlepay", "已购买此项");
                        break;
                    case 12:
                        Tracker.trackEvent("PBN==googlepay", "购买成功");
                        break;
                    case 13:
                        Tracker.trackEvent("PBN==googlepay", "消费成功");
                        break;
                    case 14:
                        Tracker.trackEvent("PBN==googlepay", "消费失败");
                        break;
                    case 15:
                        Tracker.trackEvent("PBN==googlepay", "检查购买项失败");
                        break;
                    case 16:
                        Tracker.trackEvent("PBN==googlepay", "支付信息解析失败");
                        break;
                    case 17:
                        Tracker.trackEvent("PBN==googlepay", "查询购买项失败");
                        break;
                    case 18:
                        Tracker.trackEvent("PBN==googlepay", "查询购买项目成功");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void calcSvgScale() {
        // 计算出backicon 和lighticon中较大的height，和颜色列表以及上下边距的大小，得到剩余空间
        int topViewHeight = backIcon.getHeight() > lightHorizontalLayout.getHeight() ? backIcon.getHeight() : lightHorizontalLayout.getHeight();
        // Available height is the screen minus the palette (less 10 dp), the taller of the back
        // icon and hint bar, and margins of 50, 8 and 16 dp; the width loses 20 dp of padding.
        int colorListHeight = colorListView.getHeight() - AppUtils.dpToPx(this, 10);
        if (pathView != null) {
            // 当前屏幕的高度减去最上面和最下面的高度就是可利用的空间
            int realScreenHeight = AppUtils.getScreenHeight(this) - colorListHeight - AppUtils.dpToPx(this, 50) - topViewHeight
                    - AppUtils.dpToPx(this, 8) - AppUtils.dpToPx(this, 16);
            // 当前屏幕的宽度减去左右的padding就是可以利用的空间
            int realScreenWidth = AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 20);
            // Example at 3 px per dp: a 1080x1920 screen, 200 px palette and a 150 px top bar give
            // 1378 x 1020 px available; for a 500x500 SVG, 1020/500 = 2.04 is below 1378/500 =
            // 2.756, so the scale is 2.04.
            float scale;
            // The side with the smaller ratio of available length to svg length limits the fit.
            if (realScreenWidth / svgWidth < realScreenHeight / svgHeight) {
                scale = realScreenWidth / svgWidth;
            } else {
                scale = realScreenHeight / svgHeight;
            }
            // With the same numbers: translateX = 30 px, and translateY = (1378 - 1020)/2 + 120
            // (back icon) + 48 = 347 px. The offset adds the back icon's height, not the taller
            // top view.
            float translateX = AppUtils.dpToPx(this, 10);
            // 在可用空间中垂直居中，再加上顶部的高度
            float translateY = (realScreenHeight - svgHeight * scale) / 2.0f + backIcon.getHeight() + AppUtils.dpToPx(this, 16);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(translateX, translateY);
            pathView.fitContent(scale, translateX, translateY, svgWidth * scale);
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        this.rippleView = rippleView;
        onSaveRequested();
    }

    /**
     * Subclassing TypeToken with a concrete List of SvgImg lets Gson read the element type at
     * runtime.
     */
    class SvgImgTypeToken extends TypeToken<List<SvgImg>> {
        final PathActivity activity;

        SvgImgTypeToken(PathActivity pathActivity) {
            activity = pathActivity;
        }
    }

    /**
     * The popup listener for the premium dialog; only onClose changes state.
     */
    class PremiumDismissListener implements ExitPopupWindow.ExitPopupListener {
        final PathActivity activity;

        @Override
        public void onPopupReady(PopupWindow popupWindow) {
        }

        @Override
        public void onAction() {
        }

        PremiumDismissListener(PathActivity pathActivity) {
            activity = pathActivity;
        }

        @Override
        public void onClose(PopupWindow popupwindow) {
            // Closing the dialog moves user type 300 to 200 and stores it; other types are left
            // unchanged.
            popupwindow.dismiss();
            if (activity.userInfo != null && activity.userInfo.getUserType() == 300) {
                activity.userInfo.setUserType(200);
                if (activity.dataManager != null) {
                    activity.dataManager.savePainInfo(activity.userInfo);
                }
            }
        }
    }

    /**
     * Runs when a finished color leaves the palette and chooses the next color to select.
     */
    class ColorRemovedListener implements SizeCallback {
        final PathActivity activity;

        ColorRemovedListener(PathActivity pathActivity) {
            activity = pathActivity;
        }

        @Override
        public void onColorRemoved(int toRemoveIndex, int colorId) {
            // The item is removed before findNextColor so that an empty list is detected as the
            // finished picture.
            activity.colorItems.remove(toRemoveIndex);
            int nextId = activity.findNextColor(colorId);
            // -1 and -2 mean no color to select, so selection and count are left as they are.
            if (nextId != -1 && nextId != -2) {
                activity.refreshSelectedColor(nextId);
                //选中的颜色改变了，所以颜色剩余数也要改变
                activity.updateColorCountText(nextId);
            }
            // The removal is notified first, then position 0 is refreshed with the new list size
            // as payload.
            activity.colorListAdapter.notifyItemRemoved(toRemoveIndex);
            activity.colorListAdapter.notifyItemChanged(0, activity.colorItems.size());
        }
    }


    /**
     * A raw AsyncTask: onPreExecute and onPostExecute run on the main thread and doInBackground on
     * svgExecutor or the default executor.
     */
    class SvgLoadTask extends AsyncTask {
        final PathActivity activity;

        SvgLoadTask(PathActivity pathActivity) {
            activity = pathActivity;
        }

        protected SvgEntity loadSvgEntity(String... imgNames) {
            return readSvgFile(imgNames);
        }

        protected void showSvgResult(SvgEntity entity) {
            super.onPostExecute(entity);
            applySvgEntity(entity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity.svgParseBar != null) {
                activity.svgParseBar.setVisibility(View.VISIBLE);
            }
            // The back icon and hint bar are hidden while parsing and shown again in
            // applySvgEntity.
            activity.setBackAndLightVisible(false);
        }

        @Override
        protected Object doInBackground(Object... object) {
            // The varargs array is the single image name given to execute.
            return loadSvgEntity((String[]) object);
        }

        @Override
        protected void onPostExecute(Object object) {
            showSvgResult((SvgEntity) object);
        }

        /**
         * 先从应用私有目录读取svg，失败后再从assets读取
         */
        protected SvgEntity readSvgFile(String... imgNames) {
            ImgInfo imgInfo = activity.currentImg;
            StringBuilder filename = new StringBuilder();
            SvgEntity svgEntity = new SvgEntity();
            if (imgInfo != null) {
                filename.append(imgNames[0]);
                filename.append(".svg");
            }
            try {
                svgEntity = new SvgEntity();
                // The private files directory is tried first as name + ".svg"; any exception there
                // falls back to the same name in assets.
                FileInputStream stream = activity.openFileInput(filename.toString());
                SvgBitmapLoader.parseSvg(svgEntity, stream, true);
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                try {
                    InputStream stream = activity.getAssets().open(imgNames[0] + ".svg");
                    svgEntity = new SvgEntity();
                    SvgBitmapLoader.parseSvg(svgEntity, stream, true);
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException err) {
                    // Returns null when the assets copy cannot be read either, which
                    // applySvgEntity reports with a toast.
                    svgEntity = null;
                }
            }
            return svgEntity;
        }

        protected void applySvgEntity(SvgEntity svgEntity) {
            super.onPostExecute(svgEntity);
            // A result that arrives after the activity is destroyed is dropped.
            if (activity.isDestroyed()) {
                return;
            }
            if (activity.svgParseBar != null) {
                activity.svgParseBar.setVisibility(View.GONE);
            }
            activity.setBackAndLightVisible(true);
            // The 30 s hint countdown starts on every load, whether or not parsing succeeded.
            activity.hintTimer.start();
            if (svgEntity != null && svgEntity.getRegions() != null) {
                activity.svgWidth = svgEntity.getWidth();
                activity.svgHeight = svgEntity.getHeight();
                activity.pathView.setSvgEntity(svgEntity);
                activity.pathView.setImgInfo(activity.currentImg);
                activity.pathView.setVideoFileName(activity.currentName);
                // The count map comes from the entity and is lowered below for regions already
                // painted.
                activity.colorCounts = svgEntity.getColorMap();
                ArrayList<SvgEntity.ColorItem> replaceList = new ArrayList<>();
                for (int i = 0; i < svgEntity.getRegions().size(); i++) {
                    // Each painted path lowers its colour's count by one before the list is
                    // built, so an entry that reaches 0 marks a colour with nothing left to fill.
                    // For example a count of 5 with 5 painted paths of that colour gives 0 and
                    // the colour is left out of the list.
                    if (svgEntity.getRegions().get(i).isPainted()) {
                        int colorId = svgEntity.getRegions().get(i).getColorIndex();
                        if (activity.colorCounts.containsKey(colorId)) {
                            int count = activity.colorCounts.get(colorId);
                            activity.colorCounts.put(colorId, count - 1);
                        }
                    }
                }
                // Colour ids are assumed to run 1..n with id i+1 stored at position i of
                // getPairs(); if the ids are not contiguous from 1 the item added here will
                // not match its count.
                for (int i = 0; i < activity.colorCounts.size(); i++) {
                    // For example, with counts {1: 0, 2: 4} after the painted regions, only the
                    // pair at position 1, color 2, is added.
                    int index = i + 1;
                    if (activity.colorCounts.containsKey(index) && activity.colorCounts.get(index) > 0) {
                        replaceList.add(svgEntity.getPairs().get(i));
                    }
                }
                // The shared list is changed in place so that the adapter, which holds the same
                // list, sees the new colors.
                activity.colorItems.clear();
                activity.colorItems.addAll(replaceList);
                // The first remaining color is selected and its count is shown.
                if (replaceList.size() > 0) {
                    int id = replaceList.get(0).getSecond();
                    activity.colorListAdapter.setSelectedColorId(id);
                    activity.colorListAdapter.notifyDataSetChanged();
                    if (svgEntity.getColorMap() != null) {
                        // The map is fetched again from the entity after the loop above, so the
                        // count shown here comes from whatever getColorMap() returns at this
                        // point.
                        activity.colorCounts = svgEntity.getColorMap();
                        activity.pathView.setSelectedColorIndex(id);
                        activity.updateColorCountText(id);
                    }
                } else {
                    // Nothing left to paint: the controls stay hidden and completion starts
                    // immediately, without delay or interstitial.
                    activity.setBackAndLightVisible(false);
                    activity.allColorsDone = true;
                    activity.finishColoring(0);
                }
                // Unlocks painting for the new image; onColoringComplete locked it at the last
                // finish.
                activity.pathView.setLockCanvas(false);
            } else {
                // On a parse failure only a toast is shown; no colors or image are loaded.
                Toast.makeText(activity, R.string.pares_svg_err, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Runs on a plain thread from ensureSvgReady, decoding the next image's asset SVG into a
     * bitmap and saving it.
     */
    class SvgAssetLoader implements Runnable {
        Bitmap bitmap;
        final PathActivity activity;
        ImgInfo imgInfo;
        String imgName;

        public SvgAssetLoader(PathActivity pathActivity, ImgInfo imginfo) {
            activity = pathActivity;
            imgInfo = imginfo;
            // The fields are set at construction; run reads imgInfo.name for both the asset and
            // the saved file.
            imgName = imginfo.getName();
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                in = activity.getAssets().open(imgInfo.name + ".svg");
                // SvgBitmapLoader renders the stream straight into a bitmap rather than parsing it
                // into an SvgEntity.
                bitmap = SvgBitmapLoader.decodeSvgBitmap(in);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Tracker.trackEvent("PBN==", e.getMessage());
                    }
                }
            } catch (Exception e) {
                Tracker.trackEvent("PBN==", e.getMessage());
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e1) {
                    Tracker.trackEvent("PBN==", e1.getMessage());
                }
                if (bitmap != null) {
                    BitmapSaver.saveBitmap(activity, imgInfo.name, bitmap);
                }
            } catch (Throwable t) {
                // 其他错误忽略
            }
            // Only a decoded bitmap is saved, under the bare image name that ensureSvgReady checks.
            if (bitmap != null) {
                BitmapSaver.saveBitmap(activity, imgInfo.name, bitmap);
            }
        }
    }


}
