/*
 * Provides the JUnit rule and shared helpers for the app's Robolectric tests. before starts an
 * in-process TaxiServer on a free port, points the API and photo addresses in AppConfig at it,
 * hands out a ScanTaxiService binder and lets media players open any source; after closes every
 * activity still alive and stops the server. The static helpers drive screens: waitFor runs the
 * main looper while background replies arrive, follow and following build the next started
 * activity, tap and clickDrawer click as a user would, and startMain waits until tariffs have
 * loaded. The instance helpers call the server over HTTP to register clients and place orders.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import itaxi.felix.az.R;
import taxiserver.TaxiServer;

/**
 * Starts the taxi server stand-in in-process for one test and points the app's settings at it. Server
 * replies come back on TaxiApiTask's background threads, so tests run the main looper until they arrive.
 */
public class TaxiServerRule extends ExternalResource {

    /**
     * Set in before, so it stays null until the rule has started; tests read recorded SMS texts
     * and push tokens from it.
     */
    public TaxiServer server;

    @Override
    protected void before() {
        // Port 0 lets the server take any free port, which port() then reports.
        server = TaxiServer.start(0);
        AppConfig.apiSite = "http://127.0.0.1:" + server.port();
        // Photos are fetched from the same server address as the API.
        AppConfig.photoSite = AppConfig.apiSite;
        // The host's part: Robolectric runs no service on bindService, so ScanTaxiService is created
        // here and its binder handed to the screens that bind it, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        // Created once per test, before any screen binds, so every screen that binds shares this
        // one service instance.
        ScanTaxiService service = Robolectric.buildService(ScanTaxiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanTaxiService.class),
                service.onBind(new Intent(app, ScanTaxiService.class)));
        // The device's sounds (the trip screen's alarm): Robolectric's player opens only sources it is told of.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    }

    @Override
    protected void after() {
        // The host's part when the test ends: the screens still open are closed, as Android closes
        // them, so that their timers stop before the next test.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The monitor lists every activity built in the test by its current lifecycle stage.
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Stages go from most active to least, so each activity gets only the calls it still needs
        // and ends destroyed.
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            // Copied, because the calls below move activities to other stages while this list is
            // being walked.
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                try {
                    // Only a resumed screen needs to be paused first.
                    if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(activity);
                    // Screens already stopped, or only created, skip stop and go straight to
                    // destroy.
                    if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) instrumentation.callActivityOnStop(activity);
                    instrumentation.callActivityOnDestroy(activity);
                } catch (RuntimeException e) {
                    // a screen that fails to close leaves nothing for the next test to meet
                }
            }
        }
        // Stopped last, once the screens whose timers might still call it are gone.
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit; the looper is idled at the start of each round, so a condition
        // already met returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that becomes true in the last round
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A short sleep lets TaxiApiTask's background threads post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps the view as a finger would: once the screen's sheets have settled, a touch is sent to the window
     * at the view's place, so a view that lies off the screen or under another one is not clicked.
     */
    public static void tap(Activity screen, View view) {
        // Runs one second of posted work and animation, so sheets are in their final place before
        // the view's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates: a 100 by 40 view at 10,20 gives the point
        // 60,40.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = screen.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Both events go to the decor view, so normal touch dispatch decides which view receives
        // them.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows down by 50 ms, which makes a short press rather than a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A registered client back on the main screen: the phone registered on the server, the help seen
     * and this version started before (so the app keeps its stored data), as on any later start.
     */
    public MainActivity mainScreen() {
        // Registers this test's own client on this rule's server before the main screen is built.
        registerClient("+994551234567", "Ann");
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The version name is read from the package manager, so VerProg matches whatever
            // version this build carries.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ShowFirstHelp", "YES").putString("VerProg",
                    app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).commit();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return startMain();
    }

    /** Hands what a screen started for a result finished with back to the activity that started it. */
    public static void returnResult(Activity from, Activity screen) {
        // The result code and data are whatever the finished screen set; the screen's own start
        // Intent identifies the request.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Starts, as Android would, the first screen of the given class that the activity started, and returns it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return following(from, expected).get();
    }

    /** As follow, but returns the screen's controller, to take it further through its life (pause, resume). */
    public static <T extends Activity> ActivityController<T> following(Activity from, Class<T> expected) {
        // Started intents are consumed in order, and those for other classes are dropped, so a
        // later call no longer sees them.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                // setup runs create, start, post-create, resume and visible, as when the screen
                // really opens.
                return Robolectric.buildActivity(expected, next).setup();
            }
        }
        // Thrown when the record runs out without a match.
        throw new AssertionError(from.getClass().getSimpleName() + " started no " + expected.getSimpleName());
    }

    /**
     * Registers the phone on the server as the phone form does (ActivateClientPhone with the name, then
     * the PIN of the SMS) and stores the client id as the app does; returns the id.
     */
    public String registerClient(String phone, String name) {
        // The temporary id from the first call ties the PIN step to this phone.
        String tmp = post("ActivateClientPhone", "P1", phone, "P2", name).optString("UUID_Tmp");
        // The PIN is made of the digits of the last SMS the server sent to this phone.
        String uuid = post("ActivateClientPIN", "UUID_Tmp", tmp, "P1", server.lastSms(phone).replaceAll("\\D", "")).optString("uuid");
        // commit, so the id is stored before any screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UUID_Client", uuid).commit();
        return uuid;
    }

    /** Sends an action straight to the server (form fields as name/value pairs), as another device would. */
    public JSONObject post(String action, String... nameValuePairs) {
        try {
            // Every form starts with the APPID field; each pair adds &name=value with only the
            // value URL-encoded, so names must be plain.
            StringBuilder form = new StringBuilder("APPID=");
            // The test i + 1 < length skips a trailing name that has no value.
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                form.append('&').append(nameValuePairs[i]).append('=').append(URLEncoder.encode(nameValuePairs[i + 1], "UTF-8"));
            }
            // Each action is posted to /api_m/<action>/ on the address that before set.
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.apiSite + "/api_m/" + action + "/").openConnection();
            // With output enabled, writing a body turns the request into a POST.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The reply body is read whole and parsed as one JSON object; any I/O or JSON error
            // becomes an AssertionError.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Places a cash Economy order with the given id for the client, as the client's app would, through the server API. */
    public void placeOrder(String client, String id) {
        // P1 carries the order as JSON text: t-econom and cash fix the tariff and the payment, and
        // the given id goes into local_id.
        post("AddNewOrderN1", "UUID_Client", client, "P1", "{\"local_id\":\"" + id + "\",\"tarif\":\"t-econom\","
                + "\"type_pay\":\"cash\",\"card_num\":\"\",\"is_auction_enable\":false,\"auction_money\":0.0,\"requirements\":[],"
                + "\"source\":{\"street\":\"Nizami street\",\"home\":\"20\",\"lat\":40.3728,\"lon\":49.8394},"
                + "\"destination\":[{\"num\":0,\"street\":\"Neftchilar avenue\",\"home\":\"1\",\"lat\":40.3660,\"lon\":49.8420}]}");
    }

    /** The registered client's main screen, past the splash, once the client's data (GetMyInfoN2) is in. */
    public static MainActivity startMain() {
        return startMainController().get();
    }

    /** As startMain, but returns the screen's controller, to take it further through its life (pause, resume). */
    public static ActivityController<MainActivity> startMainController() {
        ((TMainClassApp) RuntimeEnvironment.getApplication()).ready = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A non-empty tariff list shows the client-data reply has been loaded, which later steps
        // rely on.
        waitFor(() -> !((TMainClassApp) RuntimeEnvironment.getApplication()).tariffs.isEmpty());
        return main;
    }

    /**
     * Makes a street lookup (StreetRequester) of the point for the given request id now, and hands its reply to
     * the screen's messenger only after that, as a reply to an earlier request that comes in late.
     */
    public static void lateStreetReply(Context context, Messenger screen, String lat, String lon, String requestId) throws RemoteException {
        // A one-slot array, so the lambda below can store the reply.
        Message[] late = new Message[1];
        // The handler copies the message, because the looper recycles the original after handling;
        // the non-null result marks it handled.
        new StreetRequester(context, new Messenger(new Handler(Looper.getMainLooper(), m -> (late[0] = Message.obtain(m)) != null)))
                .startRequest(lat, lon, requestId);
        // Waits until the lookup's reply has arrived before passing it on.
        waitFor(() -> late[0] != null);
        // Sent only now, after anything the screen did meanwhile, so it arrives as a late reply to
        // an earlier request.
        screen.send(late[0]);
        // Runs the screen's handling of the reply before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer entry with the given key ("config", "authorize", ...) as the user would. */
    public static void clickDrawer(MainActivity main, String key) {
        ListView list = (ListView) main.findViewById(R.id.main_menu_list_view);
        for (int i = 0; i < main.drawerItems.size(); i++) {
            if (main.drawerItems.get(i).second.equals(key)) {
                // Header rows come before the items, so the position is shifted by their count;
                // the id passed is the item's index.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + key);
    }
}
