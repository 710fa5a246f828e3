/*
 * Shows a comment form whose submit button posts a review through RestClient while a loading
 * dialog covers the screen. On a successful response it brings ProductActivity forward with the
 * "to" extra naming the comment fragment, finishes, and slides out at the top. A failed response
 * is reported through AppController.noFailure, and a network failure shows a toast. The close
 * button and the back key both go through onBackPressed, so they share one exit animation.
 */
package com.taldavia.beston.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The comment form of the product page. A posted review returns to the product page's comment
 * tab.
 */
public class AddCommentActivity extends AppBaseActivity {
    /**
     * Built once in onCreate and shown only while a review post is pending, so submit relies on
     * onCreate having run.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        Typeface mFont = FontManager.getTypeface(this, "fonts/MaterialIcons.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.close_btn), mFont);

        progressDialog = new Dialog(this, R.style.LoadingDialog);
        // Not cancelable, so it stays up until one of the two callbacks below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);

        TextView closeBtn = (TextView) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView submitBtn = (TextView) findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        progressDialog.show();
        // The demo product page has no product id, so none is sent.
        RestClient.get().postReview(null).enqueue(new Callback<JsonObjectResponse>() {
            @Override
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                progressDialog.dismiss();
                // noFailure shows the server's error text itself, so only the success path needs
                // handling here.
                if (AppController.getInstance().noFailure(AddCommentActivity.this, response)) {
                    Intent intent = new Intent(AddCommentActivity.this, ProductActivity.class);
                    intent.putExtra("to", "ProductCommentFragment");
                    // REORDER_TO_FRONT brings an existing ProductActivity instance to the front
                    // rather than creating another one on top of it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                    // Called after finish so this exit uses the same stay and slide-out-top pair
                    // as onBackPressed.
                    overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
                }
            }

            @Override
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(AddCommentActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default transition right after the activity closes, so it leaves by sliding
        // out at the top.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
    }
}
