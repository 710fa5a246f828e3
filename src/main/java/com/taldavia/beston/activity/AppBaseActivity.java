package com.taldavia.beston.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the app's screens: the layouts' back buttons call onBackBtnClicked.
 */
public class AppBaseActivity extends AppCompatActivity {

    public void onBackBtnClicked(View view) {
        onBackPressed();
    }
}
