/*
 * Drives the home screen's scan tab from end to end under Robolectric: the camera permission, the
 * camera's lifecycle, and how product and order QR codes lead to the tracking, order, map and web
 * screens. The show helper encodes each code with ZXing into a 300 by 300 grayscale frame and
 * hands it straight to the scanner view's preview callback, so no real camera is involved. Scan
 * results come from the test server. One test stops that server and restarts it on the same port
 * in a finally block. The helpers at the end put the app on the scan tab, answer the permission
 * request and read rows out of list adapters.
 */
package com.taldavia.beston;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taldavia.beston.activity.BaseFragmentActivity;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.MapActivity;
import com.taldavia.beston.activity.OrderActivity;
import com.taldavia.beston.activity.TrackingActivity;
import com.taldavia.beston.model.Tracking;
import com.taldavia.beston.util.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTrackingTest extends AppTestCase {

    @Test
    public void cameraRefusedForGoodExplainsWhy() {
        // The scan tab starts without the permission and asks for it. After a denial the scanner
        // must stay off, and the message must appear in the latest alert dialog.
        HomeActivity home = scanTabAsking().get();
        answer(home, PackageManager.PERMISSION_DENIED);

        assertEquals("无法开启相机，需要开放相机权限",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(camera(home).isCameraStarted());
    }

    @Test
    public void cameraGrantedStartsTheScanner() {
        ActivityController<HomeActivity> controller = scanTabAsking();
        HomeActivity home = controller.get();
        // A grant shows a toast but does not start the camera at once. Nothing is expected to
        // happen until the system dialog has closed and the activity resumes.
        answer(home, PackageManager.PERMISSION_GRANTED);
        assertEquals("正在开启相机", ShadowToast.getTextOfLatestToast());
        assertFalse(camera(home).isCameraStarted());

        controller.pause().resume(); // the system permission dialog closes
        // On that first resume the home screen restarts itself with an intent whose "to" extra
        // names the scan fragment.
        Intent relaunch = shadowOf(home).getNextStartedActivity();
        assertEquals("ScanFragment", relaunch.getStringExtra("to"));
        // Clearing the queue lets the next check prove that a second pause and resume starts
        // nothing more.
        shadowOf(home).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(shadowOf(home).getNextStartedActivity()); // relaunched once only
        // Kept so the test can show that the relaunch builds a fresh scanner view instead of
        // reusing this one.
        ZXingView before = camera(home);
        // The relaunch intent is delivered the way the system does it: pause, new intent, resume.
        // Idling the main looper then runs the work that starts the camera and spotting.
        controller.pause().newIntent(relaunch).resume();
        shadowOf(getMainLooper()).idle();

        assertNotSame(before, camera(home)); // a new scan tab replaces the old one
        assertTrue(camera(home).isShown());
        assertTrue(camera(home).isCameraStarted());
        assertTrue(camera(home).isSpotting());
    }

    @Test
    public void cameraClosesWhileTheAppIsAwayAndReopensOnReturn() {
        // Stopping the activity must release the camera. Restarting and resuming it must open the
        // camera again and resume spotting, not just show the view.
        ActivityController<HomeActivity> controller = launch(true);
        controller.pause().stop();
        assertFalse(camera(controller.get()).isCameraStarted());
        controller.restart().resume();
        assertTrue(camera(controller.get()).isCameraStarted());
        assertTrue(camera(controller.get()).isSpotting());
    }

    @Test
    public void productCodeOpensItsTracking() {
        HomeActivity home = launch(true).get();
        // Scanning the sample product code must stop the camera as the tracking screen opens.
        show(home, "BESTON-P-0001");
        assertFalse(camera(home).isCameraStarted());
        TrackingActivity tracking = next(home, TrackingActivity.class);

        assertEquals("科尔比干酪", text(tracking, R.id.title));
        ListView stops = tracking.findViewById(R.id.tracking_list);
        // The sample product has five stops. The last row's detail text joins its time and its
        // place with a newline.
        assertEquals(5, stops.getCount());
        assertEquals("牧场生产", rowText(stops, 0, R.id.tracking_label_text));
        assertEquals("2017-02-05 15:10\n北京天竺综合保税区仓库", rowText(stops, 4, R.id.tracking_detail_text));
    }

    @Test
    public void orderCodeListsItsProducts() {
        HomeActivity home = launch(true).get();
        // The order code lists two products. Tapping the second row opens that product's own
        // tracking, with three stops, which shows that row taps pass the chosen product on.
        show(home, "BESTON-O-0001");
        OrderActivity order = next(home, OrderActivity.class);
        ListView products = order.findViewById(R.id.order_list);
        assertEquals(2, products.getCount());
        assertEquals("科尔比干酪", rowText(products, 0, R.id.order_name_text));
        assertEquals("数量：1", rowText(products, 1, R.id.order_quantity_text));

        tapRow(products, 1);
        TrackingActivity tracking = next(order, TrackingActivity.class);
        assertEquals("全脂奶粉", text(tracking, R.id.title));
        assertEquals(3, ((ListView) tracking.findViewById(R.id.tracking_list)).getCount());
    }

    @Test
    public void unknownCodeShowsTheFailureSplashThenHome() {
        ActivityController<HomeActivity> controller = launch(true);
        HomeActivity home = controller.get();
        show(home, "BESTON-X-9999");
        // Waits until the latest dialog is the one holding the cross icon, the failure splash. The
        // toast is checked only after that.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cross_icon) != null);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals("二维码不存在", ShadowToast.getTextOfLatestToast());

        // Nothing may start before the delay ends. After 2000 ms of looper time, home is
        // relaunched with clear-top plus single-top, so the existing instance receives the intent
        // instead of a new one being created.
        assertNull(shadowOf(home).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        // The system pauses a resumed activity to hand it a new intent.
        controller.pause().newIntent(intent).resume();
        // Once the new intent is handled, the splash must be closed and the scanner spotting
        // again.
        shadowOf(getMainLooper()).idle();
        assertFalse(splash.isShowing());
        assertTrue(camera(home).isSpotting());
    }

    @Test
    public void failureSplashOpensNothingOnceTheScreenIsGone() {
        ActivityController<HomeActivity> controller = launch(true);
        show(controller.get(), "BESTON-X-9999");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cross_icon) != null);
        // Destroying the screen before the 2000 ms delay ends must cancel the pending relaunch, so
        // nothing has been started when the looper reaches that time.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void unreadableOrKeylessAnswerShowsTheFailureSplash() throws Exception {
        // Two status-200 answers are served in turn: JSON that has only a name, and text that is
        // not JSON. Each must end in the failure splash with no progress indicator left showing
        // and no screen opened.
        for (String answer : new String[]{"{\"name\":\"科尔比干酪\"}", "<html>"}) {
            whileServerAnswers(200, answer, () -> {
                HomeActivity home = launch(true).get();
                show(home, "BESTON-P-0001");
                waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cross_icon) != null);
                assertFalse(progressShown());
                assertNull(shadowOf(home).peekNextStartedActivity());
            });
        }
    }

    @Test
    public void unreachableServerShowsAToast() {
        // With the server stopped, the request cannot connect. The toast must include the port
        // number, the splash must not be showing, and the scanner must resume.
        server.stop();
        try {
            HomeActivity home = launch(true).get();
            show(home, "BESTON-P-0001");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(port)));
            assertNull(shadowOf(home).peekNextStartedActivity());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(camera(home).isSpotting()); // the scanner starts again
        } finally {
            // Restarted on the same port so the tests that follow can reach it again.
            startServer(port);
        }
    }

    @Test
    public void tappedStopIsShownOnTheMap() {
        TrackingActivity tracking = scanProduct();
        // Tapping the third stop opens the map. Every marker there must sit at that stop's
        // coordinates and carry its place name, and at least one marker must exist.
        tapRow(tracking.findViewById(R.id.tracking_list), 2);
        MapActivity map = next(tracking, MapActivity.class);

        assertEquals(map.getString(R.string.view_location), text(map, R.id.title));
        assertFalse(map(map).getMarkers().isEmpty());
        for (Marker marker : map(map).getMarkers()) {
            assertEquals(new LatLng(1.3644, 103.9915), marker.getPosition());
            assertEquals("新加坡樟宜机场", marker.getTitle());
        }
    }

    @Test
    public void viewTrackingShowsTheRoute() {
        TrackingActivity tracking = scanProduct();
        click(tracking, R.id.view_tracking_btn);
        MapActivity map = next(tracking, MapActivity.class);

        // The route view places one marker per stop in list order, then draws a single polyline
        // through the same five points.
        assertEquals(map.getString(R.string.view_track), text(map, R.id.title));
        // Every stop stands where the server's data puts it.
        List<LatLng> stops = Arrays.asList(new LatLng(-35.1112883, 139.2478578), new LatLng(-34.9450, 138.5306),
                new LatLng(1.3644, 103.9915), new LatLng(40.0799, 116.5975), new LatLng(40.0703, 116.5652));
        List<Marker> markers = map(map).getMarkers();
        assertEquals(stops, markers.stream().map(Marker::getPosition).collect(Collectors.toList()));
        assertEquals("新加坡樟宜机场", markers.get(2).getTitle());
        assertEquals(1, map(map).getPolylines().size());
        assertEquals(stops, map(map).getPolylines().get(0).getPoints());

        // The loaded map frames the markers and shows a tapped one's title.
        BaiduMap shown = map(map);
        // The framed span is the bounding box of the stops. South-west takes the lowest latitude,
        // -35.1112883, and the lowest longitude, 103.9915. North-east takes the highest latitude,
        // 40.0799, and the highest longitude, 139.2478578. Zoom is held between 4 and 18.
        assertArrayEquals(new LatLng[]{new LatLng(-35.1112883, 103.9915), new LatLng(40.0799, 139.2478578)}, shown.getFramedSpan());
        assertEquals(18f, shown.getMaxZoomLevel(), 0);
        assertEquals(4f, shown.getMinZoomLevel(), 0);
        // No info window shows until a marker is tapped. Tapping the fourth marker shows that
        // stop's place name at the marker's own position.
        assertNull(shown.getShownInfoWindow());
        shown.performMarkerClick(markers.get(3));
        assertEquals("北京首都国际机场", ((TextView) shown.getShownInfoWindow().getView()).getText().toString());
        assertEquals(markers.get(3).getPosition(), shown.getShownInfoWindow().getPosition());
    }

    @Test
    public void routeWithOneLocatedStopShowsItWithoutALine() {
        Tracking located = new Tracking();
        located.setLatitude("1.3644");
        located.setLongitude("103.9915");
        located.setLocation("新加坡樟宜机场");
        // The route holds one stop with coordinates and one blank Tracking. Only the located stop
        // becomes a marker, and a single point draws no polyline.
        AppController.getInstance().setSelectedTrackingRoute(new ArrayList<>(Arrays.asList(located, new Tracking())));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("to", "ViewRoute")).setup().get();

        assertEquals(Arrays.asList(new LatLng(1.3644, 103.9915)),
                map(map).getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList()));
        assertTrue(map(map).getPolylines().isEmpty());
    }

    @Test
    public void viewMoreOpensTheProductsWebPage() {
        TrackingActivity tracking = scanProduct();
        // View more loads the product's page. Firing onPageStarted runs the page's WebViewClient
        // before back is tapped and finishes the screen.
        click(tracking, R.id.view_more_btn);
        BaseFragmentActivity page = next(tracking, BaseFragmentActivity.class);

        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://www.store.example/products/1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        click(page, R.id.back_btn);
        assertTrue(page.isFinishing());
    }

    /**
     * Shortcut to the sample product's tracking screen, shared by the map and web-page tests.
     */
    private static TrackingActivity scanProduct() {
        HomeActivity home = launch(true).get();
        show(home, "BESTON-P-0001");
        return next(home, TrackingActivity.class);
    }

    /** The app from its start (its home screen's controller), on the scan tab. */
    private static ActivityController<HomeActivity> launch(boolean cameraAllowed) {
        // The permission is granted before start, so the scan tab can begin spotting at once. The
        // assertion ties the scanner state to the permission, so a wrong setup fails here rather
        // than later.
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ActivityController<HomeActivity> controller = startApp();
        click(controller.get(), R.id.tab_scan);
        assertEquals(cameraAllowed, camera(controller.get()).isSpotting());
        return controller;
    }

    /** The app from its start, on the scan tab asking for the camera. */
    private static ActivityController<HomeActivity> scanTabAsking() {
        ActivityController<HomeActivity> controller = launch(false);
        // Without the permission, the scan tab must have asked for exactly the camera permission
        // and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        return controller;
    }

    /** The user's answer to the permission request, as the system hands it back. */
    private static void answer(HomeActivity home, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The application-wide permission state is set to match the answer, so it agrees with the
        // result array passed to the callback.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        // Runs whatever the callback posted to the main looper before the caller checks the
        // screen.
        shadowOf(getMainLooper()).idle();
    }

    private static ZXingView camera(Activity activity) {
        return activity.findViewById(R.id.zxing_view);
    }

    /** The camera sees a QR code holding this text. */
    private static void show(HomeActivity home, String code) {
        try {
            // The code becomes a 300 by 300 module matrix. Set modules become black (0) and the
            // rest white (255) in a row-major luminance frame, so pixel (x, y) sits at index
            // y*300+x; for example, (10, 2) lands at 610.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
            byte[] frame = new byte[300 * 300];
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    frame[y * 300 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
            // Hands the frame to the scanner as if the camera had produced it.
            camera(home).onPreviewFrame(frame, 300, 300);
        } catch (Exception e) {
            // Encoding errors become test failures rather than checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row straight from the adapter with no recycled view, so rows that are not on
        // screen can still be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

