/*
 * Home screen with a tab strip over a pager of four LibraryFragment categories. The selected page
 * is stored in the info bean, so it is restored the next time the screen opens. On create it
 * builds the views, registers click handlers and asynchronously fetches a remote app list. If the
 * entry for this package is not marked active, it opens AppRemoveActivity. onNewIntent reacts to
 * extras sent by other screens: it refreshes fragments, picks an ad policy from the user type and
 * may show an interstitial. Back first closes the exit prompt or a fragment popup before
 * finishing. A rate-us popup appears on focus until the user has rated.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.adapter.TitledFragmentAdapter;
import com.nordetix.coloring.colorbynumber.fragment.LibraryFragment;
import com.nordetix.coloring.colorbynumber.fragment.UserWorkFragment;
import com.nordetix.coloring.colorbynumber.layout.ExitPopupWindow;
import com.nordetix.coloring.colorbynumber.model.Data;
import com.nordetix.coloring.colorbynumber.model.DataResponse;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.helper.ConfigManager;
import com.nordetix.coloring.colorbynumber.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {


    private TextView titleText;
    private TextView subtitleText;
    private ImageView logoImage;
    private RelativeLayout bottomLayout;
    /**
     * Checked first by the back key; while it is showing, back only closes it.
     */
    private ExitPopupWindow exitPrompt;
    private LinearLayout adContainer;
    Preferences preferences;
    SharedPreferences sharedPrefs;
    PopupWindow rateUsPopup;
    View popupAnchor;
    /**
     * Filled from the remote response in loadRemoteData; null until that call succeeds.
     */
    List<Data> dataList;

    /**
     * Rebuilt empty in setupContent; the two titles it adds are empty strings.
     */
    private ArrayList<Fragment> fragmentList;
    private ArrayList<String> titles;

    private ViewPager pageView;

    /**
     * The current page's fragment, set in initPagers and on each page change. May be null; every
     * use below checks it first.
     */
    private LibraryFragment currentCategoryFragment;
    private UserWorkFragment artworkFragment;
    private TabLayout tabLayout;
    private TabLayout secondaryTabs;
    private ArrayList<String> categoryNames;
    private TitledFragmentAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private LibraryFragment categoryFragment;
    private Toolbar toolbar;
    private CustomViewPager libraryPager;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate, whose setupContent call shows adContainer.
        setContentView(R.layout.activity_new_main);
        adContainer = findViewById(R.id.adView);

        super.onCreate(savedInstanceState);

        findViewById(R.id.main_bottom_rl).setOnClickListener(this);

        setFullScreen();

        initViews();

        // The boolean "rate" stored here stops the rate popup once it is true.
        sharedPrefs = getSharedPreferences("Sharepreference", Context.MODE_PRIVATE);


        setClickListeners();

        // enqueue returns at once, so onCreate finishes before any response. The callback later
        // runs on the main thread, which Retrofit uses by default on Android.
        loadRemoteData();

    }

    public void loadRemoteData() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.baseUrl("https://app-data.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Service service = retrofit.create(Service.class);

        Call<DataResponse> call = service.getDataApp();

call.enqueue(new Callback<DataResponse>() {
    @Override
    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {

        // Only a successful HTTP status is examined; error codes and network failures leave the
        // screen as it is.
        if (response.isSuccessful()) {

            // For a successful response, the body, its list and each entry's package name and
            // active value are used without null checks.
            dataList = response.body().getData();


            // Every entry is scanned. An entry matching this package whose active value is not
            // exactly "yes" (case-sensitive, so "Yes" also matches) starts AppRemoveActivity with
            // its change value under the key "change".
            for (int i = 0; i < dataList.size(); i++) {

                if (dataList.get(i).getPackageName().equals(getPackageName())) {
                    if (!dataList.get(i).getActive().equals("yes")) {

                        Intent intent = new Intent(MainActivity.this, AppRemoveActivity.class);
                        intent.putExtra("change",dataList.get(i).getChange());

                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Call<DataResponse> call, Throwable t) {
        // A failure is only logged, so the app keeps running as if the entry were active.
        t.printStackTrace();
    }
});


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rateUsPopup != null) {
            rateUsPopup.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // setIntent makes the getIntent calls below see this intent; otherwise they would still
        // read the intent that first created the activity.
        setIntent(intent);

        ConfigManager.getInstance().start();

        // intent_change_template picks one refresh. A subscriber reloads both fragments' data. If
        // change_template_type is set, setupContent runs again. Otherwise only the categories are
        // refreshed. The artwork adapter is refreshed in every case.
        if (getIntent()!=null && getIntent().getBooleanExtra("intent_change_template",false))
        {
            if (this.infoBean!=null && this.infoBean.isUserSubscription())
            {
                refreshFragments();
            }else if (getIntent().getBooleanExtra("change_template_type",false))
            {
                restartSetup();
            }else{
                refreshCategories();
            }


            if (this.artworkFragment!=null)
            {
                this.artworkFragment.refreshAdapter();
            }

        }

        // Subscribers always get applyAdPolicy(false). For others, type 100 passes false and also
        // shows adContainer unless no-ad was purchased. 700 passes false. 200, 300, 500 and any
        // unlisted type pass true. 400 and 600 apply nothing.
        if (null!=infoBean)
        {
            if (infoBean.isUserSubscription())
            {
                applyAdPolicy(false);
            }else {

                int userType = infoBean.getUserType();

                switch (userType) {
                    case 100:

                        if (!infoBean.getIsPurchaseNoAd()) {
                            adContainer.setVisibility(View.VISIBLE);

                        }
                        applyAdPolicy(false);
                        break;
                    case 200:

                        applyAdPolicy(true);
                        break;
                    case 300:

                        applyAdPolicy(true);

                        break;
                    case 400:
                        break;
                    case 500:

                        applyAdPolicy(true);
                        break;
                    case 600:
                        break;
                    case 700:

                        applyAdPolicy(false);
                        break;
                    default:

                        applyAdPolicy(true);


                        break;
                }
            }

        }

        // The interstitial is shown only when the caller asked for it and the user has neither a
        // subscription nor the no-ad purchase.
        if (getIntent()!=null && getIntent().getBooleanExtra("show_back_interstitial_ad",false))
        {
            if (this.infoBean!=null && !this.infoBean.isUserSubscription() && !this.infoBean.getIsPurchaseNoAd())
            {
                AppUtils.showInterstitialAdWithDirection(this, this.infoBean, true);
            }
        }
    }

    /**
     * Reloads stored data in both fragments, not just their views. Either fragment may be absent.
     */
    private void refreshFragments() {

        if (currentCategoryFragment!=null)
        {
            currentCategoryFragment.reloadDatabase();
        }

        if (null!=artworkFragment)
        {
            artworkFragment.reloadDataHelper();
        }
    }


    private void restartSetup() {

        setupContent();

    }


    /**
     * BaseActivity.onCreate calls this before the rest of this class's onCreate, so only
     * setContentView has run on that first call, not initViews. restartSetup calls it again later.
     */
    @Override
    protected void setupContent() {


        ConfigManager.getInstance().start();

        this.fragmentList = new ArrayList<>();
        this.titles = new ArrayList<>();

        this.titles.add("");
        this.titles.add("");

        if (null!=infoBean)
        {
            // Same type switch as in onNewIntent, but entered only by users who have neither
            // subscribed nor bought no-ad.
            if (!infoBean.isUserSubscription() && !infoBean.getIsPurchaseNoAd())
            {

                int userType = infoBean.getUserType();

                switch (userType) {
                    case 100:

                        if (!infoBean.getIsPurchaseNoAd()) {
                            adContainer.setVisibility(View.VISIBLE);

                        }
                        applyAdPolicy(false);
                        break;
                    case 200:

                        applyAdPolicy(true);
                        break;
                    case 300:

                        applyAdPolicy(true);

                        break;
                    case 400:
                        break;
                    case 500:

                        applyAdPolicy(true);
                        break;
                    case 600:
                        break;
                    case 700:

                        applyAdPolicy(false);
                        break;
                    default:

                        applyAdPolicy(true);


                        break;
                }
            }

            // Runs after the switch whenever infoBean is non-null, so false is the last policy
            // applied here.
            applyAdPolicy(false);

        }

        if (getIntent()!=null && getIntent().getBooleanExtra("show_back_interstitial_ad",false))
        {
            if (this.infoBean!=null && !this.infoBean.isUserSubscription() && !this.infoBean.getIsPurchaseNoAd())
            {
                AppUtils.showInterstitialAdWithDirection(this, this.infoBean, true);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                // Back is handled in this order: close the exit prompt, else close a popup in
                // either fragment, else finish. The first two consume the key.
                if (exitPrompt != null && exitPrompt.isShowing())
                {
                    exitPrompt.dismiss();

                    // Closing the exit prompt with back also lowers the user type.
                    downgradeUserType();

                    return true;

                }else if (((currentCategoryFragment!=null) && currentCategoryFragment.dismissPopupIfShowing()) || ((artworkFragment!=null) && artworkFragment.dismissPopupIfShowing()))
                {
                    return true;
                }

                // finish is called before the default handling, so the activity closes even if
                // super does nothing with the key.
                finish();

                result = super.onKeyDown(keyCode, event);

                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Only type 300 changes, and it becomes 200. It is saved at once instead of waiting for
     * onPause, and the category fragment reloads its user info so it sees the new type.
     */
    private void downgradeUserType() {

        if (infoBean != null) {
            int userType = infoBean.getUserType();
            if (userType == 300) {
                infoBean.setUserType(200);
                if (dataManager != null) {
                    dataManager.savePainInfo(infoBean);
                }
                if (currentCategoryFragment != null) {
                    currentCategoryFragment.reloadUserInfo();
                }
            }
        }

    }



    private void applyAdPolicy(boolean isShowAd) {

    }

    private void setClickListeners() {


        findViewById(R.id.artwork_ll).setOnClickListener(this);
        findViewById(R.id.content_ll).setOnClickListener(this);


    }

    public void refreshCategories()
    {
        if (this.currentCategoryFragment!=null)
        {
            this.currentCategoryFragment.refresh();
        }
    }


    /**
     * initPagers must run before the tab layout is bound, because setupWithViewPager reads tabs
     * from the pager's adapter.
     */
    private void initViews() {
        popupAnchor = findViewById(R.id.activity_main_drawer);

        this.toolbar = findViewById(R.id.main_toolbar);

        this.drawerLayout = findViewById(R.id.activity_main_drawer);

        this.libraryPager = findViewById(R.id.library_view_pager);

        this.initPagers();


        this.tabLayout = findViewById(R.id.main_tabs);
        this.tabLayout.setOnTabSelectedListener(this);
        // The tabs take their titles from the adapter set in initPagers and stay in sync with page
        // swipes.
        this.tabLayout.setupWithViewPager(libraryPager);


        this.setupExtras();


    }

    /**
     * Builds one LibraryFragment per category. Each gets arguments Category (the string resource
     * name) and position (0 to 3); for example, the third category gets position 2.
     */
    private void initPagers() {

        this.fragments = new ArrayList<>();

        this.categoryNames = new ArrayList<>();

        this.categoryNames.add(this.getString(R.string.category_1));
        this.categoryNames.add(this.getString(R.string.category_2));
        this.categoryNames.add(this.getString(R.string.category_3));
        this.categoryNames.add(this.getString(R.string.category_4));

        for (int i=0;i<categoryNames.size(); i++)
        {
            Bundle bundle=new Bundle();
            bundle.putString("Category", this.categoryNames.get(i));
            bundle.putInt("position", i);
            this.categoryFragment = new LibraryFragment();
            this.categoryFragment.setArguments(bundle);
            this.fragments.add(this.categoryFragment);
        }

        this.pagerAdapter = new TitledFragmentAdapter(this.getSupportFragmentManager(), this.fragments,this.categoryNames);


        this.libraryPager.setAdapter(this.pagerAdapter);
        // Reads infoBean, so this needs the bean loaded by BaseActivity.onCreate. ViewPager clamps
        // an out-of-range position to 0 to 3.
        this.libraryPager.setCurrentItem(this.infoBean.getPosition());
        this.currentCategoryFragment = (LibraryFragment) this.fragments.get(this.libraryPager.getCurrentItem());
        this.libraryPager.addOnPageChangeListener(new PageChangeListener());


    }


    private void setupExtras() {

    }


    @Override
    public void onClick(View view) {

        // Only artwork_ll is handled. Clicks on content_ll and main_bottom_rl reach this method
        // but match no case.
        switch (view.getId()) {

            case R.id.artwork_ll:

                startActivity(new Intent(MainActivity.this, FavoriteActivity.class));
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Writes the selected page into infoBean, which BaseActivity.onPause saves so initPagers can
     * restore it.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            infoBean.setPosition(position);
            currentCategoryFragment = (LibraryFragment) fragments.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Builds a new full-screen popup each time it is called. Rating opens the store page for this
     * package and sets "rate", which stops further popups. The dismiss button only hides the
     * popup, so it returns the next time the window gains focus.
     */
    private void showRatePopup() {

        View popupView = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_popup_rateus, null);

        rateUsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // With clipping disabled, the match-parent popup can extend over the area of the hidden
        // status bar.
        rateUsPopup.setClippingEnabled(false);

        rateUsPopup.setAnimationStyle(R.style.anim_popupWindow);

        popupView.findViewById(R.id.rate_us_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                rateUsPopup.dismiss();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("rate", true);
                // commit writes synchronously, so the flag is stored before the next focus check
                // can read it.
                editor.commit();
            }
        });

        popupView.findViewById(R.id.rate_us_dismiss_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUsPopup.dismiss();
            }
        });

        // The cast requires imageView2's drawable to be an AnimationDrawable. A failure here is
        // caught by the try in onWindowFocusChanged.
        AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) popupView.findViewById(R.id.imageView2))
                .getDrawable();
        frameAnimation.start();

        // No gravity, at offset (0, 0), using the drawer view for its window token.
        rateUsPopup.showAtLocation(popupAnchor, Gravity.NO_GRAVITY, 0, 0);

    }


    @Override
    public void onWindowFocusChanged(boolean pHasWindowFocus) {

        super.onWindowFocusChanged(pHasWindowFocus);


        // Shows the popup only on gaining focus, only if the user has not rated, only after the
        // application flag adShown is set, and only when it is not already showing.
        if (pHasWindowFocus && !sharedPrefs.getBoolean("rate", false) && NordeTixApplication.adShown
                && (rateUsPopup == null || !rateUsPopup.isShowing())) {
            // Exceptions are caught, for example when the anchor has no window token yet, so a
            // popup failure cannot crash the screen.
            try {
                showRatePopup();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * The dialog cannot be cancelled by back or an outside tap; the user must choose a button.
     * RATE stores the flag before opening the store page, while Cancel stores nothing.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RATE APP");
        builder.setMessage(R.string.dialog_please_rate);
        builder.setCancelable(false);

        builder.setPositiveButton("RATE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("rate", true);
                editor.commit();

                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
