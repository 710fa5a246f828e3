/*
 * Tests WeChat and QQ sign-in on the login screen without either app present. WeChat answers are
 * built as SendAuth responses and delivered to a newly built entry activity. The QQ answer comes
 * back through the activity-result path. Both flows must end on the home screen with a signed-in
 * current user.
 */
package com.taldavia.beston;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialSignInTest extends AppTestCase {

    /** WeChat's answer to an auth request, delivered to a new login screen as WeChat does. */
    private static WXEntryActivity answer(String code, String state) {
        // errCode 0 marks success, so only the code and the state vary between calls.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = state;
        // Each answer goes to a new entry activity, because the login screen finishes once auth is
        // requested.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        return entry;
    }

    @Test
    public void weChatSignIn() {
        WXEntryActivity login = openLogin(launchApp());
        click(login, R.id.we_chat_icon);
        // With no WeChat package installed, the tap only shows a toast.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        // Installing a package under WeChat's package name lets the tap go ahead. The login screen
        // finishes, and the request it started is taken off the queue.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(context().getPackageManager()).installPackage(weChat);
        click(login, R.id.we_chat_icon);
        assertTrue(login.isFinishing());
        shadowOf(login).getNextStartedActivity();

        // An answer whose state matches no request sent must start nothing, even after 500 ms of
        // looper time.
        WXEntryActivity forged = answer("code-1", "another-state");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(forged).peekNextStartedActivity());

        click(forged, R.id.we_chat_icon);
        // The state carried by the real request is read from the outgoing intent and echoed back,
        // and that answer leads home.
        String state = shadowOf(forged).getNextStartedActivity().getStringExtra("_wxapi_sendauth_req_state");
        WXEntryActivity entry = answer("code-1", state);
        next(entry, HomeActivity.class);

        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppController.getInstance().getCurrentUser().isLoggedIn());
    }

    @Test
    public void qqSignInReachesTheServerOnce() {
        WXEntryActivity login = openLogin(launchApp());
        click(login, R.id.qq_icon);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // QQ login is started for result with this request code. The plain started-activity queue
        // is drained as well.
        assertEquals(10100, request.requestCode);
        shadowOf(login).getNextStartedActivity();

        // The response JSON handed back in the result extra, holding an openid and an access
        // token.
        Intent result = new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"openid\":\"qq-1\",\"access_token\":\"t\"}");
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
        next(login, HomeActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        // After a further 500 ms, no second activity has been started and the signed-in toast is
        // the latest one.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("qq登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppController.getInstance().getCurrentUser().isLoggedIn());
    }
}
