/*
 * Checks the settings screen, reached from a signed-in user's tab. Its rows swap the fragment
 * container between the settings list and the user info, address and security pages, and back
 * returns to the list each time. The about row instead starts a separate fragment-host activity,
 * naming the about page in its "Fragment" extra.
 */
package com.taldavia.beston;

import android.support.v4.app.Fragment;

import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.fragment.AddressFragment;
import com.taldavia.beston.fragment.SecurityFragment;
import com.taldavia.beston.fragment.SettingFragment;
import com.taldavia.beston.fragment.UserInfoFragment;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void rowsOpenUserInfoAddressesSecurityAndAbout() {
        HomeActivity home = launchSignedIn(newUser(newEmail(), "secret1"));
        click(home, R.id.tab_user);
        click(home, R.id.setting);
        SettingActivity settings = next(home, SettingActivity.class);
        assertTrue(page(settings) instanceof SettingFragment);

        click(settings, R.id.user_info);
        assertTrue(page(settings) instanceof UserInfoFragment);
        // Back pops the page. Idling the main looper lets the fragment transaction finish before
        // the next click, otherwise the container could still hold the old page.
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();

        click(settings, R.id.address);
        assertTrue(page(settings) instanceof AddressFragment);
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();

        click(settings, R.id.security);
        assertTrue(page(settings) instanceof SecurityFragment);
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(page(settings) instanceof SettingFragment);

        click(settings, R.id.about);
        assertEquals("AboutWebViewFragment", next(settings, BaseFragmentActivity.class).getIntent().getStringExtra("Fragment"));
    }

    private static Fragment page(SettingActivity settings) {
        // The fragment now in the container, which tells which page is shown.
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
