/*
 * Lets the user create or edit a delivery address, starting from the DeliveryInfo that
 * AppController currently holds as selected. When that info has an id, the screen opens in edit
 * mode with the fields filled and a delete button shown; otherwise saving creates a new entry.
 * Picking a region is handed to RegionFragment, which is pushed onto the back stack, and a
 * back-stack listener reloads the region objects when it pops. A successful create, update or
 * delete is followed by updateUser, which refreshes the stored User and then leaves the screen,
 * while one shared progress dialog covers the whole chain.
 */
package com.taldavia.beston.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.model.DeliveryInfo;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.Region;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddAddressFragment extends Fragment {

    /**
     * Set from the hosting activity in onCreate and used for dialogs, toasts, fonts and keyboard
     * hiding.
     */
    private Context context;
    /**
     * The activity's support fragment manager, which this fragment uses in three places: it
     * registers the listener on it in onCreate, removes the listener in onDestroy, and opens
     * RegionFragment through it.
     */
    private FragmentManager fm;
    /**
     * Non-cancelable loading dialog, shown before each request and dismissed by whichever callback
     * ends the request chain.
     */
    private Dialog progressDialog;
    private EditText nameEdit, mobileEdit, streetEdit;
    private SwitchCompat defaultSwitch;
    private TextView regionText;
    /**
     * Set only by the back-stack listener; saveAddress reads their ids, so a region must have been
     * loaded through the listener before a save.
     */
    private Region state, city, suburb;
    private APIService apiService;
    /**
     * Id of the selected DeliveryInfo, captured in onCreateView; non-null means edit mode, which
     * makes saveAddress update instead of create and enables delete.
     */
    private String id;
    private DeliveryInfo deliveryInfo;
    /**
     * Snapshot of the form taken by saveAddress and read by the request methods; postcode is taken
     * from the delivery info, not from any input field.
     */
    private String name, phone, address, stateId, cityId, suburbId, postcode;
    private boolean isDefault;
    /**
     * Kept in a field so onDestroy can remove the same instance that onCreate registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        fm = getActivity().getSupportFragmentManager();
        // This listener is registered on the activity's fragment manager, so it fires on every
        // back-stack change, including the pop back from RegionFragment. Each time it re-reads the
        // selected delivery info and rebuilds the region summary. It is removed in onDestroy.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                deliveryInfo = AppController.getInstance().getSelectedDeliveryInfo();
                state = deliveryInfo.getStateObj();
                city = deliveryInfo.getCityObj();
                suburb = deliveryInfo.getSuburbObj();
                // Joins the state name, then the city and suburb names, with single spaces, and
                // only when the state name is non-null; for example state "A", city null and
                // suburb "C" give "A C".
                String region = "";
                String stateName = state.getName();
                if (stateName != null) {
                    region += stateName;
                    String cityName = city.getName();
                    String suburbName = suburb.getName();
                    if (cityName != null) { region += " " + cityName; }
                    if (suburbName != null) { region += " " + suburbName; }
                    // The label is replaced only when the result is non-blank, so otherwise the
                    // previous text stays.
                    if (!TextUtils.isEmpty(region.trim())) {
                        regionText.setText(region);
                    }
                }
            }
        };
        fm.addOnBackStackChangedListener(backStackListener);

        // The LoadingDialog style plus setCancelable(false) keep the user from closing it with
        // back while a request runs.
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);

        apiService = RestClient.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_address, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.region_go), imFont);
        TextView title = (TextView) v.findViewById(R.id.title);
        nameEdit = (EditText) v.findViewById(R.id.name_edit);
        mobileEdit = (EditText) v.findViewById(R.id.mobile_number_edit);
        streetEdit = (EditText) v.findViewById(R.id.street_edit);
        // Turning off horizontal scrolling and lifting the line limit lets a long street address
        // wrap over several lines instead of scrolling sideways.
        streetEdit.setHorizontallyScrolling(false);
        streetEdit.setMaxLines(Integer.MAX_VALUE);
        regionText = (TextView) v.findViewById(R.id.region_text);
        defaultSwitch = (SwitchCompat) v.findViewById(R.id.default_switch);
        LinearLayout region = (LinearLayout) v.findViewById(R.id.region);
        region.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectRegion();
            }
        });
        TextView saveBtn = (TextView) v.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAddress();
            }
        });

        // The id decides the mode: with an id the form is prefilled from the stored info and the
        // delete button is made visible and wired up.
        deliveryInfo = AppController.getInstance().getSelectedDeliveryInfo();
        id = deliveryInfo.getId();
        if (id != null) {
            title.setText(getString(R.string.edit_address));
            nameEdit.setText(deliveryInfo.getReceiver_name());
            mobileEdit.setText(deliveryInfo.getPhone());
            streetEdit.setText(deliveryInfo.getAddress());
            defaultSwitch.setChecked(deliveryInfo.isDefault_info());
            TextView deleteBtn = (TextView) v.findViewById(R.id.delete_btn);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Confirmation before deleting; it is non-cancelable, so only its two buttons
                    // close it, and only the positive one calls deleteAddress with the captured
                    // id.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("确认要删除这个收货地址吗？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteAddress(id);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }

        // Builds the first region label from the delivery info's state, city and suburb strings,
        // using the same joining and non-blank rule as the listener, before any new region is
        // picked.
        deliveryInfo = AppController.getInstance().getSelectedDeliveryInfo();
        String stateId = deliveryInfo.getState();
        String regionString = "";
        if (stateId != null) {
            regionString += stateId;
            String cityId = deliveryInfo.getCity();
            String suburbId = deliveryInfo.getSuburb();
            if (cityId != null) { regionString += " " + cityId; }
            if (suburbId != null) { regionString += " " + suburbId; }
            if (!TextUtils.isEmpty(regionString.trim())) {
                regionText.setText(regionString);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the activity's manager stops calling into
        // this fragment after it is destroyed.
        fm.removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Adds RegionFragment on top of this one instead of replacing it, so this view and its typed
     * fields stay; the back-stack entry makes the pop return here and fire the listener. The four
     * animations are enter, exit, pop enter and pop exit.
     */
    private void selectRegion() {
        RegionFragment regionFragment = new RegionFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top,
                R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        transaction.add(R.id.fragment_container, regionFragment);
        transaction.addToBackStack("RegionFragment");
        transaction.commit();
    }

    /**
     * Hides the keyboard, copies the trimmed field values and region ids into fields, then sends
     * an update when an id exists and a create otherwise.
     */
    private void saveAddress() {
        AppController.getInstance().hideInput(context, getActivity().getCurrentFocus());
        name = nameEdit.getText().toString().trim();
        phone = mobileEdit.getText().toString().trim();
        address = streetEdit.getText().toString().trim();
        stateId = state.getId();
        cityId = city.getId();
        suburbId = suburb.getId();
        postcode = deliveryInfo.getPostcode();
        isDefault = defaultSwitch.isChecked();

        if (id != null) {
            updateAddress(id);
        } else {
            createAddress();
        }
    }

    /**
     * The progress dialog opened here is closed by onFailure, by an error answer or by updateUser.
     */
    private void updateAddress(String id) {
        progressDialog.show();
        // Arguments in order: id, street, suburb, city, state, postcode, receiver name, default
        // flag, phone.
        apiService.putDeliveryInfo(id, address, suburbId, cityId, stateId, postcode, name, isDefault, phone)
                .enqueue(new Callback<JsonObjectResponse>() {
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {

                // When AppController.noFailure accepts the answer, the dialog stays open and
                // control passes to updateUser; otherwise the dialog is closed here and the screen
                // stays as it is.
                if (AppController.getInstance().noFailure(context, response)) {
                    DeliveryInfo deliveryInfo = response.body().deliveryInfo;
                    updateUser();
                } else {
                    progressDialog.dismiss();
                }
            }
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as updateAddress without an id: show the dialog, post the fields, and continue to
     * updateUser when the answer is accepted.
     */
    private void createAddress() {
        progressDialog.show();
        apiService.postDeliveryInfo(address, suburbId, cityId, stateId, postcode, name, isDefault, phone)
                .enqueue(new Callback<JsonObjectResponse>() {
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {

                if (AppController.getInstance().noFailure(context, response)) {
                    DeliveryInfo deliveryInfo = response.body().deliveryInfo;
                    updateUser();
                } else {
                    progressDialog.dismiss();
                }
            }
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike a save, this closes the dialog as soon as the delete answer arrives, so updateUser
     * then runs with no loading dialog showing.
     */
    private void deleteAddress(String id) {
        progressDialog.show();
        apiService.deleteDeliveryInfo(id).enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (AppController.getInstance().noFailure(context, response)) {
                    updateUser();
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reloads the current user so the cached User matches the server after the change; a null user
     * leaves the cached one untouched. Only an accepted answer closes the screen with a back
     * press; an error or network failure just closes the dialog and stays.
     */
    private void updateUser() {
        apiService.getUser().enqueue(new Callback<JsonObjectResponse>() {
            public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {

                if (AppController.getInstance().noFailure(context, response)) {
                    User user = response.body().user;
                    if (user != null) {
                        AppController.getInstance().setUser(user);
                    }
                    progressDialog.dismiss();
                    getActivity().onBackPressed();
                } else {
                    progressDialog.dismiss();
                }
            }
            public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
