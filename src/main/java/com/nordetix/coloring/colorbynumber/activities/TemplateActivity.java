/*
 * Hosts two tabs in a ViewPager, the LibraryFragment at position 0 and the UserWorkFragment at
 * position 1, and shows or hides an order button from the user's type, subscription and no-ad
 * purchase flags. It connects a BillingClient and routes billing status codes through a
 * main-looper Handler. Status 2 marks billing ready and queries purchases, and status 18, posted
 * when none are owned, clears the no-ad flag, lowers the user type to at most 300 and drops the
 * subscription. The order button opens an exit popup, and closing that popup moves type 300 down
 * to 200. The back key closes open popups first and only then finishes.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.adapter.FragmentListAdapter;
import com.nordetix.coloring.colorbynumber.fragment.LibraryFragment;
import com.nordetix.coloring.colorbynumber.fragment.UserWorkFragment;
import com.nordetix.coloring.colorbynumber.layout.ExitPopupWindow;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.util.Tracker;
import com.nordetix.coloring.colorbynumber.helper.ConfigManager;

import java.util.ArrayList;

public class TemplateActivity extends BaseActivity2 {

    /**
     * Holds one title per tab, by tab position; setupTabs reads tabTitles.get(i), so there must be
     * at least as many titles as tabs.
     */
    private ArrayList<String> tabTitles;
    /**
     * Passed to FragmentListAdapter, so the order of adds sets each fragment's tab position.
     */
    private ArrayList<android.support.v4.app.Fragment> fragments;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private LibraryFragment templateFragment;
    private UserWorkFragment userWorkFragment;
    private TextView orderButton;
    private ImageView orderBackground;
    private ExitPopupWindow exitPopup;
    private RelativeLayout templateLayout;
    private BillingClient billingClient;
    /**
     * Set to true when status 2 from the billing connection is handled.
     */
    private boolean billingReady;

    @Override
    public void initData() {
        ConfigManager.getInstance().start();
        // Order matters here: both lists must exist before setupViewPager adds to them, and
        // setupWithViewPager creates the tabs that setupTabs then customises.
        fragments = new ArrayList<>();
        tabTitles = new ArrayList<>();
        // Two empty titles, one per fragment, so the tab labels are blank and the tabs differ only
        // by their background drawables.
        tabTitles.add("");
        tabTitles.add("");
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);
        setupTabs(tabLayout);
        // The handler has to exist before initBilling, because the connection callback posts
        // status 2 to it.
        initMessageHandler();
        initBilling();
        if (userInfo != null) {
            if (!userInfo.isUserSubscription() && !userInfo.getIsPurchaseNoAd()) {
                // Only applies without a subscription or no-ad purchase: types 100 and 700 hide
                // the order button, 400 and 600 leave it as it is, and every other type shows it.
                switch (userInfo.getUserType()) {
                    case 100:
                        updateAdVisibility(false);
                        break;
                    case 200:
                        updateAdVisibility(true);
                        break;
                    case 300:
                        updateAdVisibility(true);
                        break;
                    case 400:
                        break;
                    case 500:
                        updateAdVisibility(true);
                        break;
                    case 600:
                        break;
                    case 700:
                        updateAdVisibility(false);
                        break;
                    default:
                        updateAdVisibility(true);
                        break;
                }
            }
            updateAdVisibility(false);
        }
        // The interstitial appears only when the launching intent sets show_back_interstitial_ad
        // and the user has neither a subscription nor a no-ad purchase.
        if (getIntent() != null && getIntent().
                getBooleanExtra("show_back_interstitial_ad", false)
                && userInfo != null && !userInfo.isUserSubscription() && !userInfo.getIsPurchaseNoAd()) {
            AppUtils.showInterstitialAdWithDirection(this,userInfo, true);
        }
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.activity_template);
    }

    @Override
    public void initViews() {
        // initData uses tabLayout, viewPager and the order views, so these fields must be bound
        // here first.
        templateLayout = findViewById(R.id.template_rl);
        viewPager = findViewById(R.id.library_view_pager);
        tabLayout = findViewById(R.id.main_tabs);
        orderBackground = findViewById(R.id.id_order_in_bg);
        orderButton = findViewById(R.id.id_order);

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrderClick(v);
            }
        });
    }

    private void onTemplateClick(View v) {
        if (userInfo != null) {
            if (userInfo.getUserType() == 100) {
            }
        }
    }

    private void onOrderClick(View v) {
        showExitPopup();
    }


    /**
     * Replaces each tab's custom view with the tablayout_tab layout, detaching any earlier custom
     * view from its parent before the new one is set.
     */
    public void setupTabs(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                final View tabCustomView = tab.getCustomView();
                if (tabCustomView != null) {
                    ViewGroup parent = (ViewGroup) tabCustomView.getParent();
                    if (parent != null) {
                        parent.removeView(tabCustomView);
                    }
                }
                tab.setCustomView(R.layout.tablayout_tab);

                View customView = tab.getCustomView();
                //在onTabSelected时，此view可以通过tab.getCustomView()获取到
                TextView tabTitle = customView.findViewById(R.id.tab_title_tv);
                // The first tab gets 60dp left padding and the other gets 60dp right padding,
                // which pushes the two labels toward each other. Only the first tab starts
                // selected, and each tab gets its own background.
                if (i == 0) {
                    customView.findViewById(R.id.tab_rl).setPadding(AppUtils.dpToPx(this, 60f), 0, 0, 0);
                    tabTitle.setSelected(true);
                    tabTitle.setBackgroundResource(R.drawable.bt_svg_bg);

                } else {
                    customView.findViewById(R.id.tab_rl).setPadding(0, 0, AppUtils.dpToPx(this, 60f), 0);
                    tabTitle.setBackgroundResource(R.drawable.bt_mysvg_bg);
                }
                // Throws IndexOutOfBoundsException if the TabLayout has more tabs than tabTitles
                // has entries.
                tabTitle.setText(tabTitles.get(i));
            }
        }
    }

    private void setupViewPager() {
        // One to four titles give fixed tabs and anything else gives scrollable ones; the two
        // titles from initData make the tabs fixed.
        if (tabTitles.size() > 0 && tabTitles.size() < 5) {
            if (tabLayout != null) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
        } else {
            if (tabLayout != null) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        }

        Bundle bundle = new Bundle();
        // Each fragment is created only when its field is null, so later calls reuse the same
        // instances.
        if (templateFragment == null) {
            templateFragment = new LibraryFragment();
            templateFragment.setArguments(bundle);
        }

        if (userWorkFragment == null) {
            userWorkFragment = new UserWorkFragment();
        }
        fragments.add(templateFragment);
        fragments.add(userWorkFragment);
        viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), fragments));
    }

    public void refreshTemplates() {
        if (templateFragment != null) {
            templateFragment.refresh();
        }
    }

    /**
     * Closes the exit popup if it is open, stores the subscription flag, resets the edit hint
     * count to 10 and persists the user through dataManager. Status 18 calls this with false.
     */
    public void applySubscription(boolean sub) {
        if (exitPopup != null) {
            if (exitPopup.isShowing()) {
                exitPopup.dismiss();
            }
        }
        if (userInfo != null) {
            userInfo.setUserSubscription(sub);
            userInfo.setEditHintCount(10);
            if (dataManager != null) {
                dataManager.savePainInfo(userInfo);
            }
        }
    }

    /**
     * The button and its background always change together, and GONE takes them out of the layout.
     * A no-ad purchase forces them hidden whatever argument is passed.
     */
    private void updateAdVisibility(boolean visible) {
        if (userInfo != null) {
            if (userInfo.getIsPurchaseNoAd() || userInfo.getIsPurchaseNoAd()) {
                visible = false;
            }
        }
        orderBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        orderButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Built once, then reused and shown anchored to the window's decor view.
     */
    public void showExitPopup() {
        if (exitPopup == null) {
            exitPopup = new ExitPopupWindow(this, new ExitPopupCallback(this));
        }
        exitPopup.show(getWindow().getDecorView());
    }

    /**
     * Connects to billing; once connected, status 2 reaches messageHandler.
     */
    private void initBilling() {
        // The connection callback only posts status 2, so onBillingReady and anything it triggers
        // run through messageHandler on the main looper.
        billingClient = new BillingClient(this);
        billingClient.startConnection(new Runnable() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * Asks billing for owned purchases; none owned posts status 18, clearing the purchase state.
     */
    private void onBillingReady() {
        // Only an empty purchase list posts status 18; if any purchase is returned, nothing
        // changes.
        if (billingClient.queryPurchases().isEmpty()) {
            messageHandler.sendEmptyMessage(18);
        }
    }

    private void initMessageHandler() {
        // Messages are handled on the main looper. An exception in any branch is caught and logged
        // as a tracking event instead of propagating.
        messageHandler = new Handler(Looper.getMainLooper()){
            TemplateActivity activity = TemplateActivity.this;
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Codes 1 and 3 to 17 only record a tracking event; 2 and 18 are the only
                        // codes that change state.
                        case 1:// 初始化google pay 中
                            Tracker.trackEvent("XYZ==googlepay", "初始化正在进行");
                            break;
                        case 2:// 初始化google pay 成功
                            // The flag is set before onBillingReady, which may in turn post status
                            // 18.
                            activity.billingReady = true;
                            activity.onBillingReady();
                            Tracker.trackEvent("XYZ==googlepay", "初始化成功");
                            break;
                        case 3:// 初始化google pay 失败
                            Tracker.trackEvent("XYZ==googlepay", "初始化失败");
                            break;
                        case 4:// 支付成功
                            Tracker.trackEvent("XYZ==googlepay", "支付成功");
                            break;
                        case 5:// 支付失败
                            Tracker.trackEvent("XYZ==googlepay", "支付失败");
                            break;
                        case 6:// 支付确认中
                            Tracker.trackEvent("XYZ==googlepay", "支付确认中");
                            break;
                        case 7:// 支付取消
                            Tracker.trackEvent("XYZ==googlepay", "支付取消");
                            break;
                        case 8:// 支付出错
                            Tracker.trackEvent("XYZ==googlepay", "支付出错");
                            break;
                        case 9:// 退款
                            Tracker.trackEvent("XYZ==googlepay", "退款");
                            break;
                        case 11:// 已购买此项
                            Tracker.trackEvent("XYZ==googlepay", "已购买此项");
                            break;
                        case 12:// 购买成功
                            Tracker.trackEvent("XYZ==googlepay", "购买成功");
                            break;
                        case 13:// 消费成功
                            Tracker.trackEvent("XYZ==googlepay", "消费成功");
                            break;
                        case 14:// 消费失败
                            Tracker.trackEvent("XYZ==googlepay", "消费失败");
                            break;
                        case 15:// 检查购买项失败
                            Tracker.trackEvent("XYZ==googlepay", "检查购买项失败");
                            break;
                        case 16:// 支付信息解析失败
                            Tracker.trackEvent("XYZ==googlepay", "支付信息解析失败");
                            break;
                        case 17:// 查询购买项失败
                            Tracker.trackEvent("XYZ==googlepay", "查询购买项失败");
                            break;
                        case 18:// 查询购买项目成功
                            Tracker.trackEvent("XYZ==googlepay", "查询购买项目成功");
                            // Example: a subscribed user of type 500 has the no-ad flag cleared,
                            // the button shown, the type lowered to 300, the subscription dropped
                            // and both fragments reloaded. A type 100 user keeps type 100, and
                            // neither of the ad checks below changes the button.
                            if (activity.userInfo != null) {
                                if (activity.userInfo.getIsPurchaseNoAd()) {
                                    activity.userInfo.setIsPurchaseNoAd(false);
                                }
                                if (activity.userInfo.getUserType() != 100) {
                                    activity.updateAdVisibility(true);
                                }

                                // Types above 300 are clamped to 300; types of 300 and below keep
                                // their value.
                                if (activity.userInfo.getUserType() > 300) {
                                    activity.userInfo.setUserType(300);
                                    activity.updateAdVisibility(true);
                                }

                                // applySubscription(false) persists the change before the
                                // fragments reload their data.
                                if (activity.userInfo.isUserSubscription()) {
                                    activity.applySubscription(false);
                                    activity.resetFragments();
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    Tracker.trackEvent("xyz==", e.getMessage());
                }

            }
        };
    }

    /**
     * Reloads the data sources of both fragments, skipping any fragment that setupViewPager has
     * not yet created.
     */
    private void resetFragments() {
        if (templateFragment != null) {
            templateFragment.reloadDatabase();
        }
        if (userWorkFragment != null) {
            userWorkFragment.reloadDataHelper();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the getIntent calls below read the new extras.
        setIntent(intent);
        ConfigManager.getInstance().start();
        // With intent_change_template set, subscribed users get a full fragment reload. Otherwise
        // change_template_type reruns initData through reloadTemplate, and without it only the
        // library is refreshed. The user-work adapter is refreshed in all three cases.
        if (getIntent() != null && getIntent().getBooleanExtra("intent_change_template", false)) {
            if (userInfo!=null&&userInfo.isUserSubscription()){
                resetFragments();
            } else if (getIntent().getBooleanExtra("change_template_type", false)) {
                reloadTemplate();
            } else {
                refreshTemplates();
            }
            if (userWorkFragment != null) {
                userWorkFragment.refreshAdapter();
            }
        }

        if (userInfo != null) {
            // Same type table as in initData, except that a subscription hides the button
            // outright.
            if (userInfo.isUserSubscription()) {
                updateAdVisibility(false);
            } else {
                switch (userInfo.getUserType()) {
                    case 100:
                        updateAdVisibility(false);
                        break;
                    case 200:
                        updateAdVisibility(true);
                        break;
                    case 300:
                        updateAdVisibility(true);
                        break;
                    case 400:
                        break;
                    case 500:
                        updateAdVisibility(true);
                        break;
                    case 600:
                        break;
                    case 700:
                        updateAdVisibility(false);
                        break;
                    default:
                        updateAdVisibility(true);
                        break;
                }
            }
        }
        // Reconnects billing, so statuses 2 and 18 re-check owned purchases each time a new intent
        // arrives.
        initMessageHandler();
        initBilling();
        if (getIntent() != null && getIntent().
                getBooleanExtra("show_back_interstitial_ad", false)
                && userInfo != null && !userInfo.isUserSubscription() && !userInfo.getIsPurchaseNoAd()) {
            AppUtils.showInterstitialAdWithDirection(this,userInfo, true);
        }
    }

    private void reloadTemplate() {
        // Reruns all of initData, including config start, tab setup, ad visibility and billing.
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in a fixed order: the exit popup first, which also downgrades the user
        // type, then the library popup, then the user-work popup. Each of these consumes the event
        // by returning true; with none open, the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPopup != null && exitPopup.isShowing()) {
                exitPopup.dismiss();
                downgradeUserType();
                return true;
            }

            if (templateFragment != null && templateFragment.dismissPopupIfShowing()) {
                return true;
            }

            if (userWorkFragment != null && userWorkFragment.dismissPopupIfShowing()) {
                return true;
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only closing the popup has an effect; the action and popup-ready events do nothing.
     */
    class ExitPopupCallback implements ExitPopupWindow.ExitPopupListener {
        /**
         * The activity whose user type is downgraded when the popup closes.
         */
        final TemplateActivity activity;

        ExitPopupCallback(TemplateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAction() {

        }

        @Override
        public void onClose(PopupWindow window) {
            // A null window is ignored; otherwise the window is dismissed and the user type
            // downgraded, the same as closing the popup with back.
            if (window != null) {
                window.dismiss();
                activity.downgradeUserType();
            }
        }

        @Override
        public void onPopupReady(PopupWindow window) {

        }
    }

    /**
     * Only type 300 changes: it becomes 200, is persisted, and the library fragment reloads the
     * user info. For example, status 18 clamps 500 to 300, and a later popup close turns that into
     * 200.
     */
    private void downgradeUserType() {
        if (userInfo != null && userInfo.getUserType() == 300) {
            userInfo.setUserType(200);
            if (dataManager != null) {
                dataManager.savePainInfo(userInfo);
            }
            if (templateFragment != null) {
                templateFragment.reloadUserInfo();
            }
        }
    }

    public void reloadUser() {
        // Hides the button first, then replaces userInfo with the stored copy; with a null
        // dataManager the current userInfo is kept.
        updateAdVisibility(false);
        if (dataManager != null) {
            userInfo = dataManager.getPainInfo();
        }
    }


}
