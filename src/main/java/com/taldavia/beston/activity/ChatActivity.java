/*
 * Keeps a chat thread on this screen only. Each send builds a Message from the trimmed input and
 * the current user, adds it to the list through the adapter, and clears the input. No server call
 * is made, so the messages shown are just the ones sent here.
 */
package com.taldavia.beston.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Author;
import com.taldavia.beston.model.Message;
import com.taldavia.beston.model.User;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.MessageItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Chat with customer service. There is no chat call on the server, so the messages sent stay on
 * this screen.
 */
public class ChatActivity extends AppBaseActivity {
    private ListViewAdapter adapter;
    /**
     * Handed to the adapter in onCreate; send reads its size to number the next message.
     */
    private ArrayList<Item> messageItems;
    private EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Typeface imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), imFont);

        messageItems = new ArrayList<>();
        adapter = new ListViewAdapter(this, messageItems, R.layout.item_message);
        ListView messageList = (ListView) findViewById(R.id.message_list);
        messageList.setAdapter(adapter);

        messageEdit = (EditText) findViewById(R.id.message_edit);
        TextView sendBtn = (TextView) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String content = messageEdit.getText().toString().trim();
        // Blank or whitespace-only input is dropped without adding a message or clearing the
        // field.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Author details come from the stored user, which is a blank User when nobody is signed
        // in, so the id, name and avatar can be null.
        User user = AppController.getInstance().getCurrentUser();
        Message message = new Message();
        // The id is the list size plus one, e.g. "4" when messageItems holds three items.
        message.setId(String.valueOf(messageItems.size() + 1));
        message.setContent(content);
        message.setAuthor(new Author(user.getId(), user.getFullname(), user.getAvatar_url()));
        // Stamped with the device's current time in FORMATTER's yyyy-MM-dd HH:mm:ss pattern.
        message.setCreateAt(AppController.FORMATTER.format(new Date(System.currentTimeMillis())));
        adapter.add(new MessageItem(message));
        messageEdit.setText("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
