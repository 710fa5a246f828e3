/*
 * Hosts the four bottom tabs of the main screen and switches their content fragments. The market,
 * history and user fragments are added once in onCreate and then only shown or hidden. A new scan
 * fragment is added each time its tab is selected, and it is removed whenever another tab takes
 * over. clickedTabNumber records the active tab (0 market, 1 scan, 2 history, 3 user) so that a
 * repeat tap does nothing, and setting it to -1 forces a handler to run again. The "to" intent
 * extra picks the starting tab and later tabs, and stored credentials start a user fetch that
 * refreshes the user fragment.
 */
package com.taldavia.beston.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.fragment.HistoryFragment;
import com.taldavia.beston.fragment.MarketFragment;
import com.taldavia.beston.fragment.ScanFragment;
import com.taldavia.beston.fragment.UserFragment;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppBaseActivity {

    /**
     * Every tab switch goes through this manager as a series of separate single-operation
     * transactions, committed in the order written.
     */
    private FragmentManager fm;
    private MarketFragment marketFragment;
    private ScanFragment scanFragment;
    private HistoryFragment historyFragment;
    private UserFragment userFragment;

    private LinearLayout tabMarket, tabScan, tabHistory, tabUser;
    private ImageView iconMarket, iconScan, iconHistory, iconUser;
    private TextView textMarket, textScan, textHistory, textUser;

    /**
     * Defaults to 0, which is the market number, so code that wants marketTabClicked to run from a
     * fresh start must first set it to -1.
     */
    private int clickedTabNumber;
    private String to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the fragment manager restores nothing, so
        // the fragments added below are the only ones in the container.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        fm = getSupportFragmentManager();

        tabMarket = (LinearLayout) findViewById(R.id.tab_market);
        tabScan = (LinearLayout) findViewById(R.id.tab_scan);
        tabHistory = (LinearLayout) findViewById(R.id.tab_history);
        tabUser = (LinearLayout) findViewById(R.id.tab_user);
        iconMarket = (ImageView) findViewById(R.id.market_icon);
        iconScan   = (ImageView) findViewById(R.id.scan_icon);
        iconHistory= (ImageView) findViewById(R.id.history_icon);
        iconUser   = (ImageView) findViewById(R.id.user_icon);
        textMarket = (TextView)  findViewById(R.id.market_text);
        textScan   = (TextView)  findViewById(R.id.scan_text);
        textHistory= (TextView)  findViewById(R.id.history_text);
        textUser   = (TextView)  findViewById(R.id.user_text);

        marketFragment = new MarketFragment();
        // The market fragment stays added for the life of the activity and is toggled with show
        // and hide; until a tab handler hides it, it is visible.
        fm.beginTransaction().add(R.id.fragment_container, marketFragment).commit();

        // This one is created but not added, so the isAdded checks in the tab handlers are false
        // until the scan tab is first selected.
        scanFragment = new ScanFragment();

        historyFragment = new HistoryFragment();
        fm.beginTransaction().add(R.id.fragment_container, historyFragment).commit();

        userFragment = new UserFragment();
        fm.beginTransaction().add(R.id.fragment_container, userFragment).commit();

        to = getIntent().getStringExtra("to");
        // A "to" of "UserFragment" opens on the user tab; any other value, or no extra, opens on
        // the market tab.
        if (TextUtils.equals(to, "UserFragment")) {
            userTabClicked(tabUser);
        } else {
            // Without this reset the field would still be 0, marketTabClicked would treat market
            // as already active, and the other fragments would never be hidden.
            clickedTabNumber = -1;
            marketTabClicked(tabMarket);
        }

        // Called after the tabs are set up, on every creation of the activity.
        login();
    }

    /**
     * Restores the signed-in user from the "BestonPref" preferences and fetches the full user
     * record; nothing happens unless both the id and the token are stored.
     */
    private void login() {
        SharedPreferences prefs = getSharedPreferences("BestonPref", Context.MODE_PRIVATE);
        String userId = prefs.getString("id", null);
        String userToken = prefs.getString("token", null);

        if (userId != null && userToken != null) {
            // The id and token are put on the current user before the request is queued.
            AppController.getInstance().getCurrentUser().setId(userId);
            AppController.getInstance().getCurrentUser().setAccess_token(userToken);

            // Retrofit delivers this callback on the main thread, so the fragment can be touched
            // directly.
            RestClient.get().getUser().enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    // A null body, or a body without a user, replaces the current user with an
                    // empty User, so the stored id and token set above do not survive.
                    if (response.body() != null) {
                        User user = response.body().user;
                        if (user != null)
                            AppController.getInstance().setUser(user);
                        else
                            AppController.getInstance().setUser(new User());
                    } else {
                        AppController.getInstance().setUser(new User());
                    }
                    // onResume is called by hand so the user tab reloads the newly set user; the
                    // isAdded guard skips this if the fragment is not attached.
                    if (userFragment != null && userFragment.isAdded()) {
                        userFragment.onResume();
                    }
                }

                @Override
                public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent instead of the one that first started
        // the activity.
        setIntent(intent);

        to = getIntent().getStringExtra("to");
        if (TextUtils.equals(to, "MarketFragment")) {
            marketTabClicked(tabMarket);
        } else if (TextUtils.equals(to, "ScanFragment")) {
            // The reset and removal make scanTabClicked build a fresh scan fragment even when the
            // scan tab is already active; the other targets do nothing if their tab is already
            // selected.
            clickedTabNumber = -1;
            if (scanFragment.isAdded())
                fm.beginTransaction().remove(scanFragment).commit();
            scanTabClicked(tabScan);
        } else if (TextUtils.equals(to, "HistoryFragment")) {
            historyTabClicked(tabHistory);
        } else if (TextUtils.equals(to, "UserFragment")) {
            userTabClicked(tabUser);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so this activity and its tab
        // state stay alive in the background.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Takes a View so it can act as a click handler; the argument is not read. The same pattern is
     * used by the other three handlers.
     */
    public void marketTabClicked(View view) {
        if (clickedTabNumber != 0) {
            clickedTabNumber = 0;
            iconMarket.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textMarket.setTextColor(getResources().getColor(R.color.colorPrimary));
            iconScan.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textScan.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconHistory.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textHistory.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconUser.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textUser.setTextColor(getResources().getColor(R.color.textLightGrey));

            // The scan fragment is removed rather than hidden, so the next visit to the scan tab
            // starts from a new instance.
            fm.beginTransaction().show(marketFragment).commit();

            if (scanFragment.isAdded())
                fm.beginTransaction().remove(scanFragment).commit();
            fm.beginTransaction().hide(historyFragment).commit();
            fm.beginTransaction().hide(userFragment).commit();
        }
    }

    /**
     * Unlike the other tabs, this one always adds a brand-new ScanFragment; the previous one was
     * already removed by whichever handler left the scan tab.
     */
    public void scanTabClicked(View view) {
        if (clickedTabNumber != 1) {
            clickedTabNumber = 1;
            iconMarket.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textMarket.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconScan.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textScan.setTextColor(getResources().getColor(R.color.colorPrimary));
            iconHistory.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textHistory.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconUser.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textUser.setTextColor(getResources().getColor(R.color.textLightGrey));

            fm.beginTransaction().hide(marketFragment).commit();
            // The field is overwritten, so later isAdded checks and removals apply only to this
            // newest instance.
            scanFragment = new ScanFragment();
            fm.beginTransaction().add(R.id.fragment_container, scanFragment).commit();
            fm.beginTransaction().show(scanFragment).commit();
            fm.beginTransaction().hide(historyFragment).commit();
            fm.beginTransaction().hide(userFragment).commit();
        }
    }

    /**
     * Shows the history fragment and removes the scan fragment, mirroring marketTabClicked.
     */
    public void historyTabClicked(View view) {
        if (clickedTabNumber != 2) {
            clickedTabNumber = 2;
            iconMarket.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textMarket.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconScan.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textScan.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconHistory.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textHistory.setTextColor(getResources().getColor(R.color.colorPrimary));
            iconUser.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textUser.setTextColor(getResources().getColor(R.color.textLightGrey));

            fm.beginTransaction().hide(marketFragment).commit();
            if (scanFragment.isAdded())
                fm.beginTransaction().remove(scanFragment).commit();
            fm.beginTransaction().show(historyFragment).commit();
            fm.beginTransaction().hide(userFragment).commit();
        }
    }

    /**
     * Shows the user fragment; onCreate and onNewIntent also call it directly for the
     * "UserFragment" target.
     */
    public void userTabClicked(View view) {
        if (clickedTabNumber != 3) {
            clickedTabNumber = 3;
            iconMarket.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textMarket.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconScan.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textScan.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconHistory.setColorFilter(getResources().getColor(R.color.textLightGrey));
            textHistory.setTextColor(getResources().getColor(R.color.textLightGrey));
            iconUser.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textUser.setTextColor(getResources().getColor(R.color.colorPrimary));

            fm.beginTransaction().hide(marketFragment).commit();
            if (scanFragment.isAdded())
                fm.beginTransaction().remove(scanFragment).commit();
            fm.beginTransaction().hide(historyFragment).commit();
            fm.beginTransaction().show(userFragment).commit();
        }
    }

}
