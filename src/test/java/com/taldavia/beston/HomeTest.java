/*
 * Robolectric tests of the home screen's four bottom tabs. The tests switch tabs directly, from
 * the settings popup, after signing in from the web page, and on back. A tab counts as selected
 * when its label has the primary colour and every other label the light grey, which assertTab
 * checks over the TABS table.
 */
package com.taldavia.beston;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.fragment.WebViewFragment;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    /**
     * Each row pairs a tab view with its label, in the order market, scan, history, user; the row
     * index is the tab number used by assertTab and by the popup rows.
     */
    private static final int[][] TABS = {{R.id.tab_market, R.id.market_text}, {R.id.tab_scan, R.id.scan_text},
            {R.id.tab_history, R.id.history_text}, {R.id.tab_user, R.id.user_text}};

    @Test
    public void tabsSwitchWithTheirColours() {
        HomeActivity home = launchApp();
        assertTab(home, 0);

        click(home, R.id.tab_scan);
        assertTab(home, 1);
        assertTrue(shown(home, R.id.zxing_view));
        assertFalse(shown(home, R.id.web_container));

        click(home, R.id.tab_history);
        assertTab(home, 2);
        assertTrue(shown(home, R.id.history_recycle_list));
        // Leaving the scan tab removes the scanner view from the hierarchy rather than only hiding
        // it.
        assertNull(home.findViewById(R.id.zxing_view));

        click(home, R.id.tab_user);
        assertTab(home, 3);
        assertTrue(shown(home, R.id.user_card));
        assertFalse(shown(home, R.id.history_recycle_list));

        click(home, R.id.tab_market);
        assertTab(home, 0);
        assertTrue(shown(home, R.id.web_container));
        assertFalse(shown(home, R.id.user_card));
    }

    @Test
    public void settingsPopupSelectsEachTab() {
        storeSession(newUser(newEmail(), "secret1"));
        ActivityController<HomeActivity> controller = startApp();
        HomeActivity home = controller.get();
        click(home, R.id.tab_user);
        click(home, R.id.setting);
        SettingActivity settings = next(home, SettingActivity.class);
        click(settings, R.id.more_btn);
        ViewGroup rows = (ViewGroup) shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView();

        // Popup rows are taken in the same order as TABS; each click must start home with only
        // REORDER_TO_FRONT, and backTo returns to home before the colours are checked.
        for (int tab = 0; tab < 4; tab++) {
            rows.getChildAt(tab).performClick();
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(settings).peekNextStartedActivity().getFlags());
            backTo(controller, settings);
            assertTab(home, tab);
        }
        assertTrue(shown(home, R.id.user_card));
    }

    @Test
    public void signInFromThePageOpensTheUserTab() {
        String email = newEmail();
        newUser(email, "secret1");
        ActivityController<HomeActivity> controller = startApp();
        HomeActivity home = controller.get();
        // The page's JavaScript bridge is registered under "Beston"; posting a redirect to
        // user_login plays the page asking for sign-in.
        WebView web = home.findViewById(R.id.web_view);
        ((WebViewFragment.WebAppInterface) shadowOf(web).getJavascriptInterface("Beston"))
                .postMessage("{\"action\":\"redirect\",\"content\":\"user_login\"}");
        WXEntryActivity login = next(home, WXEntryActivity.class);
        signIn(login, email, "secret1");
        backTo(controller, login);

        assertTab(home, 3);
        assertFalse(shown(home, R.id.web_container));
        assertEquals("会员", text(home, R.id.profile_text));
    }

    @Test
    public void backLeavesForTheLauncherWithoutClosing() {
        HomeActivity home = launchApp();
        click(home, R.id.tab_user);

        // Back on home starts a launcher home intent instead of finishing, so the activity and its
        // selected tab remain.
        home.onBackPressed();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
        assertTrue(shown(home, R.id.user_card));
    }

    private static void assertTab(HomeActivity home, int selected) {
        for (int tab = 0; tab < TABS.length; tab++) {
            TextView text = home.findViewById(TABS[tab][0]).findViewById(TABS[tab][1]);
            // Expected colour is the primary one only for the selected index and the light grey
            // for each other tab.
            int colour = home.getResources().getColor(tab == selected ? R.color.colorPrimary : R.color.textLightGrey);
            assertEquals("tab " + tab, colour, text.getCurrentTextColor());
        }
    }
}
