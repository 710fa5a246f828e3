/*
 * Runs a camera QR scanner and resolves each scanned code through the REST client into an order
 * list or a product tracking screen. The camera starts only after checkPermission finds CAMERA
 * granted. A grant from the system dialog sets isPermitted, and the next onResume relaunches
 * HomeActivity with the ScanFragment target instead of starting the camera itself. A successful
 * scan stops the camera, shows the loading dialog and calls parseQRCode. That opens OrderActivity
 * when the JSON has order_info, TrackingActivity when it has trackings, and otherwise a failure
 * splash that returns to HomeActivity after two seconds. onStop closes the camera and clears
 * isChecked, so the next visible resume checks again.
 */
package com.taldavia.beston.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.OrderActivity;
import com.taldavia.beston.activity.TrackingActivity;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanFragment extends Fragment implements QRCodeView.Delegate {
    private static final String TAG = ScanFragment.class.getSimpleName();
    private Context context;
    /**
     * Request code sent with the camera permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 0;
    private QRCodeView qrCodeView;
    /**
     * The most recent splash dialog. If it is still showing when the fragment resumes, onResume
     * dismisses it and restarts the scanner.
     */
    private Dialog mSplashDialog;
    /**
     * Built once per view with the tracing message, and shown while a scanned code is being looked
     * up.
     */
    private Dialog loading;
    /**
     * Made visible together with the camera preview, and hidden again as soon as a code is read.
     */
    private View overlay;
    /**
     * Ensures the permission check runs at most once between onStop calls, so a resume that
     * follows only a pause, as around the permission dialog, does not ask again.
     */
    private boolean isChecked = false;
    /**
     * Set only when camera permission is granted from the dialog, and cleared once it is acted on.
     */
    private boolean isPermitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan, container, false);
        // The layout's ZXingView is used only through the QRCodeView interface.
        qrCodeView = (ZXingView) v.findViewById(R.id.zxing_view);
        // Scan results and camera errors come back to this fragment's Delegate methods.
        qrCodeView.setDelegate(this);
        // The scan frame stays hidden until checkPermission starts the camera.
        qrCodeView.hiddenScanRect();
        overlay = v.findViewById(R.id.overlay);
        String loading_message = getString(R.string.tracing_product);
        loading = new Dialog(context, R.style.LoadingDialog);
        loading.setCancelable(false);
        loading.setContentView(R.layout.progress_dialog);
        TextView loadingMsg = (TextView) loading.findViewById(R.id.loader_text);
        loadingMsg.setText(loading_message);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once permission is granted, the camera is not started here. HomeActivity is relaunched
        // once with "to" set to "ScanFragment", reusing the existing instance because of CLEAR_TOP
        // with SINGLE_TOP.
        if(isPermitted){
            isPermitted = false;
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("to", "ScanFragment");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } else {
            // The check runs only while the fragment is marked visible to the user, and only once
            // per cycle guarded by isChecked.
            if (getUserVisibleHint() && !isChecked) {
                isChecked = true;
                checkPermission();
            }
        }

        // This runs after the branch above, so one resume can call checkPermission twice.
        if(mSplashDialog != null && mSplashDialog.isShowing()){
            mSplashDialog.dismiss();
            checkPermission();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isChecked = false;
        // The loading dialog is dismissed so it is not left over the screen after leaving, and the
        // camera is closed; the next onResume checks again and restarts it.
        loading.dismiss();
        qrCodeView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(qrCodeView != null) {
            qrCodeView.onDestroy();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Requesting from the Fragment routes the answer to this fragment's
            // onRequestPermissionsResult rather than only to the activity.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
        } else {
            if(qrCodeView != null) {
                qrCodeView.setVisibility(View.VISIBLE);
                qrCodeView.showScanRect();
                qrCodeView.startCamera();
                // A zero delay starts recognizing frames as soon as the preview is running.
                qrCodeView.startSpotDelay(0);
                overlay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch(requestCode) {
            case CAMERA_PERMISSIONS_REQUEST:
                // The result arrays are empty when the permission request was interrupted; nothing
                // is done in that case.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, "正在开启相机", Toast.LENGTH_SHORT).show();
                        isPermitted = true;
                    } else {
                        // After a denial, a false rationale flag means the system will not ask
                        // again, so a message dialog explains that the permission must be enabled.
                        // Otherwise a plain denial only shows a toast.
                        if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                            AppController.getInstance().showMessage(context, "无法开启相机，需要开放相机权限", false, null, null);
                        } else {
                            Toast.makeText(context, "未开启相机权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera error is only logged, and the view and overlay are left as they were.
        Log.i(TAG, "Open Camera Error!");
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Scanning and the camera stop first, so no second result can arrive while the lookup is
        // pending.
        qrCodeView.stopSpot();
        qrCodeView.stopCamera();
        overlay.setVisibility(View.GONE);
        // A null result goes straight to the failure splash; an empty one shows the loading dialog
        // briefly, then fails the same way.
        if(result == null){
            showFailureSplashScreen();
        }
        else {
            loading.show();
            if (result.length() !=0) {
                parseQRCode(result);
            }
            else {
                loading.dismiss();
                showFailureSplashScreen();
            }
        }
    }

    private void parseQRCode(String code){
        // The raw scanned text is sent as the lookup key.
        RestClient.get().getQRCode(code).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(AppController.getInstance().noFailure(context, response)){
                    try {
                        // The response body is read once, as a whole string.
                        String res = response.body().string();
                        if(res != null){
                            JSONObject json = new JSONObject(res);
                            // order_info is tested first, so a response that carries both keys
                            // opens the order list.
                            if(json.has("order_info")){
                                JSONArray json_orders = json.getJSONArray("order_info");
                                Intent intent = new Intent(context, OrderActivity.class);
                                // Orders are passed as JSON text in the Intent extra.
                                intent.putExtra("orders", json_orders.toString());
                                startActivity(intent);
                                // The loading dialog stays up during the transition; onStop
                                // dismisses it once this screen is left.
                                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            } else if (json.has("trackings")) {
                                Intent intent = new Intent(context, TrackingActivity.class);
                                intent.putExtra("product", json.toString());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            } else {
                                loading.dismiss();
                                showFailureSplashScreen();
                            }
                        }
                    } catch(Exception e){
                        // Parse and read errors end like an unknown code.
                        e.printStackTrace();
                        loading.dismiss();
                        showFailureSplashScreen();
                    }
                } else {
                    loading.dismiss();
                    showFailureSplashScreen();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading.dismiss();
                // The lookup never ran to a result, so the network error message is shown instead
                // of the failure splash.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                // The scanner stopped for this lookup, so it starts again.
                checkPermission();
            }
        });
    }

    protected void showSuccessSplashScreen(String result) {
        mSplashDialog = new Dialog(context, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.scan_success);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
        ImageView myImageView= (ImageView)mSplashDialog.findViewById(R.id.tick_icon);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.twinkle);
        myImageView.startAnimation(myFadeInAnimation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 1000);
    }

    protected void showFailureSplashScreen() {
        // Replaces any earlier splash reference, so onResume sees only this dialog.
        mSplashDialog = new Dialog(context, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.scan_fail);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
        ImageView myImageView= (ImageView)mSplashDialog.findViewById(R.id.cross_icon);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.twinkle);
        // The cross icon plays the twinkle animation while the splash stays on screen for two
        // seconds.
        myImageView.startAnimation(myFadeInAnimation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is opened once the fragment has left its activity.
                if (getActivity() == null) {
                    return;
                }
                // HomeActivity is relaunched with no target extra, unlike the relaunch in
                // onResume. CLEAR_TOP with SINGLE_TOP reuses the existing instance, and the
                // still-showing splash is dismissed on the next resume.
                Intent intent = new Intent(context, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 2000);
    }

}
