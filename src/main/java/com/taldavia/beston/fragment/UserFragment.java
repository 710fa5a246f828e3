/*
 * Shows the user's account page: a header card with the member's name and avatar, rows for orders,
 * settings, email contact and chat, and icons for settings and notifications. onCreate stores the
 * host activity as the context, onCreateView inflates the layout and wires every click listener,
 * and onResume reloads the current user from AppController each time the page becomes visible
 * again. The listeners read that user field, so the header and the login checks reflect any login
 * made while another screen was open. The phone path runs confirmCall, then checkCallPermission,
 * then onRequestPermissionsResult when a request is needed, and finally call.
 */
package com.taldavia.beston.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.ChatActivity;
import com.taldavia.beston.activity.NotificationActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.wxapi.WXEntryActivity;

public class UserFragment extends Fragment {
    /**
     * Set in onCreate to the host activity; it is used for intents, fonts, Glide, toasts and
     * dialogs.
     */
    private Context context;

    private ImageView profileIcon;
    private TextView profileText;
    private TextView userText;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * pick out the call permission reply.
     */
    private static final int CALL_PERMISSIONS_REQUEST = 0;
    private APIService apiService;
    /**
     * Assigned only in onResume, which runs before any view can be clicked, so the click listeners
     * below always see a value read from AppController.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        apiService = RestClient.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user, container, false);
        // The icon font draws glyphs from text, so the six views marked below show icons instead
        // of letters.
        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.setting_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.notification_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.order_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.setting_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.contact_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.chat_go), imFont);

        profileText = (TextView) v.findViewById(R.id.profile_text);
        userText = (TextView) v.findViewById(R.id.user_text);
        CardView userCard = (CardView) v.findViewById(R.id.user_card);
        profileIcon = (ImageView) v.findViewById(R.id.userProfile);
        TextView settingIcon = (TextView) v.findViewById(R.id.setting_icon);
        TextView notificationIcon = (TextView) v.findViewById(R.id.notification_icon);
        TextView contactText = (TextView) v.findViewById(R.id.contact_text);


        LinearLayout order = (LinearLayout) v.findViewById(R.id.order);
        // Each guarded entry sends a logged-out user to the login screen and opens its target only
        // after login; the orders row reuses BaseFragmentActivity and names the fragment to show
        // through the Fragment extra.
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!user.isLoggedIn()) {
                    login();
                } else {
                    Intent intent = new Intent(context, BaseFragmentActivity.class);
                    intent.putExtra("Fragment", "OrderWebViewFragment");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        });

        LinearLayout setting = (LinearLayout) v.findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!user.isLoggedIn()) {
                    login();
                } else {
                    Intent intent = new Intent(context, SettingActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        });
        LinearLayout contact = (LinearLayout) v.findViewById(R.id.contact);
        // Contact and chat have no login check, so they work for logged-out users too.
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        LinearLayout chat = (LinearLayout) v.findViewById(R.id.chat);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chat();
            }
        });
        // Opens the same SettingActivity as the settings row, behind the same login check.
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!user.isLoggedIn()) {
                    login();
                } else {
                    Intent intent = new Intent(context, SettingActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }

            }
        });
        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!user.isLoggedIn()) {
                    login();
                } else {
                    Intent intent = new Intent(context, SettingActivity.class);
                    // The to extra asks SettingActivity to open UserInfoFragment, where the plain
                    // settings entries pass no extra.
                    intent.putExtra("to", "UserInfoFragment");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }

            }
        });
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!user.isLoggedIn()) {
                    login();
                } else {
                    Intent intent = new Intent(context, NotificationActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume rather than once, so returning from the login screen updates
        // the header without rebuilding the view.
        user = AppController.getInstance().getCurrentUser();
        if (user.isLoggedIn()) {
            String name;
            if (user.getFullname() == null) {
                // A null full name falls back to a fixed default label, so the header text is
                // never left empty.
                name = "会员";
            } else {
                name = user.getFullname();
            }
            profileText.setText(name);
            userText.setVisibility(View.VISIBLE);
            String url = user.getAvatar_url();
            // TextUtils.equals handles a null url, which does not match and goes to Glide. Only
            // this exact placeholder path hides the image; any other shows it again.
            if (!TextUtils.equals(url, "/avatars/normal/missing.png")) {
                profileIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(url).into(profileIcon);
            } else {
                profileIcon.setVisibility(View.GONE);
            }
        }else {
            // Logged out, the avatar view is shown again, since an earlier logged-in resume may
            // have hidden it, and it is filled with the local placeholder drawable.
            profileIcon.setVisibility(View.VISIBLE);
            profileText.setText(getString(R.string.login_or_signup));
            userText.setVisibility(View.GONE);
            Glide.with(context).load(R.drawable.image_holder).into(profileIcon);
        }
    }

    /**
     * Opens the login screen sliding in from the top over a still background.
     */
    private void login() {
        Intent intent = new Intent(context, WXEntryActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
    }

    // Reuses the photo chooser layout to offer calling or chatting with customer service
    private void contactCustomerService() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.photo_chooser);
        // The first button of the reused layout becomes the call option: it closes the dialog
        // before asking for confirmation, so the two dialogs never stack.
        TextView takePhotoBtn = (TextView) dialog.findViewById(R.id.take_photo_btn);
        takePhotoBtn.setText(getString(R.string.call_customer_service));
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                confirmCall();
            }
        });
        // The second button starts the chat screen after closing the dialog.
        TextView pickPhotoBtn = (TextView) dialog.findViewById(R.id.pick_photo_btn);
        pickPhotoBtn.setText(getString(R.string.online_chat));
        pickPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                chat();
            }
        });
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendEmail() {

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email; the
        // address goes in as EXTRA_EMAIL, a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.view_customer_service_email)});
        // NEW_TASK starts the email app in its own task rather than on this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, "Send Email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email client installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmCall() {
        // The confirmation text shows the view_customer_service_phone resource, while call dials
        // customer_service_phone, a separate resource. Only the listener passed here leads on to
        // the permission check.
        AppController.getInstance().showMessage(context, "您确认要拨打客服电话吗？\n" + getString(R.string.view_customer_service_phone), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkCallPermission();

            }
        }, null);
    }

    /**
     * ACTION_CALL dials at once without the dialer's confirmation, so it needs the CALL_PHONE
     * permission, which is why it is reached only through checkCallPermission or a granted result.
     */
    private void call() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.customer_service_phone)));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Shared by the chat row and the chooser dialog; it opens ChatActivity with no login check.
     */
    private void chat() {
        Intent intent = new Intent(context, ChatActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkCallPermission() {
        // If the permission is already granted the call goes ahead at once; otherwise the system
        // prompt is shown and the call waits for onRequestPermissionsResult.
        int callPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (callPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Requested through the fragment rather than the activity, so the reply is delivered
            // to this fragment's onRequestPermissionsResult with the same request code.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSIONS_REQUEST);
        } else {
            call();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CALL_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    // Only CALL_PHONE was requested, so the first entry is its result; granting it
                    // places the call straight away.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        call();
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        new AlertDialog.Builder(context)
                                .setMessage("您需要开启拨打电话权限")
                                .setCancelable(false)
                                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // A plain denial that can still be asked again only shows a short toast,
                        // and the next call attempt asks again.
                        Toast.makeText(context, "未开启拨打电话权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
