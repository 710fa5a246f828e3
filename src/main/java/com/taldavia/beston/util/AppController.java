package com.taldavia.beston.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.taldavia.beston.model.Country;
import com.taldavia.beston.model.DeliveryInfo;
import com.taldavia.beston.model.Manufacturer;
import com.taldavia.beston.model.Tracking;
import com.taldavia.beston.model.User;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

/**
 * The application: holds the signed-in user and what one screen hands to the next (the picked
 * country, address, tracking stop and route), and the small helpers the screens share.
 */
public class AppController extends Application {

    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static int SCREEN_HEIGHT;

    private static AppController instance;

    private User user = new User();
    private Country selectedCountry = new Country();
    private DeliveryInfo selectedDeliveryInfo = new DeliveryInfo();
    private Tracking selectedTracking = new Tracking();
    private ArrayList<Tracking> selectedTrackingRoute = new ArrayList<>();
    private boolean stateChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
    }

    public static AppController getInstance() {
        return instance;
    }

    public static int getPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                instance.getResources().getDisplayMetrics());
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(Country country) {
        this.selectedCountry = country;
    }

    public DeliveryInfo getSelectedDeliveryInfo() {
        return selectedDeliveryInfo;
    }

    public void setSelectedDeliveryInfo(DeliveryInfo deliveryInfo) {
        this.selectedDeliveryInfo = deliveryInfo;
    }

    public Tracking getSelectedTracking() {
        return selectedTracking;
    }

    public void setSelectedTracking(Tracking tracking) {
        this.selectedTracking = tracking;
    }

    public ArrayList<Tracking> getSelectedTrackingRoute() {
        return selectedTrackingRoute;
    }

    public void setSelectedTrackingRoute(ArrayList<Tracking> route) {
        this.selectedTrackingRoute = route;
    }

    /**
     * A stop of the product page's track, handed to the map as the tracking stop it shows.
     */
    public void setSelectedManufacturer(Manufacturer manufacturer) {
        this.selectedTracking = toTracking(manufacturer);
    }

    /**
     * The product page's whole track, handed to the map as the route it shows.
     */
    public void setSelectedTrack(ArrayList<Manufacturer> manufacturers) {
        ArrayList<Tracking> route = new ArrayList<>();
        for (Manufacturer manufacturer : manufacturers) {
            route.add(toTracking(manufacturer));
        }
        this.selectedTrackingRoute = route;
    }

    private Tracking toTracking(Manufacturer manufacturer) {
        Tracking tracking = new Tracking();
        tracking.setLocation(manufacturer.getManufacturer_location());
        tracking.setLatitude(manufacturer.getManufacturer_location_latitude());
        tracking.setLongitude(manufacturer.getManufacturer_location_longitude());
        return tracking;
    }

    /**
     * True after a sign-in or sign-out, until a web page has reloaded for it.
     */
    public boolean isStateChanged() {
        return stateChanged;
    }

    public void setStateChanged(boolean stateChanged) {
        this.stateChanged = stateChanged;
    }

    /**
     * The account headers for the store's web pages, sent under the same rule as RestClient's.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (user.getId() != null && user.getAccess_token() != null) {
            headers.put("X-USER-ID", user.getId());
            headers.put("X-AUTH-TOKEN", user.getAccess_token());
        }
        return headers;
    }

    public void hideInput(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for a successful response with a body. Otherwise the server's error text (its "error"
     * key) is shown as a toast and false is returned.
     */
    public boolean noFailure(Context context, Response<?> response) {
        if (response.isSuccessful() && response.body() != null) {
            return true;
        }
        String message = "请求失败";
        try {
            if (response.errorBody() != null) {
                message = new JSONObject(response.errorBody().string()).getString("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * A message with an OK button and, when withCancel, a cancel button. A null listener just
     * closes the dialog.
     */
    public void showMessage(Context context, String message, boolean withCancel,
                            DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", onOk);
        if (withCancel) {
            builder.setNegativeButton("取消", onCancel);
        }
        builder.show();
    }
}
