/*
 * Picks a single fragment from the "Fragment" extra and puts it into fragment_container. The
 * choices are the address list, or a WebViewFragment loaded with one of RestClient's fixed pages
 * or with the product url from the "url" extra. Going back always slides out to the right.
 */
package com.taldavia.beston.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.taldavia.beston.R;
import com.taldavia.beston.fragment.AddressFragment;
import com.taldavia.beston.fragment.WebViewFragment;
import com.taldavia.beston.service.RestClient;

/**
 * Hosts the one page named by the "Fragment" extra: the address list or a web page. Web pages
 * opened from a page are stacked in web_container.
 */
public class BaseFragmentActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_fragment);

        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // already shown, and replacing it again would reset it.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("Fragment");
            Fragment fragment = null;
            if (TextUtils.equals(name, "AddressFragment")) {
                fragment = new AddressFragment();
            } else if (TextUtils.equals(name, "AboutWebViewFragment")) {
                fragment = WebViewFragment.newInstance(RestClient.ABOUT);
            } else if (TextUtils.equals(name, "AgreementWebViewFragment")) {
                fragment = WebViewFragment.newInstance(RestClient.AGREEMENT);
            } else if (TextUtils.equals(name, "OrderWebViewFragment")) {
                fragment = WebViewFragment.newInstance(RestClient.ORDERS);
            } else if (TextUtils.equals(name, "ProductWebViewFragment")) {
                // Unlike the fixed pages above, the product page's address comes from the caller
                // in the "url" extra.
                fragment = WebViewFragment.newInstance(getIntent().getStringExtra("url"));
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides out to the right, the reverse of the left-hand slide used to open these screens.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
