/*
 * Drives the main screen through Robolectric against the test taxi server that the TaxiServerRule
 * field provides. Each test opens the main screen and fills the bottom sheet by clicking views,
 * dialogs and child screens. It then checks the screen texts, the order kept in OrderDatabase and
 * what the server holds for that order. pickAddress runs a search on the address screen and hands
 * its result back. placeOrder chains two picks, the estimate wait and the create-order click.
 * started, rows and texts read started intents and list rows. After any click whose effect arrives
 * asynchronously, the main looper is idled or a condition is waited for before a view is read.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import itaxi.felix.az.R;

/**
 * J6, J7 and J11: the order set up on the main screen's bottom sheet, placed, and restored after a
 * restart. A phone-sized screen: on Robolectric's default 320x470 the sheet's last rows get no height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OrderTest {

    /**
     * JUnit builds a new test instance per method, so every test gets its own rule and server.
     * serverOutOfReachWhenPlacing stops that server part-way through.
     */
    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /** J6: car class, pickup time, extras, payment type and own price; the estimate is fetched and shown. */
    @Test
    public void setUpTheOrderAndSeeTheEstimate() {
        // Every test starts from the activity this returns; the later steps all work on it.
        MainActivity main = rule.mainScreen();
        // Row 0 is the pickup and row 1 the single stop. noOrderWithoutADestination shows that no
        // estimate is requested until the stop is set.
        pickAddress(main, 0, "Nizami 9");
        pickAddress(main, 1, "Neftchilar 12");
        // Reading the caption before the progress bar hides would see a stale or empty estimate.
        waitForEstimate(main);
        assertEquals("Car in 3 min, trip 1.3 km", text(main, R.id.caption_text_view));
        assertEquals("Order Economy for 3.78 AZN", text(main, R.id.create_order));

        // Position 1 of the car class row. Tapping it must update both the create button and that
        // card's own price label to the same 5.04.
        carClass(main, 1).performClick();
        assertEquals("Order Comfort for 5.04 AZN", text(main, R.id.create_order));
        // trim() makes the comparison ignore any whitespace around the card's price label.
        assertEquals("5.04 AZN", ((TextView) carClass(main, 1).findViewById(R.id.trf_money)).getText().toString().trim());

        // The day picker's 1 gives tomorrow's date and the hour picker's 9 gives 09. The minute
        // picker's value 6 shows as :30, per the assertion below. Unchecking NearestTime makes the
        // picked time count.
        main.findViewById(R.id.ButtonTimePodachi).performClick();
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) time.findViewById(R.id.DayBookingTime)).setValue(1);
        ((NumberPicker) time.findViewById(R.id.HourBookingTime)).setValue(9);
        ((NumberPicker) time.findViewById(R.id.MinuteBookingTime)).setValue(6);
        ((CheckBox) time.findViewById(R.id.NearestTime)).setChecked(false);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handler, so the time label is set before the
        // re-estimate is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        waitForEstimate(main);
        // Now plus 86,400,000 ms; 24 * 3600 stays an int, and the 1000L makes the last multiply a
        // long one. Only the day of month is compared with the label.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        assertEquals(new SimpleDateFormat("dd").format(tomorrow) + " 09:30", text(main, R.id.time_podachi));

        main.findViewById(R.id.ButtonEquip).performClick();
        // follow picks up the mAddOptEquip screen that ButtonEquip started. returnResult hands its
        // result back to main once CloseButton has finished it.
        mAddOptEquip extras = TaxiServerRule.follow(main, mAddOptEquip.class);
        shadowOf((ListView) extras.findViewById(R.id.listView_equip)).performItemClick(1);
        extras.findViewById(R.id.CloseButton).performClick();
        TaxiServerRule.returnResult(main, extras);
        // After one extra row is clicked, the label reads (1) and the new estimate raises Comfort
        // from 5.04 to 7.04.
        assertEquals("(1)", text(main, R.id.equipments));
        waitForEstimate(main);
        assertEquals("Order Comfort for 7.04 AZN", text(main, R.id.create_order));

        main.findViewById(R.id.ButtonTypePay).performClick();
        // Row 2 of the payment list for the Comfort class is shown on the sheet as Corporate
        // account.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay)).performItemClick(2);
        assertEquals("Corporate account", text(main, R.id.type_pay));
        waitForEstimate(main);

        EditText price = main.findViewById(R.id.auction_money);
        // Focus comes first: focusing the amount field is what switches the order to an auction.
        // Typing "6" then makes the button show the own-price text instead of an amount.
        price.requestFocus();
        price.setText("6");
        assertEquals("Offer my price", text(main, R.id.create_order));
    }

    /** J7: "create order" places the order; it is stored and the trip screen opens with it. */
    @Test
    public void placeTheOrderAndTheTripScreenOpens() throws Exception {
        MainActivity main = rule.mainScreen();
        // "6" places an auction order at 6. placeOrder returns only after the create request has
        // ended and the trip screen has started.
        CarGoesToPassenger trip = placeOrder(main, "6");

        // The stored copy keeps the pickup street in endHouse and the stop in stops.
        // auctionEnabled is true because a price was typed.
        Order stored = new OrderDatabase(main).loadOrder();
        assertEquals("Nizami street", stored.endHouse);
        assertEquals("Neftchilar avenue", stored.stops.get(0).thoroughfareName);
        assertTrue(stored.auctionEnabled);
        // The server is asked directly by the stored orderUuid. That checks what was sent: each
        // address as street plus house, and the default class's tariff.
        JSONObject onServer = rule.post("GetOrder", "P1", stored.orderUuid);
        assertEquals("Nizami street 9", onServer.getString("Source_FullName"));
        assertEquals("Neftchilar avenue 12", onServer.getString("Destinations_FullName"));
        assertEquals("t-econom", onServer.getString("tariff"));
        // GetCurrentMoney takes a JSON body naming local_id. A delta of 0 demands exactly the
        // typed 6.0.
        assertEquals(6.0, rule.post("GetCurrentMoney", "P1", "{\"local_id\":\"" + stored.orderUuid + "\"}")
                .getDouble("money_taxo"), 0);
        // addresses() flattens the trip screen's list into one line: A before the pickup, B before
        // the stop.
        assertTrue(addresses(trip).startsWith("A Nizami street 9"));
        assertTrue(addresses(trip).contains("B Neftchilar avenue 12"));
    }

    /** An order needs a destination; without one nothing is sent, and the estimate waits too. */
    @Test
    public void noOrderWithoutADestination() {
        MainActivity main = rule.mainScreen();
        // Waiting for a tariff first makes the click below fail for the missing destination and
        // not for a missing tariff.
        TaxiServerRule.waitFor(() -> main.order.tariffId != 0);
        main.findViewById(R.id.create_order).performClick();
        // Idling lets the snackbar be added to the view tree before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please fill in all destination addresses", text(main, R.id.snackbar_text));
        // The button stays enabled for a retry. The empty caption shows that no estimate was asked
        // for.
        assertTrue(main.findViewById(R.id.create_order).isEnabled());
        assertEquals("", text(main, R.id.caption_text_view));
        assertNull(new OrderDatabase(main).loadOrder());
    }

    /** The server out of reach when the order is placed: its error is shown, nothing is stored, retry is possible. */
    @Test
    public void serverOutOfReachWhenPlacing() {
        MainActivity main = rule.mainScreen();
        pickAddress(main, 0, "Nizami 9");
        pickAddress(main, 1, "Neftchilar 12");
        waitForEstimate(main);
        // The server stops only after the estimate has arrived, so only the placing request fails.
        rule.server.stop();
        main.findViewById(R.id.create_order).performClick();
        // The button is disabled while the create request runs and enabled again when it ends.
        // This wait marks the end of the failed attempt.
        TaxiServerRule.waitFor(() -> main.findViewById(R.id.create_order).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start is compared, so the snackbar may add details after the ErrorConnectServer
        // text.
        assertTrue(text(main, R.id.snackbar_text).startsWith(main.getString(R.string.ErrorConnectServer)));
        assertNull(new OrderDatabase(main).loadOrder());
        // started() drains every started intent, so this checks that no trip screen was started at
        // any point in the test.
        assertFalse(started(main, CarGoesToPassenger.class));
    }

    /** Own price: the amount field switches to an auction, a car class back; a class without auction locks the field. */
    @Test
    public void ownPriceOnlyWhereTheCarClassAllowsIt() {
        MainActivity main = rule.mainScreen();
        EditText price = main.findViewById(R.id.auction_money);
        // Focus alone, with no amount typed, turns auctionEnabled on and changes the button text.
        price.requestFocus();
        assertTrue(main.order.auctionEnabled);
        assertEquals("Offer my price", text(main, R.id.create_order));
        // Position 2 allows no auction. Choosing it clears auctionEnabled, shows a per-km price on
        // the button and disables the amount field.
        carClass(main, 2).performClick();
        assertFalse(main.order.auctionEnabled);
        assertEquals("Order Business from 8.0/km", text(main, R.id.create_order));
        assertFalse(price.isEnabled());
    }

    /** The payment types are the chosen car class's; "card" with no saved card opens the card list instead. */
    @Test
    public void paymentTypesFollowTheCarClass() {
        MainActivity main = rule.mainScreen();
        main.findViewById(R.id.ButtonTypePay).performClick();
        ListView pays = ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay);
        // rows() puts " | " between rows and a space between the texts inside a row. The card row
        // therefore reads "Card Add a bank card".
        assertEquals("Cash | Card Add a bank card | Bonus points 100 Bonus points", rows(pays));
        // Row 1 is card. With no card saved it opens FormListCreditCard and leaves paymentType at
        // cash.
        shadowOf(pays).performItemClick(1);
        assertTrue(started(main, FormListCreditCard.class));
        assertEquals("cash", main.order.paymentType);

        // After switching to position 2, the dialog is opened again and lists that class's own
        // payment types.
        carClass(main, 2).performClick();
        main.findViewById(R.id.ButtonTypePay).performClick();
        assertEquals("Card Add a bank card | Company account", rows(ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay)));
    }

    /** J11: after a restart the client's active order, which this phone has no copy of, is restored from the server. */
    @Test
    public void activeOrderIsRestoredAfterARestart() {
        // Registers the client and opens the screen, so that UUID_Client exists in the default
        // preferences.
        rule.mainScreen();
        // Placed from another phone of the client's, as the app sends it.
        String client = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("UUID_Client", "");
        // The order goes straight to the server under the same client, with a local_id this phone
        // has never stored.
        rule.post("AddNewOrderN1", "UUID_Client", client, "P1", "{\"local_id\":\"order-1\",\"tarif\":\"t-comfort\","
                + "\"type_pay\":\"cash\",\"source\":{\"home_id\":102,\"street\":\"Nizami street\",\"home\":\"9\","
                + "\"lat\":40.3728,\"lon\":49.8346},\"destination\":[{\"num\":0,\"home_id\":303,"
                + "\"street\":\"Neftchilar avenue\",\"home\":\"12\",\"lat\":40.3625,\"lon\":49.8412}]}");

        // A fresh main screen restores the order from the server. The wait ends once the order has
        // been written to the local database.
        MainActivity again = TaxiServerRule.startMain();
        TaxiServerRule.waitFor(() -> new OrderDatabase(again).loadOrder() != null);
        Order restored = new OrderDatabase(again).loadOrder();
        assertEquals("order-1", restored.orderUuid);
        assertEquals("t-comfort", restored.tariffName);
        // 102 equals the source home_id in the posted JSON.
        assertEquals(102, restored.tariffId);
        // pickupLatitude is a float, and 40.3728f is not exact, so a 1e-4 delta is used.
        assertEquals(40.3728f, restored.pickupLatitude, 1e-4);
        CarGoesToPassenger trip = TaxiServerRule.follow(again, CarGoesToPassenger.class);
        assertTrue(addresses(trip).startsWith("A Nizami street 9"));
    }

    /** A restart with the order still stored: the trip screen opens at once from the local copy. */
    @Test
    public void storedOrderReopensTheTripScreen() {
        MainActivity main = rule.mainScreen();
        // An empty ownPrice leaves the amount field untouched, so the order is placed without
        // auction.
        placeOrder(main, "");
        main.finish();
        // The new activity goes through the full lifecycle in setup(). started() is checked
        // without any wait, so the trip screen must be started during setup from the stored copy.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(again, CarGoesToPassenger.class));
        assertEquals(main.order.orderUuid, again.order.orderUuid);
    }

    /** Picks an address row of the main screen (0 pickup, 1 the stop) through the address search screen. */
    private static void pickAddress(MainActivity main, int row, String search) {
        // Clicking an addr_order row starts mFindAddr; follow returns that started screen.
        shadowOf((ListView) main.findViewById(R.id.addr_order)).performItemClick(row);
        mFindAddr finder = TaxiServerRule.follow(main, mFindAddr.class);
        ((EditText) finder.findViewById(R.id.edit_find_street)).setText(search);
        ListView found = finder.findViewById(R.id.list_find_addr);
        // Search results come from the server asynchronously, so the list is awaited before its
        // first row is taken.
        TaxiServerRule.waitFor(() -> found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
        finder.findViewById(R.id.button_apply_addr).performClick();
        // returnResult passes the apply button's result back to main, which fills the clicked row.
        TaxiServerRule.returnResult(main, finder);
    }

    /** From Nizami street 9 to Neftchilar avenue 12, with the own price typed (or none); returns the trip screen. */
    private static CarGoesToPassenger placeOrder(MainActivity main, String ownPrice) {
        pickAddress(main, 0, "Nizami 9");
        pickAddress(main, 1, "Neftchilar 12");
        waitForEstimate(main);
        EditText price = main.findViewById(R.id.auction_money);
        // An empty string skips the focus too, because focusing the field alone would turn on
        // auction.
        if (!ownPrice.isEmpty()) {
            price.requestFocus();
            price.setText(ownPrice);
        }
        main.findViewById(R.id.create_order).performClick();
        // The button is re-enabled when the create request ends, so follow runs only after the
        // trip screen was started.
        TaxiServerRule.waitFor(() -> main.findViewById(R.id.create_order).isEnabled());
        return TaxiServerRule.follow(main, CarGoesToPassenger.class);
    }

    private static void waitForEstimate(MainActivity main) {
        // Any visibility other than VISIBLE counts as the estimate being done.
        TaxiServerRule.waitFor(() -> main.findViewById(R.id.progressBar_find_loc).getVisibility() != View.VISIBLE);
    }

    /** The card of a car class in the bottom sheet's row. */
    private static View carClass(MainActivity main, int position) {
        RecyclerView cars = main.findViewById(R.id.class_car);
        // Idling lets the RecyclerView lay out its children first. findViewByPosition returns null
        // for a position that has not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return cars.getLayoutManager().findViewByPosition(position);
    }

    /** Whether the activity started the screen (other starts, such as the permission request, are passed over). */
    private static boolean started(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes each intent as it is read, so a later call for the same
        // screen finds nothing. Intents with no component are skipped.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows' texts of a list, " | " between rows. */
    private static String rows(ListView list) {
        // getView with a null convertView inflates each row fresh, so rows are read even if the
        // list never laid them out.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(i == 0 ? "" : " | ").append(texts(list.getAdapter().getView(i, null, list)));
        }
        return s.toString();
    }

    /** The trip screen's address list as one line. */
    private static String addresses(CarGoesToPassenger trip) {
        // Replacing " | " with a space turns "A Nizami street 9 | B …" into one line for
        // startsWith and contains.
        return rows(trip.findViewById(R.id.addr_order)).replace(" | ", " ");
    }

    private static String texts(View v) {
        // Goes depth first. A TextView gives its trimmed text, and a ViewGroup joins its
        // children's non-empty texts with single spaces. Any other view gives "", because the loop
        // condition fails at once.
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) s.append(s.length() == 0 ? "" : " ").append(t);
        }
        return s.toString();
    }
}
