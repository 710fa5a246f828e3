/*
 * Lists a product's comments in a NonScrollListView and, when shown again, decides whether the
 * host ProductActivity's toolbar should scroll. onCreateView takes the floating layout and
 * back-to-top button from the activity, copies the screen height from AppController, and fills the
 * list with one locally built Comment. When hidden, onHiddenChanged hides the float layout and
 * turns toolbar scrolling on. When shown, it reveals the float layout and, after the next layout,
 * compares content height plus app bar height with the screen height. The host activity must be a
 * ProductActivity.
 */
package com.taldavia.beston.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.ProductActivity;
import com.taldavia.beston.model.Comment;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.view.NonScrollListView;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.ProductCommentItem;

import java.util.ArrayList;

public class ProductCommentFragment extends Fragment {

    private Context context;
    private LinearLayout floatLayout;
    private TextView backToTopBtn;
    /**
     * Static, so it is shared by every instance; it is refreshed from AppController each time a
     * view is created.
     */
    private static int SCREEN_HEIGHT;

    private Dialog progressDialog;

    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(true);
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_product_comment, container, false);
        // Looked up in the activity's layout rather than this fragment's view, so these controls
        // belong to the host screen.
        floatLayout = (LinearLayout) getActivity().findViewById(R.id.float_layout);
        backToTopBtn = (TextView) getActivity().findViewById(R.id.back_to_top_btn);
        SCREEN_HEIGHT = AppController.SCREEN_HEIGHT;

        ArrayList<Item> commentItems = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Comment comment = new Comment();
            comment.setComment("\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403\u786e\u5b9e\u597d\u5403");
            comment.setCreate_at("2016-10-10 17:15:10");
            commentItems.add(new ProductCommentItem(comment));
        }
        // Each Item wraps one Comment, and the adapter inflates item_product_comment for it.
        ListViewAdapter adapter = new ListViewAdapter(context, commentItems, R.layout.item_product_comment);
        NonScrollListView commentList = (NonScrollListView) v.findViewById(R.id.comment_list);
        commentList.setAdapter(adapter);
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            floatLayout.setVisibility(View.GONE);
            ((ProductActivity) getActivity()).turnOnToolbarScrolling();
        } else {
            floatLayout.setVisibility(View.VISIBLE);
            updateToolbarBehaviour();
        }
    }

    private void updateToolbarBehaviour() {
        // Height is read in a layout callback because it is only valid once the view has been laid
        // out.
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first call so the check runs once per show instead of on
                        // every later layout pass.
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Example: content 900 px plus an app bar of 150 px gives 1050; with a
                        // 1920 px screen, scrolling is turned off and back-to-top is hidden. A
                        // total at or above the screen height takes the other branch.
                        int viewBottom = v.getHeight() + ((ProductActivity) getActivity()).APP_BAR_HEIGHT;

                        if (viewBottom < SCREEN_HEIGHT) {
                            ((ProductActivity) getActivity()).turnOffToolbarScrolling();
                            backToTopBtn.setVisibility(View.GONE);
                        } else {
                            ((ProductActivity) getActivity()).turnOnToolbarScrolling();
                            backToTopBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
