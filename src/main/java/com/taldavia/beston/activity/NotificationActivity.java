/*
 * Shows the notification screen from its layout, styles the back button with the icomoon icon
 * font, and slides the screen out to the right when the user goes back.
 */
package com.taldavia.beston.activity;

import android.graphics.Typeface;
import android.os.Bundle;

import com.taldavia.beston.R;
import com.taldavia.beston.util.FontManager;

public class NotificationActivity extends AppBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Typeface font = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), font);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

}
