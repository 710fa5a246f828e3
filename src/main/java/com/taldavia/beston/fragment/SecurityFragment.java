/*
 * Lets the user set a new password. The view has two password fields and a save button. save()
 * checks that the first field is non-empty and matches the second, then sends it through
 * RestClient's updateUser call. The progress dialog built in onCreate is shown at the start of
 * save() and dismissed on every exit path: failed validation, a server answer, or a network
 * failure. A successful response that carries a user replaces the user held by AppController, and
 * the screen then closes itself with a back press.
 */
package com.taldavia.beston.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecurityFragment extends Fragment {

    private Context context;
    private Dialog progressDialog;
    private EditText newPasswordEdit;
    private EditText newPasswordAgainEdit;

    public SecurityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // One dialog is built per fragment and reused by every save(). Because
        // setCancelable(false) stops the user from closing it with back while a request runs, each
        // branch of save() has to dismiss it itself.
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_security, container, false);

        Typeface imFont = FontManager.getTypeface(getActivity(), "fonts/icomoon.ttf");

        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);

        TextView saveBtn = (TextView) v.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        newPasswordEdit = (EditText) v.findViewById(R.id.new_password_edit);
        newPasswordAgainEdit = (EditText) v.findViewById(R.id.new_password_again_edit);

        return v;
    }

    private void save() {
        progressDialog.show();
        // The keyboard is hidden before either a toast or the server round trip, using whichever
        // view currently holds focus.
        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());

        // Both inputs are trimmed, so surrounding spaces are neither sent nor compared, and a
        // value made only of spaces counts as empty.
        String password = newPasswordEdit.getText().toString().trim();
        String passwordAgain = newPasswordAgainEdit.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            progressDialog.dismiss();
            Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(password, passwordAgain)) {
            progressDialog.dismiss();
            Toast.makeText(context, "输入密码不匹配", Toast.LENGTH_SHORT).show();
        } else {
            // The password travels as a query parameter of the relative path passed to updateUser.
            // Uri.encode turns characters that would split the query into percent escapes; for
            // example "a&b" becomes "a%26b".
            String url = "user?user[password]=" + Uri.encode(password);
            RestClient.get().updateUser(url).enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    progressDialog.dismiss();

                    // When noFailure returns false, this callback does nothing more, since the
                    // dialog has already been dismissed above.
                    if (AppController.getInstance().noFailure(context, response)) {
                        User user = response.body().user;

                        if (user != null) {
                            AppController.getInstance().setUser(user);

                            // The callback can arrive after the fragment has left its activity,
                            // when getActivity() is null. In that case the toast and the back
                            // navigation are skipped, but the user has already been stored in
                            // AppController.
                            if (getActivity() != null) {
                                Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
                                getActivity().onBackPressed();
                            }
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
}
