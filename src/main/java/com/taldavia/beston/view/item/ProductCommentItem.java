/*
 * A ListView row for one product Comment, filling item_product_comment with the comment text and
 * its creation date. It also decides whether the reply block is shown. Like the other items, it
 * fills the view it is given and inflates its own only when passed null.
 */
package com.taldavia.beston.view.item;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Comment;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class ProductCommentItem implements Item {

    private Comment comment;

    public ProductCommentItem(Comment comment) {
        this.comment = comment;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_product_comment, null);
        } else {
            view = convertView;
        }

        TextView commenterText = view.findViewById(R.id.commenter_text);
        TextView commentContent = view.findViewById(R.id.comment_content_text);
        TextView commentDate = view.findViewById(R.id.comment_date_text);
        LinearLayout commentReply = view.findViewById(R.id.comment_reply);
        TextView commentReplyText = view.findViewById(R.id.comment_reply_text);

        commentContent.setText(comment.getComment());
        commentDate.setText(comment.getCreate_at());

        String commentReplyTextContent = null;
        // TextUtils.isEmpty treats null and "" alike, and either one hides the reply block with
        // GONE, which also frees its space in the layout. Otherwise the reply text is set and the
        // block is made visible, so a refilled view never keeps a stale state.
        if (TextUtils.isEmpty(commentReplyTextContent)) {
            commentReply.setVisibility(View.GONE);
        } else {
            commentReplyText.setText(commentReplyTextContent);
            commentReply.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
