/*
 * Checks that launching from the splash lands on the home screen's market tab: the web container
 * shows, while the scanner, history list and user card stay hidden.
 */
package com.taldavia.beston;

import com.taldavia.beston.activity.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensHomeOnTheMarketTab() {
        HomeActivity home = launchApp();

        assertTrue(shown(home, R.id.web_container));
        assertFalse(shown(home, R.id.zxing_view));
        assertFalse(shown(home, R.id.history_recycle_list));
        assertFalse(shown(home, R.id.user_card));
    }
}
