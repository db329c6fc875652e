/*
 * Sets up process-wide state at launch. It initializes two ad SDKs, loads or creates the single
 * stored info record, preloads interstitial and rewarded ads, and starts a background fetch of an
 * app list. Other code reaches the ads through the static show methods and reaches this object
 * through getInstance, so those statics are null until onCreate has run. Closing an interstitial
 * or rewarded video starts the next load, and a reward writes the hint count back through the
 * database manager.
 */
package com.nordetix.coloring.colorbynumber;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.nordetix.coloring.colorbynumber.activities.Service;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.App;
import com.nordetix.coloring.colorbynumber.model.AppResponse;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NordeTixApplication extends Application implements RewardedVideoAdListener {
    /**
     * Only 100, 200 and 300 survive validateUserType; any other value is reset to 300 at startup.
     */
    public static int defaultUserType = 300;
    /**
     * Written into the record as its net-sourced not-watch count only when the record is first
     * created.
     */
    public static int notWatchCount = 5;
    /**
     * Kept in memory only and read and written through its accessors; it is not persisted.
     */
    private long lastAdTime;

    public static int userTypeBasic = 0;
    public static int userTypePremium = 2;
    public static int userTypePro = 1;
    // Sale types of ImgInfo.saleType, under each caller's name: free 0, reward 1, premium 2.
    public static final int saleTypeFree = 0;
    public static final int freeSaleType = 0;
    public static final int rewardSaleType = 1;
    public static final int promoSaleType = 1;
    public static final int saleTypePremium = 2;
    public static final int premiumSaleType = 2;
    public static final int SUBSCRIPTION_SALE_TYPE = 2;
    public  static  boolean adShown = false;
    private PainByNumberInfoBean infoBean;
    private DatabaseManager infoStore;
    private static NordeTixApplication mInstance;
    public static InterstitialAd interstitialAd;
    public static AdRequest adRequest;
    private static RewardedVideoAd mRewardedVideoAd;
    private static com.facebook.ads.InterstitialAd fbInters;
    /**
     * Replaced as a whole by fetchAppList's response; it stays empty until a successful response
     * arrives.
     */
    public static List<App> appList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        MobileAds.initialize(this, getString(R.string.appid));
        // getInstance returns null until this assignment runs.
        mInstance = this;

        this.setupAds();
        // Must run before the record logic below, which copies defaultUserType into the record.
        this.validateUserType();
        this.infoStore = new DatabaseManager(this.getApplicationContext());

        // If no record exists, a new one with id 1 is created and saved with the default type on
        // both fields and five edit hints.
        this.infoBean = this.infoStore.getFirstPainInfo();
        if (infoBean == null) {
            this.infoBean = new PainByNumberInfoBean();
            this.infoBean.setId(1L);
            this.infoBean.setUserType(defaultUserType);
            this.infoBean.setUserTypeFromNet(defaultUserType);
            this.infoBean.setEditHintCount(5);
            this.infoBean.setNotWatchCountFromNet(notWatchCount);
            this.infoStore.savePainInfo(this.infoBean);
        } else {
            // Both types reset only when the record still mirrors an older default. For example,
            // stored net type 200, user type 200 and default 300 gives 300 for both; with user
            // type 100 the record keeps 100 and 200. The record is saved in either case.
            if (defaultUserType != this.infoBean.getUserTypeFromNet()) {
                if (this.infoBean.getUserTypeFromNet() == this.infoBean.getUserType()) {
                    this.infoBean.setUserTypeFromNet(defaultUserType);
                    this.infoBean.setUserType(defaultUserType);
                }

            }
            this.infoStore.savePainInfo(this.infoBean);

        }
        this.setupData();

        // This shared request is used only for the first interstitial load; later loads build a
        // new request.
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.inter));
        interstitialAd.loadAd(adRequest);
        // Reloads after each close so the next showInterstitial can find a loaded ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();

            }
        });
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // This application receives every rewarded callback below, so the reload and the reward
        // happen whichever screen showed the video.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedAd();
        fbInters = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        fbInters.loadAd();

        // The request runs asynchronously, so appList changes later, in the callback.
        fetchAppList();
    }

    public static void fetchAppList() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.baseUrl("https://assets.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Service service = retrofit.create(Service.class);
        Call<AppResponse> call = service.getAppResponse();
        call.enqueue(new Callback<AppResponse>() {
            @Override
            public void onResponse(Call<AppResponse> call, Response<AppResponse> response) {
                if (response.isSuccessful()) {
                    // A successful response replaces the whole list with the body's data.
                    appList = response.body().getData();

                }
            }

            @Override
            public void onFailure(Call<AppResponse> call, Throwable t) {
                // On failure appList keeps its previous contents.
                t.printStackTrace();
            }
        });
    }

    /**
     * Prefers the AdMob interstitial and falls back to the Audience Network one; if neither is
     * loaded, nothing is shown.
     */
    public static void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else if (fbInters.isAdLoaded()) {
            fbInters.show();
        }
    }

    /**
     * Uses the same fallback order as showInterstitial: when no rewarded video is loaded, the
     * Audience Network interstitial is shown, and onRewarded is not reached on that path.
     */
    public static void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else if (fbInters.isAdLoaded()) {
            fbInters.show();
        }
    }

    private void loadRewardedAd() {
        mRewardedVideoAd.loadAd(getResources().getString(R.string.reward),
                new AdRequest.Builder().build());
    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Keeps defaultUserType among 100, 200 and 300; for example 150 becomes 300, while 200 is left
     * as it is.
     */
    private void validateUserType() {
        if (defaultUserType != 100) {
            if (defaultUserType != 200) {
                if (defaultUserType != 300) {
                    defaultUserType = 300;
                }
            }
        }
    }

    private void setupAds() {
    }

    private void setupData() {
        this.setupHooks();
    }

    private void setupHooks() {
    }

    public static NordeTixApplication getInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so multidex is installed before any of the setup
        // above.
        MultiDex.install(this);
    }

    public void setLastAdTime(long lastAdTime) {
        this.lastAdTime = lastAdTime;
    }

    public long getLastAdTime() {
        return lastAdTime;
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads the next video after each close so showRewardedVideo has one ready.
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Sets the count to 1 rather than adding to it, then persists the record.
        this.infoBean.setEditHintCount(1);
        this.infoStore.savePainInfo(this.infoBean);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
