/*
 * Settings screen that routes taps on its rows to other screens and handles logout. The profile
 * and address rows first read the current user from AppController. A logged-out user is sent to
 * the WXEntryActivity login screen; otherwise a fragment is pushed. The user info, address and
 * security screens replace the content of R.id.fragment_container through the host activity's
 * support FragmentManager and are put on the back stack. About opens BaseFragmentActivity with a
 * fragment name in an extra. When the arguments carry "to" = "UserInfoFragment", onCreate goes
 * straight to the user info screen. Logout clears the stored user and saved credentials, then
 * brings HomeActivity forward.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.model.User;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.wxapi.WXEntryActivity;

public class SettingFragment extends Fragment {

    private Context context;
    /**
     * This is the host activity's fragment manager, so child screens are swapped into the
     * activity's container rather than nested inside this fragment.
     */
    private FragmentManager fm;
    private User user;

    public SettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        fm = getActivity().getSupportFragmentManager();

        // Arguments may be absent. A null bundle, a missing key, or any value other than
        // "UserInfoFragment" leaves this screen showing normally.
        String name = getArguments() == null ? null : getArguments().getString("to");

        if (TextUtils.equals(name, "UserInfoFragment")) {
            // Passing false drops the enter and exit animations, so the user info screen appears
            // at once when arriving this way. The pop animations are kept, so going back still
            // slides.
            openUserInfo(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        Typeface faFont = FontManager.getTypeface(context, "fonts/fontawesome.ttf");
        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");

        // more_btn uses the FontAwesome face, while every other arrow and row icon below uses
        // icomoon.
        FontManager.markAsIconContainer(v.findViewById(R.id.more_btn), faFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.user_info_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.address_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.security_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.about_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.opinion_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.mark_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.user_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.address_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.security_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.about_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.opinion_icon), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.mark_icon), imFont);

        // 用户信息

        LinearLayout userInfo = (LinearLayout) v.findViewById(R.id.user_info);
        userInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read again on every tap rather than cached at creation, so a login
                // or logout that happened since the view was built is picked up. The address row
                // below does the same.
                user = AppController.getInstance().getCurrentUser();

                if (!user.isLoggedIn()) {
                    login();
                } else {
                    openUserInfo(true);
                }
            }
        });

        // 收货地址

        LinearLayout address = (LinearLayout) v.findViewById(R.id.address);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user = AppController.getInstance().getCurrentUser();

                if (!user.isLoggedIn()) {
                    login();
                } else {
                    openAddress();
                }
            }
        });

        // 账号和密码

        LinearLayout security = (LinearLayout) v.findViewById(R.id.security);
        security.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The security and about rows open without checking the login state.
                openSecurity();
            }
        });

        // 关于BestOn

        LinearLayout about = (LinearLayout) v.findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAbout();
            }
        });

        // 意见反馈

        LinearLayout opinion = (LinearLayout) v.findViewById(R.id.opinion);
        opinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOpinion();
            }
        });

        LinearLayout mark = (LinearLayout) v.findViewById(R.id.mark);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMark();
            }
        });

        // 退出

        TextView logoutBtn = (TextView) v.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        return v;
    }

    private void login() {
        Intent intent = new Intent(context, WXEntryActivity.class);
        startActivity(intent);
        // The login screen slides in from the top while the current screen holds still.
        getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
    }

    private void openUserInfo(boolean inAnimation) {
        UserInfoFragment userInfoFragment = new UserInfoFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        // The four-argument form sets enter and exit animations for this transaction, then the
        // pop-enter and pop-exit animations used when back removes the entry. Zero for the first
        // two means no animation.
        if (inAnimation)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                    R.anim.slide_in_right, R.anim.slide_out_right);
        else
            transaction.setCustomAnimations(0, 0, R.anim.slide_in_right, R.anim.slide_out_right);
        // replace takes this fragment out of the container. addToBackStack, named after the
        // target, lets back restore the settings screen.
        transaction.replace(R.id.fragment_container, userInfoFragment);
        transaction.addToBackStack("UserInfoFragment");
        transaction.commit();
    }

    private void openAddress() {
        AddressFragment addressFragment = new AddressFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, addressFragment);
        // The same replace-and-back-stack pattern as openUserInfo, always with the slide-in
        // animations.
        transaction.addToBackStack("AddressFragment");
        transaction.commit();
    }

    private void openSecurity() {
        SecurityFragment securityFragment = new SecurityFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, securityFragment);
        transaction.addToBackStack("SecurityFragment");
        transaction.commit();
    }

    private void openAbout() {
        Intent intent = new Intent(context, BaseFragmentActivity.class);
        // BaseFragmentActivity is given the name of the fragment to show through the "Fragment"
        // string extra; here it is the about web view.
        intent.putExtra("Fragment", "AboutWebViewFragment");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void openOpinion() {
    }

    private void openMark() {
    }

    private void logout() {
        // A freshly constructed User stands for the logged-out state that the profile and address
        // rows test with isLoggedIn. setStateChanged(true) records the change in AppController.
        AppController.getInstance().setUser(new User());
        AppController.getInstance().setStateChanged(true);

        // Removing the "id" and "token" keys drops the saved session. Each removal uses its own
        // editor and apply(), so they are two separate asynchronous writes to the "BestonPref"
        // file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("BestonPref", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("id").apply();
        sharedPreferences.edit().remove("token").apply();

        Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a HomeActivity already in the task, finishing
        // the activities above it, instead of stacking a new home screen. finish() then also ends
        // the hosting activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        getActivity().finish();
    }
}
