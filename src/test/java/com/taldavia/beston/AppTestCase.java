package com.taldavia.beston;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.MapActivity;
import com.taldavia.beston.activity.SplashActivity;
import com.taldavia.beston.model.User;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.MarketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Runs the app under Robolectric against the stub market server (one per test JVM, started on a
 * free port before RestClient is first used), and drives its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static MarketServer server;
    protected static int port;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final AtomicInteger accounts = new AtomicInteger();

    static {
        // A run given the server's address (the README's start command) uses that server.
        if (System.getProperty("beston.server.url") == null) {
            startServer(0);
        }
    }

    protected static void startServer(int onPort) {
        server = new MarketServer(onPort, new PrintStream(console, true));
        server.start();
        port = server.getPort();
        System.setProperty("beston.server.url", "http://127.0.0.1:" + port + "/api/v1/");
        System.setProperty("beston.wechat.url", "http://127.0.0.1:" + port);
    }

    /** Runs the steps while the server's address answers every call with this status and body. */
    protected static void whileServerAnswers(int status, String body, Runnable steps) throws IOException {
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        try {
            steps.run();
        } finally {
            other.stop(0);
            startServer(port);
        }
    }

    /** Whether a progress dialog (the app's loading spinner) is still on screen. */
    protected static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.loader_text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A call still running when a test ends would land in the next one: wait for the app's calls
     * (OkHttp names its thread after the call while it runs) and let their answers land here.
     */
    @After
    public void finishCalls() {
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("OkHttp http")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Lets the main looper run until the condition holds, as the app's network callbacks land there. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits until the activity starts another one, and opens that one as the system would. */
    protected static <T extends Activity> T next(final Activity from, Class<T> expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The app from its start: the splash screen, then the home screen it opens. With a stored
     * session the home screen fetches the user once more; its answer (a new user object) is
     * waited for, so it can't land in a later test.
     */
    protected static HomeActivity launchApp() {
        return startApp().get();
    }

    /** launchApp, keeping the home screen's controller (to hand it new intents). */
    protected static ActivityController<HomeActivity> startApp() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        final User splashUser = AppController.getInstance().getCurrentUser();
        ActivityController<HomeActivity> home =
                Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        if (context().getSharedPreferences("BestonPref", Context.MODE_PRIVATE).getString("token", null) != null) {
            waitFor(() -> AppController.getInstance().getCurrentUser() != splashUser);
        }
        return home;
    }

    /** The login screen, from the user tab's card of a signed-out home screen. */
    protected static WXEntryActivity openLogin(HomeActivity home) {
        click(home, R.id.tab_user);
        click(home, R.id.user_card);
        return next(home, WXEntryActivity.class);
    }

    /** Signs in on the login screen with account and password. */
    protected static void signIn(WXEntryActivity login, String account, String password) {
        type(login, R.id.account_edit, account);
        type(login, R.id.password_edit, password);
        clickText(login.getWindow().getDecorView(), login.getString(R.string.login));
    }

    /** The home screen comes back to the front with the intent the other screen sent it. */
    protected static void backTo(ActivityController<HomeActivity> home, Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        home.pause().newIntent(shadowOf(from).getNextStartedActivity()).resume();
        shadowOf(getMainLooper()).idle();
    }

    /** Scrolls the row into view and taps it. */
    protected static void tapRow(ListView list, int position) {
        list.setSelection(position);
        shadowOf(getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** What the map of the map screen shows. */
    protected static BaiduMap map(MapActivity activity) {
        return ((TextureMapView) activity.findViewById(R.id.map_view)).getMap();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** Clicks the shown clickable view whose text this is, as a tap on it would. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** A new account's email, unique within the run. */
    protected static String newEmail() {
        return "user" + accounts.incrementAndGet() + "@example.com";
    }

    /** A new account's phone number, unique within the run. */
    protected static String newPhone() {
        return String.valueOf(13800000000L + accounts.incrementAndGet());
    }

    /** The last SMS code the server sent to the phone (its console is the SMS gateway). */
    protected static String smsCode(String phone) {
        Matcher matcher = Pattern.compile("SMS to " + Pattern.quote(phone) + ": code (\\d{6})")
                .matcher(new String(console.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (matcher.find()) {
            code = matcher.group(1);
        }
        assertNotNull(code);
        return code;
    }

    protected static String consoleText() {
        return new String(console.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls the server as another client would (to prepare or check its data); answers its JSON. */
    protected static JsonObject call(String method, String path, String form, JsonObject user) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            connection.setRequestMethod(method);
            if (user != null) {
                connection.setRequestProperty("X-USER-ID", user.get("id").getAsString());
                connection.setRequestProperty("X-AUTH-TOKEN", user.get("access_token").getAsString());
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JsonParser().parse(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new account made on the server, its user JSON (with id and token). */
    protected static JsonObject newUser(String email, String password) {
        return call("POST", "/api/v1/user/sign-up-email", "user[email]=" + encode(email) + "&user[password]="
                + encode(password) + "&user[password_confirmation]=" + encode(password), null).getAsJsonObject("user");
    }

    /** Stores the user's session as a sign-in does, so the next start restores it. */
    protected static void storeSession(JsonObject user) {
        context().getSharedPreferences("BestonPref", Context.MODE_PRIVATE).edit()
                .putString("id", user.get("id").getAsString())
                .putString("token", user.get("access_token").getAsString())
                .commit();
    }

    /** A new signed-in user and the app started with that session restored. */
    protected static HomeActivity launchSignedIn(JsonObject user) {
        storeSession(user);
        return launchApp();
    }
}
