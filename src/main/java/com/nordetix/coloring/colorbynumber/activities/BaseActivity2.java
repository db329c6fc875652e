/*
 * AppCompat base that keeps the window immersive and handles PainByNumberInfoBean the same way:
 * load it on create or new intent, save it on pause. onCreate hides both system bars, loads the
 * bean, then calls initLayout, initViews, initData and setupContent in order, each relying on
 * the ones before it. Whenever the window regains focus the bars are hidden again. onPause also
 * detaches overlayView when it is attached. onDestroy empties the queue of the public handler
 * through stopHandlerTasks.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;

/**
 * 活动基类
 */

public abstract class BaseActivity2 extends AppCompatActivity {
    protected DatabaseManager dataManager;

    protected PainByNumberInfoBean userInfo;

    /**
     * Set to false by stopHandlerTasks.
     */
    public boolean isStarted = false;

    private boolean isSystemUiHidden = true;


    /**
     * Assigned by subclasses if they need it; every use here checks for null first.
     */
    public Handler handler;

    protected String currentTag;

    private WindowManager windowManager;

    private ImageView overlayView;



    protected Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        BaseActivity activity;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg.what == 136)
            {
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hides the status and navigation bars before any view is built, so layout starts at its
        // full-screen size.
        setSystemUi(false,false);

        dataManager = new DatabaseManager(this);

        this.userInfo = dataManager.getPainInfo();

        // initLayout sets the content view before initViews looks views up; initViews runs before
        // initData, and setupContent runs last, after the bean is loaded.
        initLayout();

        initViews();

        initData();

        setupContent();

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    protected void setupContent() {}


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        dataManager = new DatabaseManager(this);

        this.userInfo = dataManager.getPainInfo();

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (null!=dataManager && null!=userInfo){
            dataManager.savePainInfo(userInfo);
        }

        // removeViewImmediate throws for a view that is not attached to a window, so it is called
        // only when the view exists, is attached and windowManager is set.
        if (overlayView!=null && ViewCompat.isAttachedToWindow(overlayView))
        {
            if (windowManager!=null)
            {
                windowManager.removeViewImmediate(overlayView);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    public void onViewReady(){

        if (handler!=null)
        {

        }
    }

    public void onAfterReady() {

    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending Runnable and message, so
     * nothing queued on handler runs after the activity stops its tasks.
     */
    public void stopHandlerTasks() {

        isStarted = false;

        if (handler!=null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        stopHandlerTasks();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    protected abstract void initLayout();

    public abstract void initViews();

    public abstract void initData();

    /**
     * Builds the decor view's visibility mask. The LAYOUT_* flags let content draw behind the
     * bars, and FULLSCREEN or HIDE_NAVIGATION is added for each bar that should be hidden. For
     * example, setSystemUi(false, false) on API 19 gives the five base flags plus both hide flags.
     */
    public void setSystemUi(boolean showStatusBar, boolean showNavigationBar)
    {
        int uiVisibility;

        // The IMMERSIVE flags exist only from API 19. With IMMERSIVE_STICKY, a swipe shows the
        // bars only briefly; older versions get just the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        ; }       else
        { uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ; }

        if (!showStatusBar) {
            uiVisibility = uiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (!showNavigationBar) {
            uiVisibility = uiVisibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Android clears the hide flags when the user reveals the bars or another window takes
        // focus, so they are set again each time focus returns.
        if (hasFocus)
        {
            setSystemUi(false,false);
        }
    }
}
