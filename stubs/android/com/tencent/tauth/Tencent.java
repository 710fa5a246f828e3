// Stand-in for the Tencent QQ SDK (login), written for this project; not the vendor's code.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 10100;
    public static final String KEY_RESPONSE = "key_response";
    private static final String KEY_CONSUMED = "key_consumed";

    private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();
    /** The instance whose login screen was started last; a login result is recorded on it. */
    private static Tencent loggingIn;

    private final String appId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * Only checks that a token was recorded, with no expiry kept, unlike the SDK, whose session
     * also needs the token to be unexpired.
     */
    public boolean isSessionValid() {
        return accessToken != null;
    }

    /**
     * QQ's login screen is started directly, so the start fails when QQ is not installed, while
     * the SDK falls back to a login web page.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        loggingIn = this;
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        boolean consumedBefore = data != null && data.getBooleanExtra(KEY_CONSUMED, false);
        if (!deliver(data, listener) && !consumedBefore) listener.onCancel();
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        deliver(data, listener);
    }

    /** Delivers the result's JSON once: the extra is removed and the intent marked consumed. */
    private static boolean deliver(Intent data, IUiListener listener) {
        if (data == null || !data.hasExtra(KEY_RESPONSE)) return false;
        String text = data.getStringExtra(KEY_RESPONSE);
        data.removeExtra(KEY_RESPONSE);
        data.putExtra(KEY_CONSUMED, true);
        JSONObject response;
        try {
            response = new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "Unable to parse the login response", text));
            return true;
        }
        String token = response.optString("access_token", "");
        if (loggingIn != null && !token.isEmpty()) {
            loggingIn.accessToken = token;
        }
        listener.onComplete(response);
        return true;
    }
}
