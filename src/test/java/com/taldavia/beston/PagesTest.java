/*
 * Each test signs in or opens login as its page needs, taps through to the page as a user would,
 * and hands the resulting activity and the RestClient constant it should load to loadsAndCloses.
 */
package com.taldavia.beston;

import android.webkit.WebView;

import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages BaseFragmentActivity hosts, each from where the app opens it. */
public class PagesTest extends AppTestCase {

    @Test
    public void aboutFromSettings() {
        HomeActivity home = launchSignedIn(newUser(newEmail(), "secret1"));
        click(home, R.id.tab_user);
        click(home, R.id.setting);
        SettingActivity settings = next(home, SettingActivity.class);
        click(settings, R.id.about);

        loadsAndCloses(next(settings, BaseFragmentActivity.class), RestClient.ABOUT);
    }

    @Test
    public void agreementFromSignUp() {
        WXEntryActivity login = openLogin(launchApp());
        // Sign-up is reached by its text label, and the agreement link is inside the sign-up form.
        clickText(login.getWindow().getDecorView(), login.getString(R.string.sign_up_account));
        click(login, R.id.bestonAgreement);

        loadsAndCloses(next(login, BaseFragmentActivity.class), RestClient.AGREEMENT);
    }

    @Test
    public void myOrdersFromTheUserTab() {
        HomeActivity home = launchSignedIn(newUser(newEmail(), "secret1"));
        click(home, R.id.tab_user);
        click(home, R.id.order);

        loadsAndCloses(next(home, BaseFragmentActivity.class), RestClient.ORDERS);
    }

    /** The page loads its URL, shows its back button once the page starts, and back closes the screen. */
    private static void loadsAndCloses(BaseFragmentActivity page, String url) {
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // onPageStarted is called by hand so the back button appears; the activity must not be
        // finishing until that button is clicked.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(shown(page, R.id.back_btn));
        assertFalse(page.isFinishing());

        click(page, R.id.back_btn);

        assertTrue(page.isFinishing());
    }
}
