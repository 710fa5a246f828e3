/*
 * Renders one chat message as a list row. getViewType reports LIST_ITEM, so the adapter recycles
 * these rows only among themselves, and getView reuses or inflates item_message and fills in the
 * author's name, the formatted creation time and the message text.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Message;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.view.adapter.ListViewAdapter;

/**
 * Row for one chat message: its author's name, time and text.
 */
public class MessageItem implements Item {

    public Message message;

    public MessageItem(Message message) {
        this.message = message;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_message, null);
        } else {
            view = convertView;
        }

        TextView authorText = view.findViewById(R.id.message_author_text);
        TextView timeText = view.findViewById(R.id.message_time_text);
        TextView contentText = view.findViewById(R.id.message_content_text);

        // Every field is rewritten on each bind because a recycled view still holds the previous
        // message's values. getUser() is used without a null check, so each message must carry its
        // user.
        authorText.setText(message.getUser().getName());
        timeText.setText(AppController.FORMATTER.format(message.getCreatedAt()));
        contentText.setText(message.getText());

        return view;
    }
}
