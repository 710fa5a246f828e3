/*
 * Covers signing in with an account and password, and a saved token that is no longer valid. Users
 * are created on the test server. A second, server-side sign-in is used to make the token from
 * creation stale.
 */
package com.taldavia.beston;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SignInTest extends AppTestCase {

    @Test
    public void staleTokenLeavesABlankUser() {
        String email = newEmail();
        JsonObject user = newUser(email, "secret1");
        // Signing in again on the server makes the token in user stale. Launching with that user
        // must end with the current user signed out and the profile showing the sign-in prompt.
        call("POST", "/api/v1/user/sign-in", "account=" + encode(email) + "&password=secret1", null);

        HomeActivity home = launchSignedIn(user);
        waitFor(() -> !AppController.getInstance().getCurrentUser().isLoggedIn());
        click(home, R.id.tab_user);

        assertEquals(home.getString(R.string.login_or_signup), text(home, R.id.profile_text));
    }

    @Test
    public void signInWithAccountAndPassword() {
        String email = newEmail();
        JsonObject user = newUser(email, "secret1");
        WXEntryActivity login = openLogin(launchApp());

        // A wrong password must give the error toast and leave the login screen open for the next
        // attempt.
        signIn(login, email, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        signIn(login, email, "secret1");
        HomeActivity signedIn = next(login, HomeActivity.class);

        // The saved id must match the created user. The saved token must differ from the one
        // issued at creation, because the screen's own sign-in obtained a new one.
        SharedPreferences prefs = login.getSharedPreferences("BestonPref", Context.MODE_PRIVATE);
        assertEquals(user.get("id").getAsString(), prefs.getString("id", null));
        assertFalse(user.get("access_token").getAsString().equals(prefs.getString("token", null)));
        assertEquals("会员", text(signedIn, R.id.profile_text));
    }
}
