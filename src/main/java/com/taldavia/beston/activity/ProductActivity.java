/*
 * Shows one product on a screen with a collapsing header and three tabbed fragments for tracking,
 * info and comments. All three fragments share one container, and only the selected one is
 * visible. On creation it also records a scan-history entry in shared preferences, replacing an
 * earlier entry that has the same product name. The tab methods restyle the three tab headers,
 * show one fragment and hide the other two, and onNewIntent can switch to the comment tab. Public
 * helpers let other code pin or release the collapsing toolbar, and APP_BAR_HEIGHT holds the
 * measured app bar height.
 */
package com.taldavia.beston.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavia.beston.R;
import com.taldavia.beston.fragment.ProductCommentFragment;
import com.taldavia.beston.fragment.ProductInfoFragment;
import com.taldavia.beston.fragment.ProductTrackFragment;
import com.taldavia.beston.model.ScanHistory;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import java.text.Format;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class ProductActivity extends AppBaseActivity {
    /**
     * Support fragment manager used by every tab transaction; it is assigned in onCreate before
     * the first tab method runs.
     */
    private FragmentManager fm;
    private TextView productCategory, productName, productGroup;
    private ImageView productImage;
    private LinearLayout trackTab, infoTab, commentTab;
    private TextView trackText, infoText, commentText;
    private ProductTrackFragment productTrackFragment;
    private ProductInfoFragment productInfoFragment;
    private ProductCommentFragment productCommentFragment;
    private CollapsingToolbarLayout toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Height of the app bar in pixels; it stays 0 until the first layout pass reports it.
     */
    public int APP_BAR_HEIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, so after a recreate the container holds only the three fragments added below.
        super.onCreate(null);
        setContentView(R.layout.activity_product);

        // Icons Fonts
        Typeface mFont = FontManager.getTypeface(this, "fonts/MaterialIcons.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_to_top_btn), mFont);

        Format formatter = AppController.FORMATTER;
        // The same "BestonPref" file also holds the id and token that SplashActivity reads.
        SharedPreferences sharedPreferences = getSharedPreferences("BestonPref", MODE_PRIVATE);
        ScanHistory scanHistory = new ScanHistory();
        String name = "科尔比干酪";
        // The entry is stamped with the current time, formatted by the shared AppController
        // formatter.
        String date = formatter.format(new Date(System.currentTimeMillis()));
        String image = "";
        scanHistory.setProductName(name);
        scanHistory.setDate(date);
        scanHistory.setProductImage(image);
        Gson gson = new Gson();
        // This is null on the first scan, when nothing is stored yet; in that case only the new
        // entry is saved.
        Set<String> scanHistories = sharedPreferences.getStringSet("scan_history", null);
        // A fresh TreeSet is filled and written back because the set returned by getStringSet must
        // not be modified in place; entries are ordered by their JSON text.
        Set<String> newHistory = new TreeSet<String>();
        if (scanHistories != null) {
            newHistory.addAll(scanHistories);
            // Drop an older entry for the same product so it is stored only once
            for (String historyString : newHistory) {
                ScanHistory history = gson.fromJson(historyString, ScanHistory.class);
                if (TextUtils.equals(history.getProductName(), name)) {
                    newHistory.remove(historyString);
                    // Stopping right after the removal keeps the iterator from advancing over a
                    // modified set, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        // For example, opening the same product twice leaves a single entry, and it carries the
        // date of the second visit.
        String historyString = gson.toJson(scanHistory);
        newHistory.add(historyString);
        // apply writes to disk asynchronously, so onCreate does not wait for the write to finish.
        sharedPreferences.edit().putStringSet("scan_history", newHistory).apply();

        fm = getSupportFragmentManager();

        // Icons Fonts
        Typeface imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), imFont);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("科尔比干酪");

        appBarLayout = (AppBarLayout) findViewById(R.id.product_app_bar);
        // The app bar's height is known only after layout, so this one-shot listener reads it and
        // then unregisters itself so it does not run on every later layout.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                APP_BAR_HEIGHT = appBarLayout.getHeight();
            }
        });

        toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        productImage = (ImageView) findViewById(R.id.product_img);
        productCategory = (TextView) findViewById(R.id.product_category_text);
        productName = (TextView) findViewById(R.id.product_name_text);
        productGroup = (TextView) findViewById(R.id.product_group_text);

        trackTab = (LinearLayout) findViewById(R.id.track_tab);
        infoTab = (LinearLayout) findViewById(R.id.info_tab);
        commentTab = (LinearLayout) findViewById(R.id.comment_tab);

        trackText = (TextView) findViewById(R.id.track_text);
        infoText = (TextView) findViewById(R.id.info_text);
        commentText = (TextView) findViewById(R.id.comment_text);

        TextView addCommentBtn = (TextView) findViewById(R.id.add_comment_btn);
        addCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductActivity.this, AddCommentActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
            }
        });

        TextView backToTopBtn = (TextView) findViewById(R.id.back_to_top_btn);
        final NestedScrollView scroll = (NestedScrollView) findViewById(R.id.product_scroll);
        backToTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app bar is expanded and the content is scrolled to the top together, so the
                // whole header comes back into view and not just the content.
                appBarLayout.setExpanded(true, true);
                scroll.fullScroll(NestedScrollView.FOCUS_UP);
            }
        });

        // All three fragments are added to the same container. The tab methods then toggle their
        // visibility instead of replacing them, so each hidden fragment keeps its state.
        productTrackFragment = new ProductTrackFragment();
        fm.beginTransaction().add(R.id.fragment_container, productTrackFragment).commit();

        productInfoFragment = new ProductInfoFragment();
        fm.beginTransaction().add(R.id.fragment_container, productInfoFragment).commit();

        productCommentFragment = new ProductCommentFragment();
        fm.beginTransaction().add(R.id.fragment_container, productCommentFragment).commit();

        // This selects the tracking tab at start. Its show and hide commits are queued after the
        // three adds, so they apply once the fragments exist.
        trackTabClicked(findViewById(R.id.track_tab));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent above makes getIntent return the new intent. Only the extra "to" equal to
        // "ProductCommentFragment" leads to a tab switch.
        if (TextUtils.equals(getIntent().getStringExtra("to"), "ProductCommentFragment")) {
            if (productCommentFragment.isAdded()) {
                // This hide is committed before commentTabClicked commits its show, so the comment
                // fragment ends up visible.
                fm.beginTransaction().hide(productCommentFragment).commit();
            }
            commentTabClicked(commentTab);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * The selected tab gets a rounded background and white text, and the others lose their
     * background and use the primary color. One fragment is then shown and the other two hidden,
     * each in its own commit, and the commits apply in queue order. The View argument is not read.
     */
    public void trackTabClicked(View view) {
        trackTab.setBackgroundResource(R.drawable.background_round_left_corner);
        trackText.setTextColor(getResources().getColor(R.color.white));
        infoTab.setBackground(null);
        infoText.setTextColor(getResources().getColor(R.color.colorPrimary));
        commentTab.setBackground(null);
        commentText.setTextColor(getResources().getColor(R.color.colorPrimary));

        fm.beginTransaction().show(productTrackFragment).commit();
        fm.beginTransaction().hide(productInfoFragment).commit();
        fm.beginTransaction().hide(productCommentFragment).commit();
    }

    public void infoTabClicked(View view) {
        trackTab.setBackground(null);
        trackText.setTextColor(getResources().getColor(R.color.colorPrimary));
        infoTab.setBackgroundResource(R.drawable.background_round_right_corner);
        infoText.setTextColor(getResources().getColor(R.color.white));
        commentTab.setBackground(null);
        commentText.setTextColor(getResources().getColor(R.color.colorPrimary));

        fm.beginTransaction().hide(productTrackFragment).commit();
        fm.beginTransaction().show(productInfoFragment).commit();
        fm.beginTransaction().hide(productCommentFragment).commit();
    }

    public void commentTabClicked(View view) {
        trackTab.setBackground(null);
        trackText.setTextColor(getResources().getColor(R.color.colorPrimary));
        infoTab.setBackground(null);
        infoText.setTextColor(getResources().getColor(R.color.colorPrimary));
        commentTab.setBackgroundResource(R.drawable.background_round_right_corner);
        commentText.setTextColor(getResources().getColor(R.color.white));

        fm.beginTransaction().hide(productTrackFragment).commit();
        fm.beginTransaction().hide(productInfoFragment).commit();
        fm.beginTransaction().show(productCommentFragment).commit();
    }

    /**
     * A scroll flag value of 0 pins the collapsing toolbar, so it no longer collapses as the
     * content scrolls. The changed params take effect only when set back on the view.
     */
    public void turnOffToolbarScrolling() {
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(0);
        toolbar.setLayoutParams(toolbarLayoutParams);
    }

    public void turnOnToolbarScrolling() {
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // SCROLL lets the toolbar move with the content, and EXIT_UNTIL_COLLAPSED stops it at its
        // collapsed minimum height instead of letting it leave the screen.
        toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        toolbar.setLayoutParams(toolbarLayoutParams);
    }
}
