/*
 * Robolectric tests of the scan history tab and of the product page it opens. Scan entries are
 * written straight into the app's shared preferences as a set of Gson-serialized ScanHistory
 * strings, and the home screen is launched on top of them. The tests then read, tap or long-press
 * the history rows and check the stored set afterwards. productPage opens the product activity
 * from a history row and is the start of the tab, map, video and comment tests.
 */
package com.taldavia.beston;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.taldavia.beston.activity.AddCommentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.MapActivity;
import com.taldavia.beston.activity.ProductActivity;
import com.taldavia.beston.activity.VideoActivity;
import com.taldavia.beston.model.ScanHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryProductTest extends AppTestCase {

    @Test
    public void historyListsStoredScansAndOpensTheProductPage() {
        store(entry("科尔比干酪", "2017-02-05 15:10:00"), entry("全脂奶粉", "2017-03-13 08:00:00"));
        HomeActivity home = launchApp();
        click(home, R.id.tab_history);

        // rows collects into a TreeSet, so the expected string is in string order, not in date
        // order.
        assertEquals("[全脂奶粉|2017-03-13 08:00:00, 科尔比干酪|2017-02-05 15:10:00]", rows(home).toString());
        row(home, "全脂奶粉").performClick();
        next(home, ProductActivity.class);
    }

    @Test
    public void longPressAndDeleteRemovesAnEntry() {
        store(entry("科尔比干酪", "2017-02-05 15:10:00"), entry("全脂奶粉", "2017-03-13 08:00:00"));
        HomeActivity home = launchApp();
        click(home, R.id.tab_history);
        View row = row(home, "全脂奶粉");
        // The press is held past the long-press timeout plus 100 ms of idle main looper, so the
        // row sees a long press; the release must then not count as a click, which is why no
        // activity may have started.
        touch(row, MotionEvent.ACTION_DOWN);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(row, MotionEvent.ACTION_UP);
        shadowOf(getMainLooper()).idle();
        // The popup's content view is itself the delete choice, so clicking it deletes the pressed
        // entry.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        popup.getContentView().performClick();
        // After 500 ms of looper time the popup must be closed and the entry gone both from
        // preferences and from the shown list.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(popup.isShowing());
        assertEquals(Collections.singleton(entry("科尔比干酪", "2017-02-05 15:10:00")), stored());
        assertEquals("[科尔比干酪|2017-02-05 15:10:00]", rows(home).toString());
    }

    @Test
    public void productPageRecordsOneEntryPerProductWithTheTime() throws Exception {
        // Truncated to whole seconds because the stored date has second resolution: a clock of
        // 1700000000456 ms becomes 1700000000000, so an entry stamped in that same second still
        // passes the lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        productPage();
        long after = System.currentTimeMillis();

        Map<String, String> dates = new HashMap<>();
        for (String json : stored()) {
            ScanHistory entry = new Gson().fromJson(json, ScanHistory.class);
            // put returns null only for a new key, so a second entry for the same product name
            // fails here.
            assertNull(dates.put(entry.getProductName(), entry.getDate()));
        }
        assertEquals(2, dates.size());
        // The product not opened keeps its stored date, while the opened one is rewritten with the
        // time of the visit.
        assertEquals("2017-03-13 08:00:00", dates.get("全脂奶粉"));
        // SimpleDateFormat parses in the JVM's default time zone, the same one the bounds above
        // are compared in as epoch milliseconds.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dates.get("科尔比干酪")).getTime();
        assertTrue(time >= before && time <= after);
    }

    @Test
    public void productTabsSwitchAndBackToTopExpandsTheBar() {
        ProductActivity page = productPage().get();
        // The page opens on the track fragment with the float layout hidden.
        assertEquals("ProductTrackFragment", shownFragment(page));
        assertFalse(shown(page, R.id.float_layout));
        click(page, R.id.info_tab);
        assertEquals("ProductInfoFragment", shownFragment(page));
        click(page, R.id.comment_tab);
        assertEquals("ProductCommentFragment", shownFragment(page));
        assertTrue(shown(page, R.id.back_to_top_btn));

        // The comment fits the page, so the page scrolls by collapsing the bar.
        AppBarLayout bar = page.findViewById(R.id.product_app_bar);
        // Collapses the bar without animation so its top goes negative at once; the back-to-top
        // click then gets a second of looper time to bring the top back to 0.
        bar.setExpanded(false, false);
        shadowOf(getMainLooper()).idle();
        assertTrue(bar.getTop() < 0);
        click(page, R.id.back_to_top_btn);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, bar.getTop());
    }

    @Test
    public void trackTabOpensTheMapTheRouteAndTheClip() {
        ProductActivity page = productPage().get();
        ListView stops = page.findViewById(R.id.track_list);
        // Tapping the third stop opens a map in which every marker must sit at that one stop's
        // position and title.
        tapRow(stops, 2);
        BaiduMap map = map(next(page, MapActivity.class));
        assertFalse(map.getMarkers().isEmpty());
        for (Marker marker : map.getMarkers()) {
            assertEquals(new LatLng(-34.9461513, 138.5310491), marker.getPosition());
            assertEquals("阿德莱德国际机场，澳大利亚", marker.getTitle());
        }

        click(page, R.id.track_btn);
        map = map(next(page, MapActivity.class));
        // The whole route has five points in this order; both the markers and the first polyline
        // must follow it, and the fifth marker's title names the last stop.
        List<LatLng> route = Arrays.asList(new LatLng(-35.1112883, 139.2478578), new LatLng(-34.9461513, 138.5310491),
                new LatLng(1.3656563, 103.9901682), new LatLng(40.0798573, 116.6009234), new LatLng(40.0145553, 116.9723379));
        assertEquals(route, map.getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList()));
        assertEquals("北京自贸区仓库C，中国", map.getMarkers().get(4).getTitle());
        assertEquals(route, map.getPolylines().get(0).getPoints());

        click(page, R.id.play_icon);
        VideoView video = next(page, VideoActivity.class).findViewById(R.id.video_view);
        // The clip is the raw product_clip resource of the app package, addressed by its resource
        // id, and must already be started.
        assertEquals("android.resource://com.taldavia.beston/" + R.raw.product_clip, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void addedCommentIsPostedAndReturnsToTheCommentTab() {
        ActivityController<ProductActivity> controller = productPage();
        ProductActivity page = controller.get();
        click(page, R.id.comment_tab);
        click(page, R.id.add_comment_btn);
        AddCommentActivity form = next(page, AddCommentActivity.class);

        click(form, R.id.submit_btn);
        // The form finishes itself and starts ProductActivity again; getFlags is compared whole,
        // so REORDER_TO_FRONT must be the only flag, and the "to" extra names the fragment to
        // show.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertTrue(form.isFinishing());
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("ProductCommentFragment", back.getStringExtra("to"));
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        // The intent is handed to the existing page as a new intent, as a reorder-to-front start
        // would reach the running activity, so the same page is checked.
        controller.newIntent(back);
        shadowOf(getMainLooper()).idle();
        assertEquals("ProductCommentFragment", shownFragment(page));
        assertTrue(shown(page, R.id.float_layout));
    }

    /** The product page, opened from the history tab of the app's start. */
    private static ActivityController<ProductActivity> productPage() {
        store(entry("科尔比干酪", "2017-02-05 15:10:00"), entry("全脂奶粉", "2017-03-13 08:00:00"));
        HomeActivity home = launchApp();
        click(home, R.id.tab_history);
        row(home, "科尔比干酪").performClick();
        // The history row only starts an intent; the product activity is then built from that same
        // intent and set up through create, start and resume.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProductActivity.class, intent).setup();
    }

    /**
     * Idles first so pending fragment changes apply, then requires exactly one visible fragment
     * and returns its simple class name.
     */
    private static String shownFragment(ProductActivity page) {
        shadowOf(getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** The shown history rows as "name|date", sorted (stored entries have no order). */
    private static Set<String> rows(Activity home) {
        RecyclerView list = home.findViewById(R.id.history_recycle_list);
        Set<String> rows = new TreeSet<>();
        // Only attached children are read, so rows not laid out are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.scanned_product_name_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.scanned_date_text)).getText());
        }
        return rows;
    }

    /**
     * Returns the first attached row whose name text matches exactly; no match fails the test.
     */
    private static View row(Activity home, String name) {
        RecyclerView list = home.findViewById(R.id.history_recycle_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.scanned_product_name_text)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static void touch(View view, int action) {
        // Builds one event at the view's centre with the current uptime; down and up are sent
        // separately, so how long the press lasts comes from the looper idling between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /**
     * The image is set to an empty string so every field is filled; entries are compared later as
     * whole JSON strings, as in the delete test.
     */
    private static String entry(String name, String date) {
        ScanHistory history = new ScanHistory();
        history.setProductName(name);
        history.setDate(date);
        history.setProductImage("");
        return new Gson().toJson(history);
    }

    private static void store(String... entries) {
        // commit writes at once, so the set is in place before the app launches; it replaces any
        // earlier set under the key.
        context().getSharedPreferences("BestonPref", Context.MODE_PRIVATE).edit()
                .putStringSet("scan_history", new HashSet<>(Arrays.asList(entries))).commit();
    }

    private static Set<String> stored() {
        // Returns null when nothing is stored under the key.
        return context().getSharedPreferences("BestonPref", Context.MODE_PRIVATE).getStringSet("scan_history", null);
    }
}
