/*
 * Drives the app's Firebase messaging and token services directly under Robolectric, against the
 * in-process server the rule starts. The push helper builds a RemoteMessage from a Bundle of
 * command, title and notifcomment. It hands the message to a freshly created MyGcmListenerService
 * and reads back every notification the shadow NotificationManager holds. The tap helper pulls the
 * Intent saved in a notification's PendingIntent, so a test can deliver it to a screen itself. The
 * token test runs onTokenRefresh, catches the RegistrationIntentService it starts and runs that
 * service's work on the test thread, then asks the server which token it holds.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20: push messages and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A new rule for each test, so each test has its own server and registered client, and its
     * open screens are closed afterwards.
     */
    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * The Robolectric application, used for its system services and its record of started
     * services; tests cast it to TMainClassApp to reach the ready flag.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push to the app's messaging service, as Firebase does, and returns the notifications shown. */
    private List<Notification> push(String command, String title, String text) {
        Bundle data = new Bundle();
        data.putString("command", command);
        data.putString("title", title);
        data.putString("notifcomment", text);
        // Each call builds a new service instance, so no service state carries over between
        // pushes; the message is handled on the test thread before the notifications are read.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Returns everything shown so far in this test; a push that replaces an earlier
        // notification leaves one entry, not two.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // Gives the Intent the PendingIntent would launch, without launching it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** J20: a support push is shown as a notification; its tap brings the main screen to the support chat. */
    @Test
    public void supportPushIsNotifiedAndItsTapOpensTheSupportChat() {
        rule.registerClient("+994501234567", "Ann");
        ((TMainClassApp) app).ready = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        List<Notification> shown = push("feedback", "Support", "We have answered you");
        assertEquals(1, shown.size());
        assertEquals("Support", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We have answered you", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = tap(shown.get(0));
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // The tapped Intent goes to the running main screen through onNewIntent, as a tap does
        // while the app is open; that screen must then start FormFeedBackClient.
        main.newIntent(tapped);
        // following throws if no FormFeedBackClient was started; pause takes the chat out of the
        // resumed stage before the rule's cleanup.
        TaxiServerRule.following(main.get(), FormFeedBackClient.class).pause();
    }

    /** A driver's chat push tapped when the order is over opens a chat that closes, as it has no order. */
    @Test
    public void chatPushTappedAfterTheOrderClosesItsChat() {
        rule.registerClient("+994501234567", "Ann");
        ActivityController<MainActivity> main = TaxiServerRule.startMainController();
        // No order is stored here, so the tap of the chat push goes through the main screen to
        // FormChatDriver.
        main.newIntent(tap(push("order_chat", "Driver", "Thank you").get(0)));
        // follow runs the chat through its whole setup; by the end of that it has finished itself,
        // since it finds no order.
        assertTrue(TaxiServerRule.follow(main.get(), FormChatDriver.class).isFinishing());
    }

    /** During an order a push replaces the last notification, and its tap opens the trip screen. */
    @Test
    public void pushDuringAnOrderOpensTheTripScreen() {
        // An earlier push, so the count of 1 below shows that the push during the order replaced
        // it instead of adding a second notification.
        push("feedback", "Support", "Hello");
        // Only the uuid and a status are set, which is enough for the app to see an order in
        // progress.
        Order order = new Order(null);
        order.orderUuid = "order-1";
        order.status = "CarOnTheWayToPassenger";
        // With an order stored, the tap goes to CarGoesToPassenger instead of the main screen and
        // carries the push command as TypeMessage.
        new OrderDatabase(app).saveOrder(order);

        List<Notification> shown = push("order_chat", "Driver", "I am at the door");
        assertEquals(1, shown.size());
        assertEquals("I am at the door", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CarGoesToPassenger.class.getName(), tap(shown.get(0)).getComponent().getClassName());
        assertEquals("order_chat", tap(shown.get(0)).getStringExtra("TypeMessage"));
    }

    /** J20: a new push token is sent to the server for the registered client, and for no one before registration. */
    @Test
    public void refreshedPushTokenReachesTheServerOnceTheClientIsRegistered() {
        // Firebase must be initialised on the Robolectric application before FirebaseInstanceId
        // can hand out a token.
        FirebaseApp.initializeApp(app);
        String token = FirebaseInstanceId.getInstance().getToken();

        refreshToken();
        // Before registration there is no UUID_Client, so the refresh must reach the server for no
        // client.
        assertNull(rule.server.pushToken(""));

        String client = rule.registerClient("+994501234567", "Ann");
        refreshToken();
        // The token read at the start must now be stored under the id that registerClient
        // returned.
        assertEquals(token, rule.server.pushToken(client));
    }

    /** Firebase's token refresh, and the registration service it starts. */
    private void refreshToken() {
        // Cleared so that the started service read below belongs to this refresh and not to an
        // earlier one.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the registration on the test thread, so the server already has the
        // token when refreshToken returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }
}
