/*
 * Shows product details with a fixed read-only rating of 4.5, and adjusts the host
 * ProductActivity's toolbar when shown or hidden. When hidden, toolbar scrolling is turned back
 * on. When shown, it waits for the next layout and turns scrolling off only if the fragment's
 * height plus the app bar height is below the screen height. The host activity must be a
 * ProductActivity.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.ProductActivity;
import com.taldavia.beston.util.AppController;

public class ProductInfoFragment extends Fragment {

    private Context context;
    /**
     * Static, so it is shared across instances and refreshed whenever a view is created.
     */
    private static int SCREEN_HEIGHT;

    private AppCompatRatingBar ratingBar;
    private TextView expiryDate;

    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_product_info, container, false);
        SCREEN_HEIGHT = AppController.SCREEN_HEIGHT;

        ratingBar = (AppCompatRatingBar) v.findViewById(R.id.product_rating_bar);
        ratingBar.setRating(4.5f);
        // Indicator mode makes the bar display-only, so touches cannot change the 4.5 value.
        ratingBar.setIsIndicator(true);
        expiryDate = (TextView) v.findViewById(R.id.product_expiry_date);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            ((ProductActivity) getActivity()).turnOnToolbarScrolling();
        } else {
            updateToolbarBehaviour();
        }
    }

    private void updateToolbarBehaviour() {
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the measurement runs a single time per show.
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int viewBottom = v.getHeight() + ((ProductActivity) getActivity()).APP_BAR_HEIGHT;

                        // Strict comparison: with a 1920 px screen, a 1700 px view plus a 220 px
                        // bar equals 1920, so scrolling stays on.
                        if (viewBottom < SCREEN_HEIGHT) {
                            ((ProductActivity) getActivity()).turnOffToolbarScrolling();

                        } else {
                            ((ProductActivity) getActivity()).turnOnToolbarScrolling();
                        }
                    }
                });
    }
}
