/*
 * Robolectric tests of the market tab's web view and of the store pages it opens. Link taps are
 * played by calling the web view client's shouldOverrideUrlLoading, and page starts by calling
 * onPageStarted. Page messages go through the "Beston" JavaScript interface, and JavaScript
 * dialogs through the chrome client. open pushes a new web page fragment onto web_container, and
 * answer clicks a button on the latest alert dialog, so steps that follow read the page and dialog
 * these helpers leave behind.
 */
package com.taldavia.beston;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.fragment.AddressFragment;
import com.taldavia.beston.fragment.WebViewFragment;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketTest extends AppTestCase {

    /**
     * MARKET is the URL the market tab loads; CART and PRODUCT are https store pages, which is
     * where the sign-in headers are expected.
     */
    private static final String MARKET = "http://www.market.example";
    private static final String CART = "https://www.store.example/orders/new";
    private static final String PRODUCT = "https://www.store.example/products/7";

    @Test
    public void marketPageLoads() {
        HomeActivity home = launchApp();

        WebView web = home.findViewById(R.id.web_view);
        assertEquals(MARKET, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void storePagesGetTheAccountHeadersWhenSignedIn() {
        JsonObject user = newUser(newEmail(), "secret1");
        HomeActivity home = launchSignedIn(user);
        // The market page itself is loaded with no extra headers, even when signed in.
        assertNull(shadowOf((WebView) home.findViewById(R.id.web_view)).getLastAdditionalHttpHeaders());

        Map<String, String> headers = new HashMap<>();
        headers.put("X-USER-ID", user.get("id").getAsString());
        headers.put("X-AUTH-TOKEN", user.get("access_token").getAsString());
        assertEquals(headers, shadowOf(open(home, PRODUCT)).getLastAdditionalHttpHeaders());
        // The store host appearing only in the path does not count, and a plain http link to the
        // store gets no headers either.
        assertNull(shadowOf(open(home, "http://www.other.example/www.store.example")).getLastAdditionalHttpHeaders());
        assertNull(shadowOf(open(home, "http://www.store.example/products/7")).getLastAdditionalHttpHeaders()); // not over plain http
    }

    @Test
    public void linkOpensAPageOnTheBackStackAndBackReturns() {
        HomeActivity home = launchApp();
        FragmentManager fm = home.getSupportFragmentManager();

        WebView page = open(home, PRODUCT);
        assertEquals(PRODUCT, shadowOf(page).getLastLoadedUrl());
        assertEquals(1, fm.getBackStackEntryCount());
        // Signed out, a store page is loaded with an empty header map rather than null.
        assertEquals(new HashMap<String, String>(), shadowOf(page).getLastAdditionalHttpHeaders());

        // onPageStarted is called by hand so the fragment reacts as on a real page start and shows
        // its back button.
        shadowOf(page).getWebViewClient().onPageStarted(page, PRODUCT, null);
        View back = fm.findFragmentById(R.id.web_container).getView().findViewById(R.id.back_btn);
        assertTrue(back.isShown());
        back.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(0, fm.getBackStackEntryCount());
        // Back pops the fragment, and the market web view's last URL is still MARKET.
        assertNull(fm.findFragmentById(R.id.web_container));
        assertEquals(MARKET, shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        HomeActivity home = launchApp();
        WebView web = home.findViewById(R.id.web_view);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-element array lets the lambdas record which JsResult reached the receiver.
        final JsResult[] confirmed = new JsResult[1];

        JsResult alert = new JsResult(result -> confirmed[0] = result);
        assertTrue(chrome.onJsAlert(web, MARKET, "已加入购物车", alert));
        AlertDialog dialog = answer(DialogInterface.BUTTON_POSITIVE, "已加入购物车");
        // An alert shows only the positive button.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertEquals(alert, confirmed[0]);

        JsResult ok = new JsResult(result -> confirmed[0] = result);
        assertTrue(chrome.onJsConfirm(web, MARKET, "删除该商品？", ok));
        answer(DialogInterface.BUTTON_POSITIVE, "删除该商品？");
        assertEquals(ok, confirmed[0]);
        assertFalse(shadowOf(ok).wasCancelled());

        // Robolectric's JsResult records a cancel instead of answering the receiver.
        JsResult cancel = new JsResult(result -> confirmed[0] = result);
        assertTrue(chrome.onJsConfirm(web, MARKET, "清空购物车？", cancel));
        answer(DialogInterface.BUTTON_NEGATIVE, "清空购物车？");
        assertTrue(shadowOf(cancel).wasCancelled());
        // confirmed still holds ok from the step before, so the cancel did not reach the receiver.
        assertEquals(ok, confirmed[0]);
    }

    @Test
    public void redirectMessagesOpenAddressesOrLogin() {
        HomeActivity home = launchApp();
        WebViewFragment.WebAppInterface page = (WebViewFragment.WebAppInterface)
                shadowOf((WebView) home.findViewById(R.id.web_view)).getJavascriptInterface("Beston");

        page.postMessage("{\"action\":\"redirect\",\"content\":\"delivery_infos\"}");
        BaseFragmentActivity addresses = next(home, BaseFragmentActivity.class);
        assertTrue(addresses.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddressFragment);

        page.postMessage("{\"action\":\"redirect\",\"content\":\"user_login\"}");
        next(home, WXEntryActivity.class);

        // A redirect without content, another action or a non-JSON message are all ignored without
        // starting an activity.
        page.postMessage("{\"action\":\"redirect\"}");
        page.postMessage("{\"action\":\"share\",\"content\":\"user_login\"}");
        page.postMessage("not json");
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pageReloadsAfterSignInAndOut() {
        String email = newEmail();
        newUser(email, "secret1");
        ActivityController<HomeActivity> controller = startApp();
        HomeActivity home = controller.get();
        WebView web = home.findViewById(R.id.web_view);

        click(home, R.id.shopping_cart_icon);
        // A pause and resume alone leave the cart page loaded.
        controller.pause().resume();
        assertEquals(CART, shadowOf(web).getLastLoadedUrl());

        WXEntryActivity login = openLogin(home);
        signIn(login, email, "secret1");
        backTo(controller, login);
        // Coming back after sign-in reloads the market page.
        assertEquals(MARKET, shadowOf(web).getLastLoadedUrl());

        click(home, R.id.tab_market);
        click(home, R.id.shopping_cart_icon);
        // Signed in, the cart page now carries the current user's token header.
        assertEquals(CART, shadowOf(web).getLastLoadedUrl());
        assertEquals(AppController.getInstance().getCurrentUser().getAccess_token(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("X-AUTH-TOKEN"));
        click(home, R.id.tab_user);
        click(home, R.id.setting);
        SettingActivity settings = next(home, SettingActivity.class);
        click(settings, R.id.logout_btn);
        backTo(controller, settings);
        // Logging out also reloads the market page.
        assertEquals(MARKET, shadowOf(web).getLastLoadedUrl());
    }
    /** Taps a link on the market page, as the page would, and answers the web view of the page it opens. */
    private static WebView open(HomeActivity home, String url) {
        WebView web = home.findViewById(R.id.web_view);
        // The result must be true, so the market web view does not load the link itself; after
        // idling, the link's page is a fragment in web_container whose web view is returned.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.web_container).getView().findViewById(R.id.web_view);
    }

    private static AlertDialog answer(int button, String message) {
        // Takes the latest alert dialog, checks its message, clicks the given button and idles the
        // looper so the dialog's close is handled before checking that it is gone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }
}
