/*
 * Robolectric tests of the forgot-password form that opens from the login screen's forgot-password
 * text. One test resets by email and the other by phone with an SMS code. Each test first makes
 * its own account, then uses the same retrieve-account field and submit button, and judges each
 * step by the text of the latest toast.
 */
package com.taldavia.beston;

import android.text.InputType;
import android.widget.EditText;

import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordTest extends AppTestCase {

    /**
     * Returns the login activity itself, because the form is shown inside it rather than in a new
     * activity, so later steps look up the form's views on this same activity.
     */
    private static WXEntryActivity openForgotPassword() {
        WXEntryActivity login = openLogin(launchApp());
        clickText(login.getWindow().getDecorView(), login.getString(R.string.forgot_password));
        return login;
    }

    private static void submitAndWaitFor(WXEntryActivity login, String toast) {
        click(login, R.id.submit_btn);
        // Only the latest toast is compared, so a leftover toast with the same text would also
        // pass; the steps here expect different texts each time.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetMailGoesOnlyToAKnownEmail() {
        String email = newEmail();
        newUser(email, "secret1");
        WXEntryActivity login = openForgotPassword();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, // an email keyboard
                ((EditText) login.findViewById(R.id.retrieve_account_edit)).getInputType());

        // A fresh address that was never registered is tried first and must be refused, so the
        // mail line checked below can only come from the second submit.
        type(login, R.id.retrieve_account_edit, newEmail());
        submitAndWaitFor(login, "该邮箱未注册");

        type(login, R.id.retrieve_account_edit, email);
        submitAndWaitFor(login, "提交成功，请查看邮件");
        assertTrue(consoleText().contains("Mail to " + email + ": reset your password"));
    }

    @Test
    public void phoneResetWithTheSmsCodeThenSignIn() {
        String phone = newPhone();
        // %5B and %5D are the URL-encoded brackets of user[phone]; the code is requested before
        // sign-up so that the sign-up body can carry it through smsCode.
        call("GET", "/api/v1/user/get-message-code?user%5Bphone%5D=" + phone, null, null);
        call("POST", "/api/v1/user/sign-up-phone", "user[phone]=" + phone + "&user[password]=old1"
                + "&user[password_confirmation]=old1&user[message_code]=" + smsCode(phone), null);
        WXEntryActivity login = openForgotPassword();

        // Switches the form to phone mode first, so the same retrieve-account field then takes the
        // phone number and the code button asks for an SMS.
        click(login, R.id.mobile_retrieve_btn);
        type(login, R.id.retrieve_account_edit, phone);
        click(login, R.id.retrieve_verify_code_text);
        waitFor(() -> "获取成功，请查看短信".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.set_new_password_edit, "new1");
        type(login, R.id.retrieve_verify_code_edit, smsCode(phone));
        submitAndWaitFor(login, "提交成功");

        // Back leaves the form for the sign-in view in the same activity; reaching HomeActivity
        // with the new password shows the reset took effect.
        login.onBackPressed();
        signIn(login, phone, "new1");
        next(login, HomeActivity.class);
    }
}
