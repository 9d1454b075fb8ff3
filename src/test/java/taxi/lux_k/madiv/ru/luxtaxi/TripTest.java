/*
 * Drives the trip screen, CarGoesToPassenger, through an order placed from MainActivity against
 * the server that TaxiServerRule runs. placeOrder fills the main screen's order, taps create,
 * waits for the saved order and follows the started trip screen, then cancels its poll timer. From
 * there each test changes the driver's side with rule.server.driver and calls poll, which sends
 * the same ChkOrderN1 request through TaxiApiTask and hands the reply to the screen's
 * messageHandler, so each status change lands at a point the test chooses. orderId is shared
 * between placeOrder, poll and the cancel check.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import itaxi.felix.az.R;

/**
 * J8, J9, J10: the trip screen (CarGoesToPassenger) of an order placed on the main screen, the driver played
 * on the server stand-in. After the screen's first status poll, the test sends the polls its 10 s timer would (poll).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class TripTest {

    /**
     * Provides rule.server, whose driver calls script what the driver does, and registerClient,
     * which placeOrder calls before starting the main screen.
     */
    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * The local id of the order the last placeOrder created; poll sends it as local_id, and
     * cancelWithAReason asks the server about the order by it.
     */
    private String orderId;

    /**
     * J8 follow the trip: a driver's offer, listed on the screen, accepted with a tap; the car on its way (the
     * map fitted to it), waiting ("I'm coming out"), in the cab, completed: the finish screen, and the trip
     * screen closes with the order gone.
     */
    @Test
    public void tripFromOfferToFinishScreen() {
        // A typed price of 4 makes this an auction order, so drivers' offers fill
        // driver_auction_list.
        CarGoesToPassenger trip = placeOrder("4");
        // getMapAsync hands the map over in a callback, so a one-element array carries it out of
        // the lambda; it is read only after the car sheet is shown.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ListView offers = trip.findViewById(R.id.driver_auction_list);
        offer(trip, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the new offer collapses the search sheet
        int[] at = new int[2];
        offers.getLocationInWindow(at); // which still shows the offers
        // The list's top must lie above the window's bottom edge, so at least part of the offers
        // is still on screen after the sheet collapses.
        assertTrue(at[1] < trip.getWindow().getDecorView().getHeight());
        // Waiting for wait_car_main covers the accept request and the status reply that swaps in
        // the car sheet.
        TaxiServerRule.tap(trip, offers.getChildAt(0).findViewById(R.id.get_car));
        TaxiServerRule.waitFor(() -> shown(trip, R.id.wait_car_main));
        assertEquals("Elvin Mammadov", text(trip, R.id.fio_driver_wait_car));
        assertEquals("Toyota Prius 10-AB-101", text(trip, R.id.car_marka_wait_car));
        trip.findViewById(R.id.ButtonEquip__wait_car).performClick(); // the requirements screen, left with Back
        TaxiServerRule.returnResult(trip, TaxiServerRule.follow(trip, mAddOptEquip.class));
        // Coming back from the requirements screen must leave the trip screen open.
        assertFalse(trip.isFinishing());
        LatLng seen = map[0].getCameraPosition().target; // between the pickup and drv-1's car
        // Expected centre: (40.3728 + 40.3745) / 2 = 40.37365 and (49.8330 + 49.8360) / 2 =
        // 49.8345; the 1e-4 tolerance also absorbs the float pickup coordinates set in placeOrder.
        assertEquals((40.3728 + 40.3745) / 2, seen.latitude, 1e-4);
        assertEquals((49.8330 + 49.8360) / 2, seen.longitude, 1e-4);

        driver(trip, "CabWaitingForPassenger");
        assertTrue(shown(trip, R.id.wait_pass_main));
        trip.findViewById(R.id.exit_pass).performClick();
        // The greying can land after the click returns, so the test waits for the background to
        // become a ColorDrawable before reading its colour.
        TaxiServerRule.waitFor(() -> trip.findViewById(R.id.exit_pass).getBackground() instanceof ColorDrawable); // greyed
        assertEquals(Color.LTGRAY, ((ColorDrawable) trip.findViewById(R.id.exit_pass).getBackground()).getColor());

        driver(trip, "PassengerInCab");
        assertTrue(shown(trip, R.id.in_cab_main));
        // The agreed price of 4 is shown with one decimal.
        assertEquals("4.0 AZN", text(trip, R.id.money_in_cab));

        driver(trip, "Completed");
        // The Completed status starts the finish screen; follow returns it so its fields can be
        // read.
        mFinishOrder finish = TaxiServerRule.follow(trip, mFinishOrder.class);
        assertEquals("Trip completed, price 4", text(finish, R.id.finish_status));
        assertEquals("Elvin Mammadov", text(finish, R.id.finish_pname));
        finish.findViewById(R.id.finish_close).performClick();
        // Under Robolectric a started activity's result is not passed back by itself, so the test
        // delivers the finish screen's result; the trip screen then closes with code 10 and the
        // stored order removed.
        shadowOf(trip).receiveResult(finish.getIntent(), shadowOf(finish).getResultCode(), null);
        assertTrue(trip.isFinishing());
        assertEquals(10, shadowOf(trip).getResultCode());
        assertNull(new OrderDatabase(trip).loadOrder());
    }

    /**
     * J8: a declined offer leaves the list; +/- change the price on the screen only, "raise" sends it and the
     * next driver offers it; GetCurrentMoney brings back the server's price.
     */
    @Test
    public void declineAnOfferAndRaiseThePrice() {
        CarGoesToPassenger trip = placeOrder("4");
        ListView offers = trip.findViewById(R.id.driver_auction_list);
        // Closing the only offer must empty the list; waitFor allows for the removal coming after
        // the click returns.
        offer(trip, 0).findViewById(R.id.close_driver).performClick();
        TaxiServerRule.waitFor(() -> offers.getAdapter().getCount() == 0);

        trip.findViewById(R.id.ButtonIncMoney).performClick();
        // One + press takes 4 to 4.5, a step of 0.5.
        assertEquals("Price: 4.5 AZN", text(trip, R.id.text_money));
        trip.findViewById(R.id.up_money_order).performClick();
        // The request is treated as answered once progressBar_find_loc is no longer VISIBLE; only
        // then does the test poll.
        TaxiServerRule.waitFor(() -> trip.findViewById(R.id.progressBar_find_loc).getVisibility() != View.VISIBLE);
        poll(trip);
        // offer re-fetches row 0 for each check, so both read the same listed offer.
        assertEquals("Accept for 4.5 AZN", ((TextView) offer(trip, 0).findViewById(R.id.get_car)).getText().toString());
        assertEquals("Rashad Aliyev", ((TextView) offer(trip, 0).findViewById(R.id.fio_driver)).getText().toString());

        trip.findViewById(R.id.ButtonDecMoney).performClick();
        trip.findViewById(R.id.ButtonDecMoney).performClick();
        // Two - presses from 4.5: 4.5 - 0.5 - 0.5 = 3.5.
        assertEquals("Price: 3.5 AZN", text(trip, R.id.text_money));
        trip.findViewById(R.id.ButtonMoney).performClick();
        // The server still holds the 4.5 sent by raise, so ButtonMoney replaces the 3.5 shown.
        TaxiServerRule.waitFor(() -> text(trip, R.id.text_money).equals("Price: 4.5 AZN"));
    }

    /** J8: a status change vibrates and sounds as the settings say: neither with both off, both by default. */
    @Test
    public void alarmFollowsTheSettings() {
        int[] players = new int[1];
        // Each MediaPlayer created adds one, taken as the sign that a sound was started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        // commit writes synchronously, so the trip screen created next reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AlarmVibro", false).putString("AlarmSound", "Silent").commit();
        CarGoesToPassenger trip = placeOrder(null);
        Vibrator vibrator = trip.getSystemService(Vibrator.class);
        driver(trip, "CarOnTheWayToPassenger");
        assertTrue(shown(trip, R.id.wait_car_main));
        // Both still zero: with vibration off and the Silent sound the first status change neither
        // vibrated nor created a player.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertEquals(0, players[0]);

        // Removing the keys, rather than writing values, makes the screen fall back on its
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(trip).edit().remove("AlarmVibro").remove("AlarmSound").commit();
        driver(trip, "CabWaitingForPassenger");
        assertTrue(shown(trip, R.id.wait_pass_main));
        // getMilliseconds gives the length of the latest vibration: 200 ms for this status change.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(players[0] > 0);
    }

    /**
     * J8: a row bound to an offer whose photo is still to come shows no photo of the row's former driver, and a
     * photo lands on its own driver's offer though an earlier offer leaves the list during the download.
     */
    @Test
    public void offerPhotosStayWithTheirDrivers() {
        CarGoesToPassenger trip = placeOrder("4");
        offer(trip, 0);
        // A second driver's offer, so the list holds drv-1 and drv-2.
        rule.server.driver("offer", "driver", "drv-2");
        poll(trip);
        DriverListAdapter listed = (DriverListAdapter) ((ListView) trip.findViewById(R.id.driver_auction_list)).getAdapter();
        // A separate Order copies only the two offers' ids and photo URLs, so this adapter's photo
        // states start from new DriverOffer objects, apart from those the trip screen's list uses.
        Order order = new Order();
        for (int i = 0; i < 2; i++) {
            order.drivers.add(new DriverOffer());
            order.drivers.get(i).persUuid = listed.getDriver(i).persUuid;
            order.drivers.get(i).photoUrl = listed.getDriver(i).photoUrl;
        }
        DriverListAdapter adapter = new DriverListAdapter(trip, order);
        View row = adapter.getView(0, null, null);
        // Binding row 0 starts driver 0's photo; the test waits for its photoState to reach 2
        // before rebinding.
        TaxiServerRule.waitFor(() -> order.drivers.get(0).photoState == 2);
        adapter.getView(0, row, null);
        // The same row rebound to driver 1, whose photo is not in yet, must not keep driver 0's
        // bitmap.
        adapter.getView(1, row, null);
        ImageView photo = row.findViewById(R.id.driver_photo);
        assertNotSame(order.drivers.get(0).photo, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        // Removing driver 0 shifts driver 1 to index 0, where its photoState must still reach 2.
        order.drivers.remove(0);
        TaxiServerRule.waitFor(() -> order.drivers.get(0).photoState == 2);
    }

    /** J9 cancel the order with one of the reasons the server gives: the order is gone and the screen closes. */
    @Test
    public void cancelWithAReason() {
        CarGoesToPassenger trip = placeOrder(null);
        trip.findViewById(R.id.CloseButton).performClick();
        // CloseButton opens a dialog listing the server's cancel reasons: three, of which item 1
        // is picked.
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listView_cause_cancel_order);
        assertEquals(3, reasons.getAdapter().getCount());
        assertEquals("The car takes too long", ((OptionItem) reasons.getAdapter().getItem(1)).name);
        shadowOf(reasons).performItemClick(1);
        TaxiServerRule.waitFor(trip::isFinishing);
        // The screen closes with code 4, the stored order is gone, and the server reports the
        // order as cancelled by the user.
        assertEquals(4, shadowOf(trip).getResultCode());
        assertNull(new OrderDatabase(trip).loadOrder());
        assertTrue(rule.server.driver("offer", "order", orderId).contains("The order is CanceledByUser"));
    }

    /** J9: once the passenger is in the cab the server refuses: its text is shown and the trip goes on. */
    @Test
    public void cancelRefusedInTheCab() {
        CarGoesToPassenger trip = placeOrder(null);
        driver(trip, "PassengerInCab");
        assertTrue(shown(trip, R.id.in_cab_main));
        trip.findViewById(R.id.CloseButton).performClick();
        // In the cab, picking reason 0 is refused by the server.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_cause_cancel_order)).performItemClick(0);
        // The refusal arrives after the click, so the test waits for the Snackbar's text view to
        // exist.
        TaxiServerRule.waitFor(() -> trip.findViewById(R.id.snackbar_text) != null);
        assertEquals("The order can no longer be cancelled", text(trip, R.id.snackbar_text));
        assertFalse(trip.isFinishing());
        // The stored order keeps its PassengerInCab status.
        assertEquals("PassengerInCab", new OrderDatabase(trip).loadOrder().status);
    }

    /**
     * J10 call the driver (dialler) and the dispatcher (options menu); chat: the driver's message pops up on the
     * trip screen, "Reply" opens the chat, and the answer sent there is listed.
     */
    @Test
    public void callTheDriverAndTheDispatcherAndChat() {
        CarGoesToPassenger trip = placeOrder(null);
        driver(trip, "CarOnTheWayToPassenger");
        assertTrue(shown(trip, R.id.wait_car_main));
        trip.findViewById(R.id.dial_wait_car).performClick();
        // The driver's own number is dialled through a tel: intent.
        assertEquals("tel:+994501110001", shadowOf(trip).getNextStartedActivity().getDataString());
        // RoboMenu lets the options menu be built and its item 1, the dispatcher call, selected
        // without an action bar.
        Menu menu = new RoboMenu(trip);
        trip.onCreateOptionsMenu(menu);
        assertEquals("Call dispatcher", menu.findItem(1).getTitle().toString());
        trip.onOptionsItemSelected(menu.findItem(1));
        assertEquals("tel:+994125550000", shadowOf(trip).getNextStartedActivity().getDataString());

        rule.server.driver("message", "text", "I am at the <b>gate</b>");
        poll(trip);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bold tags are stripped: the popup shows plain text.
        assertEquals("I am at the gate", shadowOf(popup).getMessage().toString());
        // Reply sits on the dialog's negative button.
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted to the main looper before follow looks for the chat screen.
        shadowOf(Looper.getMainLooper()).idle();
        FormChatDriver chat = TaxiServerRule.follow(trip, FormChatDriver.class);
        RecyclerView messages = chat.findViewById(R.id.ChatlistView);
        // The chat first lists the driver's message alone.
        TaxiServerRule.waitFor(() -> messages.getAdapter().getItemCount() == 1);
        ((EditText) chat.findViewById(R.id.chat_editText)).setText("Coming: \"2 min\"");
        chat.findViewById(R.id.send_message).performClick();
        TaxiServerRule.waitFor(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals("Coming: \"2 min\"", ((TextView) messages.getChildAt(1).findViewById(R.id.singleMessage)).getText().toString());
    }

    /** J10: a driver with no phone of their own (call_through_ats) is called through the server (DialDriver). */
    @Test
    public void callThroughTheServer() {
        CarGoesToPassenger trip = placeOrder(null);
        // The status comes with drv-5 as driver, so dialling goes through the server.
        rule.server.driver("status", "status", "CarOnTheWayToPassenger", "driver", "drv-5");
        poll(trip);
        assertTrue(shown(trip, R.id.wait_car_main));
        trip.findViewById(R.id.dial_wait_car).performClick();
        TaxiServerRule.waitFor(() -> trip.findViewById(R.id.snackbar_text) != null);
        assertEquals("Connecting you with the driver", text(trip, R.id.snackbar_text));
        // No dialler intent was started.
        assertNull(shadowOf(trip).getNextStartedActivity());
    }

    /**
     * A registered client's order from Nizami street 4 to Neftchilar avenue 4, with the price typed for an
     * auction (null: none), placed with the main screen's "create order" button (addresses set as the address
     * screens set them); returns the trip screen it opens, with its first status.
     */
    private CarGoesToPassenger placeOrder(String auctionMoney) {
        // The client is registered before the main screen starts.
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        // Order fields are set directly, as the address screens set them; pickup is in floats, the
        // stop in doubles.
        main.order.tariffId = 101;
        main.order.endHouse = "Nizami street";
        main.order.endFloor = "4";
        main.order.pickupLatitude = 40.3728f;
        main.order.pickupLongitude = 49.8330f;
        Address stop = main.order.stops.get(0);
        stop.homeId = 301;
        stop.thoroughfareName = "Neftchilar avenue";
        stop.premiseNumber = "4";
        stop.lat = 40.3625;
        stop.lon = 49.8380;
        // With null the price field is left empty and the order has no auction price.
        if (auctionMoney != null) {
            EditText money = main.findViewById(R.id.auction_money);
            money.requestFocus();
            money.setText(auctionMoney);
        }
        // Read before create_order is tapped, for poll and the cancel check.
        orderId = main.order.localId;
        main.findViewById(R.id.create_order).performClick();
        // Holds until the order is saved to OrderDatabase; only then is the trip screen followed.
        TaxiServerRule.waitFor(() -> new OrderDatabase(main).loadOrder() != null);
        CarGoesToPassenger trip = TaxiServerRule.follow(main, CarGoesToPassenger.class);
        // An empty status text means the first poll has not answered yet.
        TaxiServerRule.waitFor(() -> text(trip, R.id.text_status_order).length() > 0);
        trip.pollTimer.cancel(); // the first poll is in; the test polls from here on
        shadowOf(trip).clearNextStartedActivities(); // the main screen's location permission prompt
        return trip;
    }

    /** The trip screen's status poll, as its timer sends it; returns once the screen has taken the reply. */
    private void poll(CarGoesToPassenger trip) {
        boolean[] done = {false};
        // The Handler runs on the main looper: it passes the reply to the screen's own
        // messageHandler, then sets done, which waitFor blocks on.
        new TaxiApiTask(trip, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                trip.messageHandler.dispatchMessage(reply);
                done[0] = true;
            }
        }).execute("ChkOrderN1", "{\"local_id\":\"" + orderId + "\",\"order_status\":\"\"}");
        TaxiServerRule.waitFor(() -> done[0]);
    }

    /** The driver moves the order to the status; the trip screen's next poll sees it. */
    private void driver(CarGoesToPassenger trip, String status) {
        // Changes the status on the server only; the screen learns it from the poll that follows.
        rule.server.driver("status", "status", status);
        poll(trip);
    }

    /** The row of the n-th driver's offer, once listed. */
    private static View offer(CarGoesToPassenger trip, int n) {
        ListView offers = trip.findViewById(R.id.driver_auction_list);
        // Holds until the adapter lists more than n offers.
        TaxiServerRule.waitFor(() -> offers.getAdapter().getCount() > n);
        // Passes no view to reuse, so the row returned is built for this call.
        return offers.getAdapter().getView(n, null, offers);
    }

    private static boolean shown(CarGoesToPassenger trip, int sheet) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return trip.findViewById(sheet).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes any activity, so the finish screen is read the same way; the view must be a TextView.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

}
