/*
 * Shows the user's own artwork by placing a UserWorkFragment in the fragment_userwork container.
 * The info bean is loaded and saved through BaseActivity. The screen goes full screen and wires
 * two drawer entries. Both the content entry and the back key replace this activity with a fresh
 * MainActivity using a fade transition. They do not pop back to an earlier instance, because
 * MainActivity finishes itself when it opens this screen.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.fragment.UserWorkFragment;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolBar;

    private NavigationView navigationView;
    private DrawerLayout drawer;
    LinearLayout userWorkContainer;

    @Override
    protected void setupContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or they all return null.
        setContentView(R.layout.activity_favorite);

        userWorkContainer = findViewById(R.id.fragment_userwork);

        setFullScreen();

        initToolBar();

        initDrawer();


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // replace removes any fragment already in the container, such as one restored after
        // recreation, so only one UserWorkFragment is shown.
        transaction.replace(R.id.fragment_userwork,new UserWorkFragment());

        transaction.commit();

    }

    private void initToolBar() {

        toolBar = findViewById(R.id.favorite_tool_bar);

    }

    /**
     * Same hand-over as the content entry, but with a slide-left transition instead of a fade.
     */
    private void returnToMain()
    {
        startActivity(new Intent(FavoriteActivity.this,MainActivity.class));
        finish();
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }


    private void initDrawer() {

        drawer = findViewById(R.id.activity_favorite_drawer);
        findViewById(R.id.content_ll).setOnClickListener(this);
        findViewById(R.id.artwork_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.content_ll:
                startActivity(new Intent(this,MainActivity.class));
                finish();
                overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
                break;
            // This screen already is the artwork view, so this entry deliberately does nothing.
            case R.id.artwork_ll:
                break;

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode)
        {
            // Returning true consumes the key. Without the explicit startActivity, finishing would
            // leave no main screen behind this one.
            case KeyEvent.KEYCODE_BACK:
                result = true;
                startActivity(new Intent(FavoriteActivity.this,MainActivity.class));
                finish();
                overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
                break;

            default:
                result = super.onKeyDown(keyCode,event);
        }

        return result;

    }
}
