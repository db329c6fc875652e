package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetix.coloring.colorbynumber.R;

/**
 * Opened by MainActivity when the server marks this app as no longer active. It says so and
 * offers the store page of the package named by the extra "change".
 */
public class AppRemoveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String newPackageName = getIntent().getStringExtra("change");

        TextView message = new TextView(this);
        message.setText(getString(R.string.app_removed));
        Button button = new Button(this);
        button.setText(getString(R.string.get_new_app));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/apps/details?id=" + newPackageName;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(message);
        layout.addView(button);
        setContentView(layout);
    }
}
