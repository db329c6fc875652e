/*
 * Loads the shared PainByNumberInfoBean from DatabaseManager when the activity is created or
 * receives a new intent, and writes it back on every pause. Subclasses build their content in
 * setupContent. onCreate calls it only after the bean is loaded, so setupContent can read
 * infoBean. setFullScreen lets subclasses hide the status bar.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;

public abstract class BaseActivity extends FragmentActivity {



    /**
     * Recreated in onCreate and onNewIntent; onPause saves it together with infoBean only when
     * both are non-null.
     */
    protected DatabaseManager dataManager;

    protected PainByNumberInfoBean infoBean;

    public boolean isActive = false;


    public Handler handler;

    protected String currentTag;

    int[] screenLocation = new int[2];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dataManager = new DatabaseManager(this);

        this.infoBean = dataManager.getPainInfo();

        // This runs inside super.onCreate, so in a subclass it runs before any code that follows
        // that subclass's own super.onCreate call.
        setupContent();
    }

    protected abstract void setupContent();

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Android pauses the activity before onNewIntent, so the bean read back here is the one
        // onPause just saved.
        dataManager = new DatabaseManager(this);

        this.infoBean = dataManager.getPainInfo();

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (null!=dataManager && null!=infoBean){
            dataManager.savePainInfo(infoBean);
        }
    }


    /**
     * ORs FLAG_FULLSCREEN into the existing flags without clearing any others. The attributes take
     * effect only when they are passed back to setAttributes.
     */
    protected void setFullScreen(){
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }


}
