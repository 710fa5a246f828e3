/*
 * Shows a store web page in a WebView under a native header. The header shows a logo on the home
 * page, and a back button with the page title elsewhere. Links followed by the page are not loaded
 * in place: each one opens as a new instance of this fragment added on the activity's back stack.
 * Store pages over https are loaded with AppController's headers, other URLs without them. Page
 * scripts reach the app through a bridge named Beston that opens the address screen or the login
 * activity. onResume reloads the page once when AppController reports a changed state.
 */
package com.taldavia.beston.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment {
    private Context context;
    private WebView webView;
    private TextView backBtn;
    private TextView loading;
    private TextView pageTitle;
    private TextView space;
    private ImageView titleImg;
    private Dialog progressDialog;

    private static final String NEW_URL = "NEW_URL";
    private String webUrl;

    /**
     * The URL travels in the arguments bundle, so it survives when the fragment is re-created;
     * onCreate reads it back.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(NEW_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            webUrl = getArguments().getString(NEW_URL);
        } else {
            // Without arguments, the store's root page is shown.
            webUrl = "https://www.store.example";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_web_view, container, false);

        // Mark certain views as icon containers
        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        Typeface faFont = FontManager.getTypeface(context, "fonts/fontawesome.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.shopping_cart_icon), faFont);

        // Bind views
        loading = (TextView) v.findViewById(R.id.loading_text);
        pageTitle = (TextView) v.findViewById(R.id.title);
        backBtn = (TextView) v.findViewById(R.id.back_btn);
        space = (TextView) v.findViewById(R.id.space);
        titleImg = (ImageView) v.findViewById(R.id.title_img);

        // Attach an click to the shopping cart icon
        TextView shoppingCart = (TextView) v.findViewById(R.id.shopping_cart_icon);
        shoppingCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart loads the order page directly in this WebView, always with the account
                // headers.
                webView.loadUrl("https://www.store.example/orders/new", AppController.getInstance().getHeaders());
            }
        });

        // Attach an click to the back button
        webView = (WebView) v.findViewById(R.id.web_view);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside BaseFragmentActivity, Back is handed to the activity. Elsewhere the
                // WebView steps back through its own history, and the back button and spacer are
                // hidden once no earlier page remains.
                if (getActivity() instanceof BaseFragmentActivity) {
                    getActivity().onBackPressed();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        if(!webView.canGoBack()){
                            backBtn.setVisibility(View.GONE);
                            space.setVisibility(View.GONE);
                        } else {
                            backBtn.setVisibility(View.VISIBLE);
                            space.setVisibility(View.VISIBLE);
                        }
                    }

                }
                // Also pops one stacked fragment when any exists, such as a page fragment added by
                // shouldOverrideUrlLoading; with an empty stack only the steps above apply.
                if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the bridge to page scripts under the name Beston; postMessage is its only method
        // annotated for JavaScript access.
        webView.addJavascriptInterface(new WebAppInterface(context), "Beston");

        // Prevent pages from opening in the default browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest (final WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading.setVisibility(View.VISIBLE);
                pageTitle.setText("");
                // The header layout follows the URL being started. The home page clears the
                // WebView history so back navigation inside this view cannot go past it.
                if (isHomePage(url)) {
                    backBtn.setVisibility(View.GONE);
                    space.setVisibility(View.GONE);
                    titleImg.setVisibility(View.VISIBLE);
                    pageTitle.setVisibility(View.GONE);
                    webView.clearHistory();
                } else {
                    backBtn.setVisibility(View.VISIBLE);
                    space.setVisibility(View.VISIBLE);
                    titleImg.setVisibility(View.GONE);
                    pageTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each load the page's script is invoked through the bridge name. The cache,
                // including disk files, is then cleared so the next load fetches fresh content.
                webView.loadUrl("javascript:Beston.postMessage()");
                webView.clearCache(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the error page with a blank one, whose title onReceivedTitle shows as
                // empty.
                webView.loadUrl("about:blank");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The header state here comes from this fragment's own webUrl, not the clicked
                // URL; the new fragment sets its own header when its page starts.
                if (isHomePage(webUrl)) {
                    backBtn.setVisibility(View.GONE);
                    space.setVisibility(View.GONE);
                    titleImg.setVisibility(View.VISIBLE);
                    pageTitle.setVisibility(View.GONE);
                    webView.clearHistory();
                } else {
                    backBtn.setVisibility(View.VISIBLE);
                    space.setVisibility(View.VISIBLE);
                    titleImg.setVisibility(View.GONE);
                    pageTitle.setVisibility(View.VISIBLE);
                }
                WebViewFragment webViewFragment = newInstance(url);
                // The new fragment is added over this one instead of replacing it, under a back
                // stack entry named by the URL. Returning true stops this WebView from navigating
                // itself.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.web_container, webViewFragment).addToBackStack(url).commit();

                return true;
            }
        });

        // Customize some dialogs that come from the web view
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String currentTitle = webView.getTitle();
                // A blank page or the WebView's built-in error page gets an empty header title.
                if (TextUtils.equals(currentTitle, "about:blank") || TextUtils.equals(currentTitle, "Web page not available")) {
                    pageTitle.setText("");
                } else {
                    pageTitle.setText(currentTitle);

                }
            }

            @Override
            public void onProgressChanged (WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The loading text hides once progress passes 70 of 100 and reappears at the next
                // onPageStarted.
                if (newProgress > 70) {
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                final JsResult res = result;
                AppController.getInstance().showMessage(context, message, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        res.confirm();
                        dialog.dismiss();
                    }
                }, null);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The positive button confirms and the negative one cancels, which the page sees
                // as true or false from confirm().
                AppController.getInstance().showMessage(context, message, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });

        // Load the page into the web view
        loadPage(webUrl);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Alert the user if there is no internet connection
        if (!isNetworkAvailable()) {
            Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }

        if (AppController.getInstance().isStateChanged()) {
            // The flag is cleared before reloading, so one state change causes one reload.
            AppController.getInstance().setStateChanged(false);
            loadPage(webUrl);
        }
    }

    // Loads a page, attaching the account headers only for the store's own pages over https
    private void loadPage(String url) {
        if (isStorePage(url)) {
            webView.loadUrl(url, AppController.getInstance().getHeaders());
        } else {
            webView.loadUrl(url);
        }
    }

    private boolean isStorePage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme)
                && "www.store.example".equalsIgnoreCase(uri.getHost());
    }

    // Checks if the device is connected the internet
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public class WebAppInterface {
        Context appContext;

        WebAppInterface(Context context) {
            appContext = context;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String action = jsonObject.getString("action");
                String content = jsonObject.getString("content");
                if (TextUtils.equals(action, "redirect")) {
                    if (TextUtils.equals(content, "delivery_infos")) {
                        Intent intent = new Intent(appContext, BaseFragmentActivity.class);
                        intent.putExtra("Fragment", "AddressFragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else if (TextUtils.equals(content, "user_login")) {
                        Intent intent = new Intent(appContext, WXEntryActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isHomePage(String url) {
        boolean ret = true;
        if (url != null) {
            int position = url.lastIndexOf("/");
            if (position != url.length() - 1) {
                url += "/";
                position = url.lastIndexOf("/");
            }
            ret = TextUtils.equals(url.substring(0, position), "https://www.store.example");
        }
        return ret;
    }
}
