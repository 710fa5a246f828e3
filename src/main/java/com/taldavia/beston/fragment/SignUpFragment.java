/*
 * Sign-up form that registers a user either by email or by phone number with an SMS code. The
 * isEmailSignUp flag, set by signupByEmail and signupByMobile, decides which rows are visible and
 * which API call goNext makes. The view starts in email mode because onCreateView ends with a
 * simulated click on the email tab. Choosing a country adds CountryFragment on top. A back stack
 * listener registered in onCreate then copies AppController's selected country into the country
 * label. A successful sign-up stores the returned user in AppController, saves its id and token in
 * the host activity's preferences, and asks the host to return home. The casts to WXEntryActivity
 * mean this fragment must be hosted by that activity.
 */
package com.taldavia.beston.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.model.Country;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.wxapi.WXEntryActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpFragment extends Fragment {

    private Context context;
    private Dialog progressDialog;
    private APIService apiService;
    private SharedPreferences sharedPreferences;

    private Button mobileSignupBtn;
    private Button emailSignupBtn;
    private TextView mobileIndicator;
    private TextView emailIndicator;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView viewPasswordIcon;
    private TextView countryText;
    private LinearLayout selectCountry;
    private EditText verifyCodeEdit;
    private LinearLayout getVerifyCode;

    private FragmentManager fm;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * The flag stays false until onCreateView clicks the email tab; from then on it matches
     * whichever tab is highlighted.
     */
    private boolean isEmailSignUp = false;

    public SignUpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        fm = getActivity().getSupportFragmentManager();

        // 从国家选择页返回至注册页时更新国家
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            // This runs on every back stack change, including pushes, not only on the return from
            // the country list. A null name or code becomes empty. With name "China" and code
            // "+86", the label reads "China\t+86". When both are null, info is "\t", which trims
            // to empty, so the label keeps its old text.
            public void onBackStackChanged() {
                Country country = AppController.getInstance().getSelectedCountry();
                String name = country.getName() == null ? "" : country.getName();
                String code = country.getCode() == null ? "" : country.getCode();
                String info = name + "\t" + code;
                if (!TextUtils.isEmpty(info.trim()))
                    countryText.setText(info);
            }
        };
        // The listener is registered on the activity's manager, not a child manager, so onDestroy
        // has to remove it.
        fm.addOnBackStackChangedListener(backStackListener);

        // One non-cancelable loading dialog is shared by both network calls; each call's callbacks
        // dismiss it.
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);

        apiService = RestClient.get();

        // The preferences are read straight from a field on the host activity, which is why the
        // host must be a WXEntryActivity.
        sharedPreferences = ((WXEntryActivity) context).sharedPreferences;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");

        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.icon_down), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.view_password_icon), imFont);

        // 注册方式

        mobileSignupBtn = (Button) v.findViewById(R.id.mobile_btn);
        mobileSignupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupByMobile();
            }
        });

        emailSignupBtn = (Button) v.findViewById(R.id.email_btn);
        emailSignupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupByEmail();
            }
        });

        mobileIndicator = (TextView) v.findViewById(R.id.mobile_signup_indicator);
        emailIndicator = (TextView) v.findViewById(R.id.email_signup_indicator);

        // 注册账号

        accountEdit = (EditText) v.findViewById(R.id.signup_account_edit);
        passwordEdit = (EditText) v.findViewById(R.id.signup_password_edit);

        viewPasswordIcon = (TextView) v.findViewById(R.id.view_password_icon);
        viewPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPassword();
            }
        });

        // 国家

        countryText = (TextView) v.findViewById(R.id.country_text);

        selectCountry = (LinearLayout) v.findViewById(R.id.select_country);
        selectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCountry();
            }
        });

        // 验证码

        verifyCodeEdit = (EditText) v.findViewById(R.id.verify_code_edit);

        // 获取验证码

        getVerifyCode = (LinearLayout) v.findViewById(R.id.get_verify_code);
        TextView getVerifyCodeText = (TextView) v.findViewById(R.id.get_verify_code_text);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getVerifyCode();
            }
        });

        // 下一步

        TextView nextBtn = (TextView) v.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        // BestOn平台使用协议

        TextView bestonAgreement = (TextView) v.findViewById(R.id.bestonAgreement);
        bestonAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreementClicked();
            }
        });

        // performClick runs signupByEmail, so every new view opens in email mode with the country
        // and code rows hidden. It must come after all the fields are bound, because signupByEmail
        // uses them.
        emailSignupBtn.performClick();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener here matches its registration in onCreate and stops it from firing
        // after this fragment is destroyed.
        fm.removeOnBackStackChangedListener(backStackListener);
    }

    public void signupByMobile() {
        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());

        // The chosen tab gets black text and a visible underline; the other tab is greyed and its
        // indicator removed.
        mobileSignupBtn.setTextColor(getResources().getColor(R.color.textBlack));
        mobileIndicator.setVisibility(View.VISIBLE);
        emailSignupBtn.setTextColor(getResources().getColor(R.color.textTranslucentLightGrey));
        emailIndicator.setVisibility(View.GONE);

        selectCountry.setVisibility(View.VISIBLE);
        getVerifyCode.setVisibility(View.VISIBLE);

        // Switching tabs clears the account and password fields, so values typed for one mode do
        // not carry over to the other.
        accountEdit.setText("");
        accountEdit.setHint(getResources().getString(R.string.input_mobile));

        passwordEdit.setText("");

        // The phone input type brings up a number keyboard. Setting next-focus-down on the
        // password field moves focus from the password to the verification code field.
        accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordEdit.setNextFocusDownId(R.id.verify_code_edit);

        isEmailSignUp = false;
    }

    public void signupByEmail() {
        // The code field is cleared only when switching to email, because this mode hides it and
        // goNext does not send it.
        verifyCodeEdit.setText("");

        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());

        emailSignupBtn.setTextColor(getResources().getColor(R.color.textBlack));
        emailIndicator.setVisibility(View.VISIBLE);
        mobileSignupBtn.setTextColor(getResources().getColor(R.color.textTranslucentLightGrey));
        mobileIndicator.setVisibility(View.GONE);

        selectCountry.setVisibility(View.GONE);
        getVerifyCode.setVisibility(View.GONE);

        accountEdit.setText("");
        accountEdit.setHint(getResources().getString(R.string.input_email));

        passwordEdit.setText("");

        accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // IME_ACTION_DONE makes the keyboard's action key on the password field finish input,
        // since the code field is hidden in this mode.
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        isEmailSignUp = true;
    }

    public void getCountry() {
        CountryFragment countryFragment = new CountryFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top,
                R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        // add rather than replace keeps this form, and what was typed into it, alive under the
        // country list. Popping the entry shows the form again and fires the back stack listener.
        transaction.add(R.id.fragment_container, countryFragment);
        transaction.addToBackStack("CountryFragment");
        transaction.commit();
    }

    public void viewPassword() {
        // The icon's own text doubles as the toggle state. While it shows the no-view glyph the
        // password is masked, so this branch reveals it and switches the glyph.
        if (viewPasswordIcon.getText().equals(getText(R.string.im_no_view))) {
            viewPasswordIcon.setText(R.string.im_view);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The selection is set to the end of the text so that, after the input type changes,
            // the cursor stays after the last character.
            passwordEdit.setSelection(passwordEdit.getText().length());
        } else {
            viewPasswordIcon.setText(R.string.im_no_view);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setSelection(passwordEdit.getText().length());
        }
    }

    public void getVerifyCode() {
        progressDialog.show();
        String phone = accountEdit.getText().toString().trim();

        // The trimmed phone number is sent as a URL-encoded query parameter on the relative path
        // given to getMessageCode.
        String url = "user/get-message-code?user[phone]=" + Uri.encode(phone);

        apiService.getMessageCode(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The success toast tells the user to look for the SMS. Whatever the outcome, the
                // dialog is dismissed after the check.
                if (AppController.getInstance().noFailure(context, response)) {
                    Toast.makeText(context, "获取成功，请查看短信", Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void goNext() {
        // The dialog is shown before the inputs are read, and each callback below dismisses it.
        // The three values are only trimmed here, with no other checks, before being sent.
        progressDialog.show();
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();

        if (isEmailSignUp) {
            // The same password value fills two parameters of signUpEmail. The verification code
            // is not sent in email mode.
            apiService.signUpEmail(account, password, password).enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    progressDialog.dismiss();

                    if (AppController.getInstance().noFailure(context, response)) {
                        // The body is read only once noFailure passes. A response whose user is
                        // null leaves the form open with the dialog closed.
                        User user = response.body().user;

                        if (user != null) {
                            AppController.getInstance().setUser(user);
                            // Each apply() commits asynchronously, so the id and token are
                            // readable from the preferences at once but reach disk later.
                            sharedPreferences.edit().putString("id", user.getId()).apply();
                            sharedPreferences.edit().putString("token", user.getAccess_token()).apply();

                            // 返回首页
                            ((WXEntryActivity) context).backToHome();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Phone sign-up also sends the trimmed SMS code. Its success path stores the user and
            // credentials exactly as the email branch does.
            apiService.signUpPhone(account, password, password, verifyCode).enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    progressDialog.dismiss();

                    if (AppController.getInstance().noFailure(context, response)) {
                        User user = response.body().user;

                        if (user != null) {
                            AppController.getInstance().setUser(user);
                            sharedPreferences.edit().putString("id", user.getId()).apply();
                            sharedPreferences.edit().putString("token", user.getAccess_token()).apply();

                            ((WXEntryActivity) context).backToHome();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void agreementClicked() {
        // The platform agreement opens as a web view inside BaseFragmentActivity, chosen by the
        // "Fragment" extra, with the same slide-in animation as About in the settings screen.
        Intent intent = new Intent(context, BaseFragmentActivity.class);
        intent.putExtra("Fragment", "AgreementWebViewFragment");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
