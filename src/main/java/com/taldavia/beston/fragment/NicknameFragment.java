/*
 * Lets the user change their nickname, which is stored as the user's fullname. onCreate builds a
 * loading dialog and the API service; onCreateView shows the current name as a hint and wires the
 * save button to save(). save trims the input and rejects empty text with a toast. Otherwise it
 * sends the URL-encoded name through updateUser; a successful reply stores the returned user in
 * AppController and goes back. The dialog is shown at the start of save and dismissed on each exit
 * path.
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
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NicknameFragment extends Fragment {

    private Context context;

    private EditText nicknameEdit;

    private Dialog progressDialog;

    private APIService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        progressDialog = new Dialog(context, R.style.LoadingDialog);
        // Not cancelable, so the back key cannot close it; only save() or a request callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);
        apiService = RestClient.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nickname, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        // Renders the back button's text with the icomoon icon font.
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);

        TextView saveBtn = (TextView) v.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        nicknameEdit = (EditText) v.findViewById(R.id.nickname_edit);
        User user = AppController.getInstance().getCurrentUser();
        // The current name is a hint, not text, so the field starts empty and saving without
        // typing is rejected. This assumes AppController already holds a current user.
        nicknameEdit.setHint(user.getFullname());

        return v;
    }

    private void save() {
        progressDialog.show();

        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());

        // Trimming makes whitespace-only input count as empty.
        String name = nicknameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            progressDialog.dismiss();
            Toast.makeText(context, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
        } else {

            // Uri.encode keeps spaces and non-ASCII characters intact in the query; for example
            // "Ann Lee" is sent as user[fullname]=Ann%20Lee.
            String url = "user?user[fullname]="+Uri.encode(name);

            apiService.updateUser(url)
                    .enqueue(new Callback<JsonObjectResponse>() {
                        @Override
                        public void onResponse(Call<JsonObjectResponse> call,
                                               Response<JsonObjectResponse> response) {
                            // Dismissed before any check so the dialog closes whether or not the
                            // update succeeded.
                            progressDialog.dismiss();

                            // The body is read only when noFailure accepts the response. A body
                            // without a user leaves the screen open with no message.
                            if (AppController.getInstance().noFailure(context, response)) {
                                User user = response.body().user;
                                if (user != null) {
                                    AppController.getInstance().setUser(user);

                                    Toast.makeText(context, "\u6635\u79f0\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show();

                                    // The fragment may have been detached while the request ran,
                                    // in which case there is no activity to go back from.
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                            // Reached on network or conversion errors; the dialog is closed before
                            // the toast.
                            progressDialog.dismiss();

                            Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }


}
