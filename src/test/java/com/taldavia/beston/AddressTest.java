/*
 * Tests delivery addresses in the settings screen against the server. Addresses are created and
 * read back through direct HTTP calls, while the UI is driven through the address list, the edit
 * form, and a region picker that loads one level of regions at a time. The helpers find list rows
 * by receiver name among the ListView's attached children, so a row must be laid out before it can
 * be found. The tests cover listing, the signed-out redirect, three-, two- and one-level regions,
 * editing, moving the default, confirmed deletion, and error answers that must close the progress
 * dialog.
 */
package com.taldavia.beston;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.view.item.RegionItem;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddressTest extends AppTestCase {

    /** An address made on the server: region ids of the stub's table (1 广东省, 2 广州市, 3 天河区, 12 北京市, 13 朝阳区). */
    private static void addAddress(JsonObject user, String name, String state, String city, String suburb, boolean isDefault) {
        // Posts a form with a fixed phone number and a street made from the name (for example, 张三
        // gives 张三路1号, which the edit test checks). The city field is left out entirely when null,
        // for two-level regions.
        call("POST", "/api/v1/delivery-info", "delivery_info[receiver_name]=" + encode(name)
                + "&delivery_info[phone]=13900000000&delivery_info[address]=" + encode(name + "路1号")
                + "&delivery_info[state]=" + state + (city == null ? "" : "&delivery_info[city]=" + city)
                + "&delivery_info[suburb]=" + suburb + "&delivery_info[default_info]=" + isDefault, user);
    }

    /**
     * Opens the settings list from the user tab, then its address page. The list loads
     * asynchronously, so callers wait for their rows.
     */
    private static SettingActivity openAddresses(JsonObject user) {
        HomeActivity home = launchSignedIn(user);
        click(home, R.id.tab_user);
        click(home, R.id.setting);
        SettingActivity settings = next(home, SettingActivity.class);
        click(settings, R.id.address);
        return settings;
    }

    /** The shown row of the address list that holds this receiver's name. */
    private static View row(android.app.Activity activity, String name) {
        ListView list = activity.findViewById(R.id.address_list);
        // Scans only the children attached to the list, so a row that is off screen or not yet
        // drawn yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.delivery_name_text)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void openRow(android.app.Activity activity, String name) {
        ListView list = activity.findViewById(R.id.address_list);
        // The position passed is the row's child index, which equals the adapter position while
        // the first visible row is position 0. The wait then holds until the edit form's save
        // button shows.
        list.performItemClick(row(activity, name), list.indexOfChild(row(activity, name)), 0);
        waitFor(() -> shown(activity, R.id.save_btn));
    }

    private static boolean isDefault(android.app.Activity activity, String name) {
        // A row is the default exactly when its default_text marker is VISIBLE.
        return row(activity, name).findViewById(R.id.default_text).getVisibility() == View.VISIBLE;
    }

    /** Picks the named regions in the region picker, one level after another. */
    private static void pickRegions(android.app.Activity activity, String... names) {
        click(activity, R.id.region);
        // Each name is awaited because a level's regions arrive from the server only after the
        // previous pick. The final wait checks that the picker closed after the last level.
        for (String name : names) {
            waitFor(() -> indexOf(activity, name) >= 0);
            ListView list = activity.findViewById(R.id.region_list);
            // No view is passed; the position is looked up again after the wait from the adapter's
            // RegionItem names.
            list.performItemClick(null, indexOf(activity, name), 0);
        }
        waitFor(() -> activity.findViewById(R.id.region_list) == null);
    }

    private static int indexOf(android.app.Activity activity, String name) {
        ListView list = activity.findViewById(R.id.region_list);
        // Tolerates a closed picker or an adapter not yet set by answering -1, so waitFor can keep
        // polling.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((RegionItem) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    private static void saveAndWaitForList(android.app.Activity activity, String name) {
        click(activity, R.id.save_btn);
        // Saving returns to a rebuilt list, so the wait needs both the list view back and the
        // saved row drawn.
        waitFor(() -> activity.findViewById(R.id.address_list) != null && row(activity, name) != null);
    }

    @Test
    public void addressListShowsTheUsersAddresses() {
        JsonObject user = newUser(newEmail(), "secret1");
        addAddress(user, "张三", "1", "2", "3", true);
        // This address has no city: state 12 and suburb 13 make a two-level region.
        addAddress(user, "李四", "12", null, "13", false);

        SettingActivity settings = openAddresses(user);
        waitFor(() -> row(settings, "李四") != null);
        View first = row(settings, "张三");
        assertEquals("13900000000", ((TextView) first.findViewById(R.id.delivery_phone_text)).getText().toString());
        // The list joins the region names without a separator, while the form's region text
        // separates them with spaces.
        assertEquals("广东省广州市天河区", ((TextView) first.findViewById(R.id.delivery_region_text)).getText().toString());
        assertTrue(isDefault(settings, "张三"));
        assertFalse(isDefault(settings, "李四"));
        assertEquals("北京市朝阳区", ((TextView) row(settings, "李四").findViewById(R.id.delivery_region_text)).getText().toString());
    }

    @Test
    public void signedOutTheAddressRowOpensTheLoginScreen() {
        // Built with no sign-in step, so tapping the address row must lead to the login screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.address);
        next(settings, WXEntryActivity.class);
    }

    @Test
    public void addAnAddressWithAThreeLevelRegion() {
        JsonObject user = newUser(newEmail(), "secret1");
        SettingActivity settings = openAddresses(user);
        click(settings, R.id.add_address_btn);
        // The first form is opened and closed only to keep its region text view. That view must
        // stay unchanged while the second form's picker works.
        TextView closedForm = settings.findViewById(R.id.region_text);
        String unpicked = closedForm.getText().toString();
        settings.onBackPressed();
        click(settings, R.id.add_address_btn);

        type(settings, R.id.name_edit, "王五");
        type(settings, R.id.mobile_number_edit, "13911112222");
        type(settings, R.id.street_edit, "天河路2号");
        pickRegions(settings, "广东省", "广州市", "天河区");
        assertEquals("广东省 广州市 天河区", text(settings, R.id.region_text));
        assertEquals(unpicked, closedForm.getText().toString()); // a closed form hears nothing more
        // Turning the switch on makes this address the default.
        click(settings, R.id.default_switch);
        saveAndWaitForList(settings, "王五");

        assertTrue(isDefault(settings, "王五"));
        JsonObject saved = call("GET", "/api/v1/user", null, user).getAsJsonObject("user")
                .getAsJsonArray("delivery_infos").get(0).getAsJsonObject();
        // The postcode is never typed into the form, yet the saved address carries one for the
        // picked suburb.
        assertEquals("510630", saved.get("postcode").getAsString());
        assertEquals("天河区", saved.get("suburb").getAsString());
    }

    @Test
    public void twoAndOneLevelRegionsAndThePickersCloseButton() {
        JsonObject user = newUser(newEmail(), "secret1");
        SettingActivity settings = openAddresses(user);
        click(settings, R.id.add_address_btn);
        type(settings, R.id.name_edit, "赵六");
        pickRegions(settings, "北京市", "朝阳区");
        assertEquals("北京市 朝阳区", text(settings, R.id.region_text));

        // Reopening the picker and leaving it with close_btn must keep both the earlier pick and
        // the typed name.
        click(settings, R.id.region);
        waitFor(() -> indexOf(settings, "广东省") >= 0);
        click(settings, R.id.close_btn);
        waitFor(() -> settings.findViewById(R.id.region_list) == null);
        assertEquals("北京市 朝阳区", text(settings, R.id.region_text));
        assertEquals("赵六", text(settings, R.id.name_edit));

        saveAndWaitForList(settings, "赵六");
        assertEquals("北京市朝阳区", ((TextView) row(settings, "赵六").findViewById(R.id.delivery_region_text)).getText().toString());

        // A region without subregions is saved alone, with its own postcode.
        click(settings, R.id.add_address_btn);
        type(settings, R.id.name_edit, "钱七");
        pickRegions(settings, "澳门特别行政区");
        assertEquals("澳门特别行政区", text(settings, R.id.region_text));

        saveAndWaitForList(settings, "钱七");
        assertEquals("澳门特别行政区", ((TextView) row(settings, "钱七").findViewById(R.id.delivery_region_text)).getText().toString());
        // Index 1 is this one-level address, saved after the two-level one.
        assertEquals("999078", call("GET", "/api/v1/user", null, user).getAsJsonObject("user")
                .getAsJsonArray("delivery_infos").get(1).getAsJsonObject().get("postcode").getAsString());
    }

    @Test
    public void refusedCallsCloseTheProgressDialog() throws Exception {
        JsonObject user = newUser(newEmail(), "secret1");
        addAddress(user, "张三", "1", "2", "3", true);
        SettingActivity settings = openAddresses(user);
        waitFor(() -> row(settings, "张三") != null);
        openRow(settings, "张三");
        String id = call("GET", "/api/v1/user", null, user).getAsJsonObject("user")
                .getAsJsonArray("delivery_infos").get(0).getAsJsonObject().get("id").getAsString();
        call("DELETE", "/api/v1/delivery-info?id=" + id, null, user); // removed elsewhere meanwhile
        // The save now meets an address that no longer exists. The not-found toast is awaited, and
        // the progress dialog must be gone.
        click(settings, R.id.save_btn);
        waitFor(() -> "收货地址不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressShown());

        settings.onBackPressed();
        click(settings, R.id.add_address_btn);
        // Every request now gets a 500 with an error message. Both the region load and the save
        // must show that message as a toast and dismiss the spinner.
        whileServerAnswers(500, "{\"error\":\"服务器错误\"}", () -> {
            click(settings, R.id.region);
            waitFor(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progressShown());
            click(settings, R.id.close_btn);

            // Reset so that the region load's identical toast cannot satisfy the wait for the
            // save's toast.
            ShadowToast.reset();
            click(settings, R.id.save_btn);
            waitFor(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progressShown());
        });
    }

    @Test
    public void editAnAddressAndMoveTheDefault() {
        JsonObject user = newUser(newEmail(), "secret1");
        addAddress(user, "张三", "1", "2", "3", true);
        addAddress(user, "李四", "12", null, "13", false);
        SettingActivity settings = openAddresses(user);
        waitFor(() -> row(settings, "张三") != null);

        openRow(settings, "张三");
        // Opening an existing row shows the edit title and prefills the street from the server's
        // data.
        assertEquals(settings.getString(R.string.edit_address), text(settings, R.id.title));
        assertEquals("张三路1号", text(settings, R.id.street_edit));
        type(settings, R.id.street_edit, "新港路8号");
        saveAndWaitForList(settings, "张三");
        assertEquals("新港路8号", ((TextView) row(settings, "张三").findViewById(R.id.delivery_address_text)).getText().toString());

        openRow(settings, "李四");
        // Making the second address the default must clear the flag on the first. isDefault is
        // polled because the list may still be refreshing.
        click(settings, R.id.default_switch);
        saveAndWaitForList(settings, "李四");
        waitFor(() -> isDefault(settings, "李四"));
        assertFalse(isDefault(settings, "张三"));
    }

    @Test
    public void deleteAnAddressOnlyWhenConfirmed() {
        JsonObject user = newUser(newEmail(), "secret1");
        addAddress(user, "张三", "1", "2", "3", true);
        SettingActivity settings = openAddresses(user);
        waitFor(() -> row(settings, "张三") != null);
        openRow(settings, "张三");

        click(settings, R.id.delete_btn);
        // Cancelling the confirmation must leave the form open with its delete button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(settings, R.id.delete_btn));

        click(settings, R.id.delete_btn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settings.findViewById(R.id.address_list) != null);
        // After a confirmed delete, both the list's adapter and the server's delivery infos are
        // empty.
        assertEquals(0, ((ListView) settings.findViewById(R.id.address_list)).getAdapter().getCount());
        assertEquals(0, call("GET", "/api/v1/user", null, user).getAsJsonObject("user").getAsJsonArray("delivery_infos").size());
    }
}
