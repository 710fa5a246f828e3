/*
 * Hosts SettingFragment in a single container and hides the soft keyboard when the user touches
 * outside a text field. A dropdown popup is built on first use and reused after that. The market,
 * scan, history and user buttons each bring HomeActivity to the front with a "to" extra that names
 * the fragment requested.
 */
package com.taldavia.beston.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.taldavia.beston.R;
import com.taldavia.beston.fragment.SettingFragment;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

public class SettingActivity extends AppBaseActivity {
    private Typeface imFont;
    private PopupWindow morePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // setupUI runs before the fragment transaction commits, so it reaches only the container
        // and whatever views are inside it at that moment.
        setupUI(findViewById(R.id.fragment_container));

        imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");

        // On recreation the fragment manager restores the fragment itself, so adding one only when
        // there is no saved state avoids a second copy. The intent extras become the fragment's
        // arguments.
        if (savedInstanceState == null) {
            SettingFragment settingFragment = new SettingFragment();
            settingFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, settingFragment)
                    .commit();
        }
    }

    /**
     * Walks the view tree depth first. Every view except an EditText gets a touch listener that
     * clears focus and hides the keyboard. The listener returns false, so the touch is not
     * consumed and the view's own handling still runs.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden for whichever view holds focus after the back press is handled.
        AppController.getInstance().hideInput(this, getCurrentFocus());
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    public void moreButtonClicked(View view) {
        showPopup(view);
    }

    private void showPopup(View view) {
        // The popup is built on the first click and then reused. Being focusable, it takes key
        // focus, so the back key dismisses it.
        if (morePopup == null) {
            morePopup = new PopupWindow(this);
            View layout = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
            FontManager.markAsIconContainer(layout.findViewById(R.id.icon1), imFont);
            FontManager.markAsIconContainer(layout.findViewById(R.id.icon2), imFont);
            FontManager.markAsIconContainer(layout.findViewById(R.id.icon3), imFont);
            FontManager.markAsIconContainer(layout.findViewById(R.id.icon4), imFont);
            morePopup.setContentView(layout);
            morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            morePopup.setFocusable(true);
        }

        morePopup.showAsDropDown(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popup is dismissed on pause so it is not left showing over an activity that has gone
        // to the background.
        if (morePopup != null) {
            morePopup.dismiss();
        }
    }

    public void marketButtonClicked(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a new
        // instance, and the "to" extra names the fragment being requested.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("to", "MarketFragment");
        startActivity(intent);
    }

    public void scanButtonClicked(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("to", "ScanFragment");
        startActivity(intent);
    }

    public void historyButtonClicked(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("to", "HistoryFragment");
        startActivity(intent);
    }

    public void userButtonClicked(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("to", "UserFragment");
        startActivity(intent);
    }
}
