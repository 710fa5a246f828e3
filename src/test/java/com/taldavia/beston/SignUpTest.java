/*
 * Exercises the sign-up form on the login screen: sign-up by email, sign-up by phone with an SMS
 * code, the country picker and the password visibility toggle. Each test reaches the form through
 * openSignUp, which finds the sign-up entry by its string text and taps it.
 */
package com.taldavia.beston;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AppTestCase {

    private static WXEntryActivity openSignUp() {
        WXEntryActivity login = openLogin(launchApp());
        clickText(login.getWindow().getDecorView(), login.getString(R.string.sign_up_account));
        return login;
    }

    private static void waitForToast(String toast) {
        // Polls until the latest toast equals this text exactly; a toast that only contains it
        // does not count.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpByEmail() {
        WXEntryActivity login = openSignUp();
        String email = newEmail();
        type(login, R.id.signup_account_edit, email);
        type(login, R.id.signup_password_edit, "secret1");
        click(login, R.id.next_btn);
        HomeActivity home = next(login, HomeActivity.class);

        assertEquals("会员", text(home, R.id.profile_text));
        // Confirms the account exists on the server by signing in there with the same credentials;
        // the answer must carry a user.
        assertTrue(call("POST", "/api/v1/user/sign-in", "account=" + encode(email) + "&password=secret1", null).has("user"));
    }

    @Test
    public void signUpByPhoneWithTheSmsCode() {
        WXEntryActivity login = openSignUp();
        click(login, R.id.mobile_btn);
        String phone = "+61" + newPhone();
        type(login, R.id.signup_account_edit, phone);
        click(login, R.id.get_verify_code_text);
        // The code request must succeed before the wrong-code attempt, so the server holds a code
        // for this number.
        waitForToast("获取成功，请查看短信");

        type(login, R.id.signup_password_edit, "secret1");
        // Chooses a code sure to differ from the real one: 111111 if the real code is 000000, and
        // 000000 otherwise.
        type(login, R.id.verify_code_edit, "000000".equals(smsCode(phone)) ? "111111" : "000000");
        click(login, R.id.next_btn);
        waitForToast("验证码错误");

        // The real code, read back for this number, then completes sign-up and signs the user in.
        type(login, R.id.verify_code_edit, smsCode(phone));
        click(login, R.id.next_btn);
        next(login, HomeActivity.class);
        assertTrue(AppController.getInstance().getCurrentUser().isLoggedIn());
    }

    @Test
    public void countryPickerPutsTheChosenCountryOnTheForm() {
        WXEntryActivity login = openSignUp();
        click(login, R.id.mobile_btn);
        click(login, R.id.select_country);
        ListView countries = login.findViewById(R.id.country_list);

        // Tapping position 8 must leave the country list shown. Tapping position 9 closes it and
        // writes the country's name, a tab and its dialing code into the form.
        countries.performItemClick(null, 8, 8);
        waitFor(() -> true);
        assertTrue(shown(login, R.id.country_list));

        countries.performItemClick(null, 9, 9);
        waitFor(() -> !shown(login, R.id.country_list));
        assertEquals("新加坡\t+65", text(login, R.id.country_text));
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        WXEntryActivity login = openSignUp();
        EditText password = login.findViewById(R.id.signup_password_edit);
        password.setText("secret1");

        click(login, R.id.view_password_icon);
        // Only the variation bits are compared, using TYPE_MASK_VARIATION, because the input type
        // also carries class bits. Each tap of the eye icon switches between visible and hidden.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        click(login, R.id.view_password_icon);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }
}
