/*
 * Lets the user recover a password either by email or by phone, switching one form between two
 * modes with tab-like buttons. Email mode hides the new-password and code rows, and submit sends
 * only the account to the email endpoint. Phone mode shows them: getVerifyCode asks the server to
 * text a code to the typed number, and submit then sends the number, new password and code
 * together. isEmailRetrieve, set by the two mode switches, is the only state submit reads to pick
 * a request.
 */
package com.taldavia.beston.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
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
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPasswordFragment extends Fragment {

    private Context context;
    private TextView emailIndicator, mobileIndicator, viewPasswordIcon;
    private Button mobileRetrieveBtn, emailRetrieveBtn;
    private EditText accountEdit, verifyCodeEdit, passwordEdit;
    private LinearLayout setPassword, getVerifyCode;
    private Dialog progressDialog;
    private APIService apiService;
    /**
     * Starts false, but onCreateView clicks the email button, so the screen opens with it true.
     */
    private boolean isEmailRetrieve = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);
        apiService = RestClient.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forget_password, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.view_new_password_icon), imFont);
        mobileRetrieveBtn = (Button) v.findViewById(R.id.mobile_retrieve_btn);
        mobileRetrieveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveByMobile();
            }
        });
        emailRetrieveBtn = (Button) v.findViewById(R.id.email_retrieve_btn);
        emailRetrieveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveByEmail();
            }
        });
        mobileIndicator = (TextView) v.findViewById(R.id.mobile_retrieve_indicator);
        emailIndicator = (TextView) v.findViewById(R.id.email_retrieve_indicator);
        accountEdit = (EditText) v.findViewById(R.id.retrieve_account_edit);
        passwordEdit = (EditText) v.findViewById(R.id.set_new_password_edit);
        setPassword = (LinearLayout) v.findViewById(R.id.set_new_password);
        viewPasswordIcon = (TextView) v.findViewById(R.id.view_new_password_icon);
        viewPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPassword();
            }
        });
        getVerifyCode = (LinearLayout) v.findViewById(R.id.retrieve_verify_code);
        verifyCodeEdit = (EditText) v.findViewById(R.id.retrieve_verify_code_edit);
        TextView getVerifyCodeText = (TextView) v.findViewById(R.id.retrieve_verify_code_text);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });
        TextView submitBtn = (TextView) v.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Runs retrieveByEmail through its listener, so it must come after every view is bound,
        // because that method touches the password, code and account fields.
        emailRetrieveBtn.performClick();

        return v;
    }

    /**
     * Highlights the mobile tab, shows the password and code rows, clears the account and switches
     * it to a phone keyboard whose next focus is the new-password field. Unlike retrieveByEmail it
     * leaves the password and code fields as they are.
     */
    public void retrieveByMobile() {
        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());
        mobileRetrieveBtn.setTextColor(getResources().getColor(R.color.textBlack));
        mobileIndicator.setVisibility(View.VISIBLE);
        emailRetrieveBtn.setTextColor(getResources().getColor(R.color.textTranslucentLightGrey));
        emailIndicator.setVisibility(View.GONE);
        setPassword.setVisibility(View.VISIBLE);
        getVerifyCode.setVisibility(View.VISIBLE);
        accountEdit.setText("");
        accountEdit.setHint(getResources().getString(R.string.input_mobile));
        accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        accountEdit.setNextFocusDownId(R.id.set_new_password_edit);
        isEmailRetrieve = false;
    }

    /**
     * Clears the password and code fields before hiding their rows, so no values stay behind in
     * hidden fields, then sets the account for email input with a Done action.
     */
    public void retrieveByEmail() {
        passwordEdit.setText("");
        verifyCodeEdit.setText("");
        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());
        emailRetrieveBtn.setTextColor(getResources().getColor(R.color.textBlack));
        emailIndicator.setVisibility(View.VISIBLE);
        mobileRetrieveBtn.setTextColor(getResources().getColor(R.color.textTranslucentLightGrey));
        mobileIndicator.setVisibility(View.GONE);
        setPassword.setVisibility(View.GONE);
        getVerifyCode.setVisibility(View.GONE);
        accountEdit.setText("");
        accountEdit.setHint(getResources().getString(R.string.input_email));
        accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        accountEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        isEmailRetrieve = true;
    }

    /**
     * Uses the icon's current glyph as the toggle state: the no-view glyph switches to
     * visible-password input and the view glyph, and any other glyph switches back. After each
     * change of input type the cursor is put back at the end of the text.
     */
    public void viewPassword() {
        if (viewPasswordIcon.getText().equals(getText(R.string.im_no_view))) {
            viewPasswordIcon.setText(R.string.im_view);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEdit.setSelection(passwordEdit.getText().length());
        } else {
            viewPasswordIcon.setText(R.string.im_no_view);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setSelection(passwordEdit.getText().length());
        }
    }

    /**
     * Reads the phone number from the shared account field and sends no progress dialog; it can be
     * called in either mode, although only phone mode shows its button.
     */
    public void getVerifyCode() {
        String phone = accountEdit.getText().toString().trim();
        // The phone number is percent-encoded so it cannot add or alter query parameters
        String url = "user/get-message-code?user[phone]=" + Uri.encode(phone);
        // The request uses a relative path built here; an accepted answer shows a toast telling
        // the user to check their text messages, and a network failure shows a toast asking them
        // to check their connection.
        apiService.getMessageCode(url).enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (AppController.getInstance().noFailure(context, response)) {
                    Toast.makeText(context, "获取成功，请查看短信", Toast.LENGTH_SHORT).show();
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is shown before the branch, and each of the four callbacks closes it, so both
     * outcomes of both requests release the screen.
     */
    public void submit() {
        progressDialog.show();
        String account = accountEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (isEmailRetrieve) {
            // Email mode sends only the account; an accepted answer tells the user to check their
            // mail.
            apiService.forgetPasswordEmail(account).enqueue(new Callback<ResponseBody>() {
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    progressDialog.dismiss();
                    if (AppController.getInstance().noFailure(context, response)) {
                        Toast.makeText(context, "提交成功，请查看邮件", Toast.LENGTH_SHORT).show();
                    }
                }
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The single password field is sent twice, as the new password and as its
            // confirmation, followed by the texted code.
            apiService.forgetPasswordPhone(account, password, password, verifyCode)
                    .enqueue(new Callback<ResponseBody>() {
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    progressDialog.dismiss();
                    if (AppController.getInstance().noFailure(context, response)) {
                        Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                    }
                }
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
