/*
 * Hosts the market web page. onCreate fixes the page address, and onCreateView puts a
 * WebViewFragment for it into the web_container slot. The inner WebAppInterface exposes
 * postMessage to page JavaScript. A JSON message whose action is "redirect" opens either the
 * delivery-info screen (BaseFragmentActivity with AddressFragment) or the login activity, each
 * with its own transition.
 */
package com.taldavia.beston.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MarketFragment extends Fragment {

    private Context context;
    private TextView title;
    private TextView backBtn;

    private WebView marketWeb;
    private String marketUrl;

    private Dialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        marketUrl = "http://www.market.example";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_market, container, false);

        WebViewFragment fragment = WebViewFragment.newInstance(marketUrl);
        // The child fragment manager ties the web fragment's lifecycle to this fragment; replace
        // keeps one copy in the container when the view is recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.web_container, fragment).commit();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class WebAppInterface {
        Context c;

        WebAppInterface(Context c) {
            this.c = c;
        }

        /**
         * Handles redirect messages posted by the web page
         */
        @JavascriptInterface
        public void postMessage(String jsonStr) {
            // getString throws JSONException when "action" or "content" is missing, so such
            // messages are only logged. Any other action or content value does nothing. For
            // example, {"action":"redirect","content":"user_login"} opens WXEntryActivity.
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                String action = jsonObject.getString("action");
                String content = jsonObject.getString("content");
                if (TextUtils.equals(action, "redirect")) {
                    if (TextUtils.equals(content, "delivery_infos")) {
                        Intent intent = new Intent(c, BaseFragmentActivity.class);
                        // The target fragment is named through the "Fragment" extra rather than a
                        // separate activity class.
                        intent.putExtra("Fragment", "AddressFragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                    } else if (TextUtils.equals(content, "user_login")) {
                        Intent intent = new Intent(c, WXEntryActivity.class);
                        startActivity(intent);
                        // The login screen slides in from the top while the current screen stays
                        // in place.
                        getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
