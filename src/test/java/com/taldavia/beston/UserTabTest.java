/*
 * Covers the home screen's user tab. Signed-out entries send the user to login, and signed-in
 * entries open the order, settings, user info and notification screens. Contact builds an email
 * chooser, and chat lists the messages sent. Users come from the test server, and a full name is
 * set there before launch so the tab can show it. Started intents are checked with the started
 * helper, which takes each one off the queue, so every click is judged by its own intent.
 */
package com.taldavia.beston;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.ChatActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.NotificationActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.fragment.UserInfoFragment;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserTabTest extends AppTestCase {

    @Test
    public void signedOutEntriesLeadToLogin() {
        HomeActivity home = launchApp();
        click(home, R.id.tab_user);
        // Signed out, the profile shows the sign-in prompt instead of a name.
        assertEquals(home.getString(R.string.login_or_signup), text(home, R.id.profile_text));

        // Each entry is tried in turn and must start the login screen. Because started consumes
        // the intent, one click's result cannot satisfy the next.
        for (int id : new int[]{R.id.order, R.id.setting, R.id.setting_icon, R.id.user_card, R.id.notification_icon}) {
            click(home, id);
            started(home, WXEntryActivity.class);
        }
    }

    @Test
    public void signedInShowsTheNameAndRowsOpenTheirScreens() {
        JsonObject user = newUser(newEmail(), "secret1");
        // The name is set on the server with the user passed to call, so the tab shows it after
        // launch.
        call("PUT", "/api/v1/user?user[fullname]=" + encode("李四"), null, user);
        HomeActivity home = launchSignedIn(user);
        click(home, R.id.tab_user);
        assertEquals("李四", text(home, R.id.profile_text));

        click(home, R.id.order);
        // Orders open a fragment-host activity naming the order page. The setting row and the
        // settings icon both open SettingActivity, while the user card opens it on the user info
        // page.
        assertEquals("OrderWebViewFragment", started(home, BaseFragmentActivity.class).getStringExtra("Fragment"));
        click(home, R.id.setting);
        started(home, SettingActivity.class);
        click(home, R.id.setting_icon);
        started(home, SettingActivity.class);
        click(home, R.id.user_card);
        SettingActivity userInfo = next(home, SettingActivity.class);
        assertTrue(userInfo.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserInfoFragment);
        click(home, R.id.notification_icon);
        started(home, NotificationActivity.class);
    }

    @Test
    public void contactOpensAnEmailChooserForTheServiceAddress() {
        HomeActivity home = launchApp();
        click(home, R.id.tab_user);
        click(home, R.id.contact);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        // Contact wraps a SENDTO intent with a bare mailto: address in a chooser. The recipient
        // comes from the service email string resource.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{home.getString(R.string.view_customer_service_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void chatShowsTheMessagesSentInOrder() throws Exception {
        JsonObject user = newUser(newEmail(), "secret1");
        call("PUT", "/api/v1/user?user[fullname]=" + encode("王五"), null, user);
        HomeActivity home = launchSignedIn(user);
        click(home, R.id.tab_user);
        click(home, R.id.chat);
        ChatActivity chat = next(home, ChatActivity.class);

        type(chat, R.id.message_edit, "你好");
        click(chat, R.id.send_btn);
        // Sending clears the field. A message of spaces alone adds no row, and surrounding spaces
        // are trimmed, so two rows remain in the order sent.
        assertEquals("", text(chat, R.id.message_edit));
        type(chat, R.id.message_edit, "   ");
        click(chat, R.id.send_btn);
        type(chat, R.id.message_edit, " 牛奶到了吗 ");
        click(chat, R.id.send_btn);
        assertEquals("", text(chat, R.id.message_edit));

        ListView list = chat.findViewById(R.id.message_list);
        assertEquals(2, list.getAdapter().getCount());
        String[] sent = {"你好", "牛奶到了吗"};
        for (int i = 0; i < sent.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(sent[i], ((TextView) row.findViewById(R.id.message_content_text)).getText().toString());
            assertEquals("王五", ((TextView) row.findViewById(R.id.message_author_text)).getText().toString());
            String time = ((TextView) row.findViewById(R.id.message_time_text)).getText().toString();
            // Each row shows the author's name and a time that AppController.FORMATTER can parse
            // back. That time must lie within 60000 ms (one minute) of now.
            assertTrue(time, Math.abs(AppController.FORMATTER.parse(time).getTime() - System.currentTimeMillis()) < 60000);
        }
    }

    @Test
    public void notificationsOpenFromTheUserTabAndBackClosesThem() {
        HomeActivity home = launchSignedIn(newUser(newEmail(), "secret1"));
        click(home, R.id.tab_user);
        click(home, R.id.notification_icon);
        NotificationActivity notifications = next(home, NotificationActivity.class);
        // The notifications screen is open and still running until back is tapped, which must
        // finish it.
        assertFalse(notifications.isFinishing());

        click(notifications, R.id.back_btn);

        assertTrue(notifications.isFinishing());
    }

    /** The activity the screen started, checked to be the expected one. */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        // Takes the next started intent off the queue and fails unless it targets the expected
        // class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
