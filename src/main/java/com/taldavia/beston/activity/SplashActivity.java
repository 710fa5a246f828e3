/*
 * Shows a splash layout for 800 ms, then restores a saved session from "BestonPref" and loads the
 * user before opening HomeActivity. Every path leads to GotoHomeActivity: missing credentials, any
 * response, or a network failure. So once the delayed runnable runs, the splash always moves on.
 */
package com.taldavia.beston.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.taldavia.beston.R;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppBaseActivity {
    private SharedPreferences sharedPreferences;
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String id = sharedPreferences.getString("id", null);
            String token = sharedPreferences.getString("token", null);
            // Both the id and the token are required. If either is missing, the app goes straight
            // home without a network call.
            if (id != null && token != null) {
                // The id and token are set on the current user before the request is enqueued.
                AppController.getInstance().getCurrentUser().setId(id);
                AppController.getInstance().getCurrentUser().setAccess_token(token);
                RestClient.get().getUser().enqueue(new Callback<JsonObjectResponse>() {
                    @Override
                    public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                        // A null body and a body without a user both reset the current user to an
                        // empty User.
                        if (response.body() != null) {
                            User user = response.body().user;
                            if (user != null) {
                                AppController.getInstance().setUser(user);
                            } else {
                                AppController.getInstance().setUser(new User());
                            }
                        } else {
                            AppController.getInstance().setUser(new User());
                        }
                        GotoHomeActivity();
                    }

                    @Override
                    public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                        // On failure the current user is left holding only the id and token set
                        // above.
                        GotoHomeActivity();
                    }
                });
            } else {
                GotoHomeActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sharedPreferences = getSharedPreferences("BestonPref", MODE_PRIVATE);
        // The delayed runnable is posted on the main-thread Handler created with the activity.
        handler.postDelayed(runnable, 800);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay cancels the pending start of the home screen.
        handler.removeCallbacks(runnable);
    }

    private void GotoHomeActivity() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and clears anything above it.
        // finish then removes the splash, so the back key does not return to it.
        handler.removeCallbacks(runnable);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        finish();
    }
}
