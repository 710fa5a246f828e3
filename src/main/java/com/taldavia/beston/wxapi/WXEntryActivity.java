/*
 * Hosts the sign-in screen: account and password login, WeChat and QQ login, and fragment-based
 * sign-up and password reset; it also receives WeChat SDK callbacks. Every successful login ends
 * the same way: the backend returns a User, which is stored in AppController, its id and token are
 * saved to the BestonPref preferences, and backToHome opens HomeActivity. The WeChat path spans
 * two instances of this activity: weChatIconClicked sends an auth request and finishes, and a
 * later instance gets the reply through handleIntent in onCreate, checks the static state, trades
 * the code for a token and then calls the backend. The clicked flag blocks repeated taps until
 * onResume or a failure clears it.
 */
package com.taldavia.beston.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.fragment.ForgetPasswordFragment;
import com.taldavia.beston.fragment.SignUpFragment;
import com.taldavia.beston.model.Country;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private static final String W_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String W_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private static final String Q_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    /**
     * Random state sent with the WeChat auth request and checked in onResp. It is static because
     * the sending instance finishes right after sending, so only a static field is still there
     * when a later instance in the same process handles the response.
     */
    private static String authState;

    private BaseUiListener tencentLoginListener;
    private IWXAPI api;
    private Tencent tencent;

    private EditText accountEdit;
    private EditText passwordEdit;

    /**
     * Guards the login, sign-up, forgot-password and WeChat actions against double taps. After a
     * successful login it stays true, because the activity finishes.
     */
    private boolean clicked;
    private Dialog progressDialog;
    private FragmentManager fm;
    private APIService apiService;

    /**
     * Written only after a successful login, with the keys "id" and "token".
     */
    public SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);

        // Walks the whole tree under the fragment container, so any touch outside an EditText
        // drops focus and hides the keyboard.
        setupUI(findViewById(R.id.fragment_container));

        fm = getSupportFragmentManager();

        // Must exist before handleIntent below: a WeChat response delivered there reaches
        // getAccessToken, which shows this dialog right away.
        progressDialog = new Dialog(this, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);

        Typeface faFont = FontManager.getTypeface(this, "fonts/fontawesome.ttf");
        Typeface imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.we_chat_icon), faFont);
        FontManager.markAsIconContainer(findViewById(R.id.qq_icon), faFont);
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(findViewById(R.id.account_icon), imFont);
        FontManager.markAsIconContainer(findViewById(R.id.password_icon), imFont);

        accountEdit = (EditText)findViewById(R.id.account_edit);
        passwordEdit = (EditText)findViewById(R.id.password_edit);

        api = WXAPIFactory.createWXAPI(this, W_APP_ID, false);
        // If this activity was started by WeChat, this dispatches to onReq or onResp during
        // onCreate. For an ordinary launch nothing is dispatched.
        api.handleIntent(getIntent(), this);

        tencent = Tencent.createInstance(Q_APP_ID, this);
        tencentLoginListener = new BaseUiListener();

        apiService = RestClient.get();

        sharedPreferences = getSharedPreferences("BestonPref", MODE_PRIVATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the QQ login result from the SDK's own activity to tencentLoginListener, which
        // then calls qqLogin.
        Tencent.onActivityResultData(requestCode,resultCode,data,tencentLoginListener);
        // Request code of Tencent API calls
        if(requestCode == 10100){
            Tencent.handleResultData(data, tencentLoginListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the guarded buttons whenever the screen returns, for example when a sign-up
        // fragment is popped. onBackPressed calls this too.
        clicked = false;

        // Replaces the shared selected country with a new Country instance each time this screen
        // resumes.
        AppController.getInstance().setSelectedCountry(new Country());
    }

    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Containers and plain views both get this listener, but EditTexts do not, so tapping
            // into a field keeps its focus. Example: in a layout holding an EditText and a Button,
            // the layout and the Button get the listener and the EditText does not.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // reach the view.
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
        // Pops the top fragment from the back stack if there is one; otherwise the activity
        // finishes.
        super.onBackPressed();

        AppController.getInstance().hideInput(this, getCurrentFocus());
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        // Called directly so that clicked and the selected country are reset after a fragment is
        // popped.
        onResume();
    }

    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    public void loginButtonClicked(View view) {
        if (!clicked) {
            clicked = true;
            progressDialog.show();

            String account = accountEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            // Runs asynchronously. clicked stays true while the request is in flight, so repeated
            // taps are ignored.
            apiService.signIn(account, password).enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    progressDialog.dismiss();
                    // noFailure decides whether the response counts as a success. On failure
                    // clicked is reset so the user can retry.
                    if (AppController.getInstance().noFailure(WXEntryActivity.this, response)) {
                        User user = response.body().user;
                        // A success without a user leaves clicked true and the screen as it is.
                        if (user != null) {
                            AppController.getInstance().setUser(user);
                            sharedPreferences.edit().putString("id", user.getId()).apply();
                            sharedPreferences.edit().putString("token", user.getAccess_token()).apply();
                            backToHome();
                        }
                    } else {
                        clicked = false;
                    }
                }

                @Override
                public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(WXEntryActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    clicked = false;
                }
            });
        }
    }

    public void signupClicked(View view) {
        if (!clicked) {
            clicked = true;
            SignUpFragment signUpFragment = new SignUpFragment();

            FragmentTransaction ft = fm.beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit, so going back slides
            // the other way.
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

            ft.replace(R.id.fragment_container, signUpFragment);
            // Adding to the back stack lets onBackPressed pop back to the login form rather than
            // close the activity.
            ft.addToBackStack("SignUpFragment");
            ft.commit();
        }
    }

    public void forgotPasswordClicked(View view) {
        if (!clicked) {
            clicked = true;
            ForgetPasswordFragment forgetPasswordFragment = new ForgetPasswordFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

            ft.replace(R.id.fragment_container, forgetPasswordFragment);
            ft.addToBackStack("ForgetPasswordFragment");
            ft.commit();
        }
    }

    public void weChatIconClicked(View view) {
        if (!clicked) {
            clicked = true;
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, W_APP_ID, false);
            }

            // When WeChat is not installed, clicked is reset so another login method can be
            // chosen.
            if (!api.isWXAppInstalled()) {
                Toast.makeText(this, "没有安装微信", Toast.LENGTH_SHORT).show();
                clicked = false;
            } else {
                api.registerApp(W_APP_ID);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // 130 random bits written in base 32, where each digit holds 5 bits, give at most
                // 26 characters; there are fewer if the leading bits are zero.
                authState = new BigInteger(130, new SecureRandom()).toString(32);
                req.state = authState;
                api.sendReq(req);

                // The result does not come back to this instance. It arrives in a new intent that
                // is handled through onCreate and onResp.
                finish();
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Any incoming WeChat request simply returns to the home screen.
        backToHome();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only ERR_OK is handled. Cancelled or denied responses do nothing further.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                SendAuth.Resp authResp = (SendAuth.Resp)baseResp;
                String expectedState = authState;
                // The state is cleared before the comparison, so each state value can match at
                // most one response, and a response with no request pending (null) never matches.
                authState = null;
                if (expectedState != null && expectedState.equals(authResp.state)) {
                    String code = authResp.code;
                    getAccessToken(code);
                }
                break;
            }
        }
    }

    /**
     * Trades the one-time authorization code for an openid and access token at WeChat's token
     * endpoint, then passes both to weChatLogin. The progress dialog stays up across both calls
     * until weChatLogin's callback dismisses it.
     */
    private void getAccessToken(String code) {
        progressDialog.show();

        Map<String, String> option = new HashMap<>();
        option.put("appid", W_APP_ID);
        option.put("secret", W_APP_SECRET);
        option.put("code", code);
        option.put("grant_type", "authorization_code");

        RestClient.getWeChat().getToken(option).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (AppController.getInstance().noFailure(WXEntryActivity.this, response)) {
                    try {
                        String res = response.body().string();
                        if (res != null) {
                            JSONObject jsonObject = new JSONObject(res);
                            // getString throws if either key is missing, for example when WeChat
                            // returns an error body. The catch below then only dismisses the
                            // dialog.
                            String openid = jsonObject.getString("openid");
                            String access_token = jsonObject.getString("access_token");
                            weChatLogin(openid, access_token);
                        } else {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(WXEntryActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the WeChat openid and token to the app's own backend, which answers with the app User.
     */
    private void weChatLogin(String openid, String token) {
        apiService.wechatLogin(openid, token).enqueue(new Callback<JsonObjectResponse>() {
            @Override
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                progressDialog.dismiss();
                if (AppController.getInstance().noFailure(WXEntryActivity.this, response)) {
                    User user = response.body().user;
                    if (user != null) {
                        AppController.getInstance().setUser(user);
                        sharedPreferences.edit().putString("id", user.getId()).apply();
                        sharedPreferences.edit().putString("token", user.getAccess_token()).apply();

                        Toast.makeText(WXEntryActivity.this, "微信登录成功", Toast.LENGTH_SHORT).show();

                        backToHome();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(WXEntryActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void qqIconClicked(View view) {
        // Starts a QQ login only when the SDK has no valid session. Unlike the other buttons, this
        // one is not guarded by clicked.
        if (!tencent.isSessionValid()) {
            tencent.login(this, "get_user_info", tencentLoginListener);
        }
    }

    /**
     * Receives the QQ login outcome. onComplete expects the response's string form to be a JSON
     * object holding openid and access_token.
     */
    private class BaseUiListener implements IUiListener{

        @Override
        public void onComplete(Object response) {
            doComplete(response);
        }

        private void doComplete(Object values) {
            String value = values.toString();
            try {
                JSONObject object = new JSONObject(value);
                String openId = object.getString("openid");
                String accessToken = object.getString("access_token");
                qqLogin(openId, accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {

        }
    }

    private void qqLogin(String id, String token) {
        // The dialog is shown here because the QQ path does not show it before the SDK returns.
        progressDialog.show();
        apiService.qqLogin(id, token).enqueue(new Callback<JsonObjectResponse>() {
            @Override
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                progressDialog.dismiss();
                if (AppController.getInstance().noFailure(WXEntryActivity.this, response)) {
                    User user = response.body().user;
                    if (user != null) {
                        AppController.getInstance().setUser(user);
                        sharedPreferences.edit().putString("id", user.getId()).apply();
                        sharedPreferences.edit().putString("token", user.getAccess_token()).apply();

                        Toast.makeText(WXEntryActivity.this, "qq登录成功", Toast.LENGTH_SHORT).show();

                        backToHome();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(WXEntryActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by every successful login path and by onReq. It marks the state as changed in
     * AppController before leaving.
     */
    public void backToHome() {
        AppController.getInstance().setStateChanged(true);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("to", "UserFragment");
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity: the activities above it are
        // removed and the intent, with its "to" extra, is delivered to that instance instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        // Removes this login screen so that back from home does not return to it.
        finish();
    }
}
