/*
 * Checks OrderDatabase's storage of the active order and the client cards, and the defaults a new
 * Order takes, with an Activity used only as a Context. The order test saves an order, saves it
 * again after dropping a stop and reads it back. It also inspects the database file and the
 * address history. The card test saves two card lists in turn. The last two tests build Orders
 * while changing the static AppConfig.bookingIncMinutes and the application's tariff list.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules J6, J7 and J11 rest on: OrderDatabase keeps the active order and the cards; a new Order's defaults. */
@RunWith(RobolectricTestRunner.class)
public class OrderDatabaseTest {

    /**
     * Built without setup(), so no lifecycle runs; it serves only as the Context for the store and
     * the application.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    /**
     * Its tariffs list is what new Order(activity) reads for the default tariff and pay type.
     */
    private final TMainClassApp app = (TMainClassApp) activity.getApplication();
    private final OrderDatabase store = new OrderDatabase(activity);

    /** Also: a stop without a comment is stored again; the pickup goes to the address history with its full name. */
    @Test
    public void orderIsStoredWithItsStopsAndOptionsAndReplacedWhenStoredAgain() {
        Order order = new Order();
        order.orderUuid = "server-order-1";
        order.startDistrict = "Nizami street 9, Baku";
        order.tariffName = "t-comfort";
        order.tariffId = 102;
        order.endHouse = "Nizami street";
        order.endFloor = "9";
        order.pickupLatitude = 40.3728f;
        order.pickupLongitude = 49.8346f;
        order.sendNow = false;
        order.pickupTime = new Date(1900000000000L);
        order.auctionEnabled = true;
        order.auctionMoney = 6;
        order.basePrice = 7.04;
        // set(0) replaces the one stop a new Order already holds.
        order.stops.set(0, stop(303, "Neftchilar avenue", 40.3625, 49.8412));
        order.stops.get(0).comment = null;
        order.stops.add(stop(401, "Rashid Behbudov street", 40.3745, 49.84));
        OptionItem cause = new OptionItem();
        cause.priority = 2;
        cause.name = "The car takes too long";
        order.options.add(cause);

        store.saveOrder(order);
        // The second save follows dropping the second stop, so loading shows whether stops are
        // replaced or added.
        order.stops.remove(1);
        store.saveOrder(order);
        Order loaded = store.loadOrder();
        // Opens the database file, named after the package, directly to count the ActivOrder rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(activity.getPackageName()).getPath(), null, 0);
        // One row after two saves means the second replaced the first.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ActivOrder"));
        db.close();
        ArrayList<Object> history = new ArrayList<>();
        store.loadSourceAddresses(history);
        // An entry is expected whose homeId equals 102, the value set as tariffId, and whose
        // fullName is the startDistrict.
        assertTrue(history.stream().anyMatch(a -> ((Address) a).homeId == 102 && "Nizami street 9, Baku".equals(((Address) a).fullName)));

        assertEquals(order.localId, loaded.localId);
        assertEquals("server-order-1", loaded.orderUuid);
        assertEquals("t-comfort", loaded.tariffName);
        assertEquals(102, loaded.tariffId);
        assertEquals("Nizami street", loaded.endHouse);
        assertEquals("9", loaded.endFloor);
        assertEquals(40.3728f, loaded.pickupLatitude, 1e-4);
        assertEquals(49.8346f, loaded.pickupLongitude, 1e-4);
        assertFalse(loaded.sendNow);
        assertEquals(1900000000000L, loaded.pickupTime.getTime());
        assertTrue(loaded.auctionEnabled);
        assertEquals(6, loaded.auctionMoney, 0);
        assertEquals(7.04, loaded.basePrice, 0);
        // status was never set on the order, yet it loads as Published.
        assertEquals("Published", loaded.status);
        assertEquals(1, loaded.stops.size());
        assertEquals("Neftchilar avenue", loaded.stops.get(0).thoroughfareName);
        assertEquals(303, loaded.stops.get(0).homeId);
        assertEquals(40.3625, loaded.stops.get(0).lat, 1e-4);
        assertEquals(1, loaded.options.size());
        assertEquals("The car takes too long", loaded.options.get(0).name);

        store.deleteOrder(order.orderUuid);
        // deleteOrder takes the server UUID and leaves no active order behind.
        assertNull(store.loadOrder());
    }

    @Test
    public void clientCardsAreReplacedAsAWhole() {
        store.saveClientCards(new ArrayList<>(Arrays.asList(card("c1", "VISA"), card("c2", "MASTERCARD"))));
        ArrayList<TariffInfo> cards = new ArrayList<>();
        store.loadClientCards(cards);
        assertEquals(2, cards.size());
        assertEquals("c1", cards.get(0).firstValue);
        assertEquals("MASTERCARD", cards.get(1).secondValue);

        store.saveClientCards(new ArrayList<>(Arrays.asList(card("c3", "VISA"))));
        // Cleared first so the count shows only what this load adds.
        cards.clear();
        store.loadClientCards(cards);
        assertEquals(1, cards.size());
        assertEquals("c3", cards.get(0).firstValue);
    }

    /** 10:12 becomes 10:15 and 10:15 becomes 10:20, plus bookingIncMinutes, seconds cleared. */
    @Test
    public void pickupTimeOfANewOrderIsRoundedUpToTheNextFiveMinutes() {
        // The static setting is saved here and restored in finally, so a failing assertion does
        // not leak 10 into other tests.
        int configured = AppConfig.bookingIncMinutes;
        AppConfig.bookingIncMinutes = 10;
        try {
            // before and after bracket the construction, so the check passes whichever minute the
            // clock was in when pickupTime was computed.
            long before = System.currentTimeMillis();
            Date pickup = new Order(activity).pickupTime;
            long after = System.currentTimeMillis();
            assertEquals(0, pickup.getSeconds());
            assertTrue(minute(pickup).equals(rounded(before, 10)) || minute(pickup).equals(rounded(after, 10)));
        } finally {
            AppConfig.bookingIncMinutes = configured;
        }
    }

    @Test
    public void newOrderTakesTheFirstCarClassAndItsFirstPaymentType() {
        Order order = new Order(activity);
        // With no tariffs the order gets an empty name and falls back to cash.
        assertEquals("", order.tariffName);
        assertEquals("cash", order.paymentType);

        app.tariffs.add(tariff("t-business", "card"));
        app.tariffs.add(tariff("t-econom", "cash"));
        order = new Order(activity);
        // The first tariff wins, with the first of its pay types.
        assertEquals("t-business", order.tariffName);
        assertEquals("card", order.paymentType);

        app.tariffs.add(0, tariff("t-free"));
        order = new Order(activity);
        // A first tariff with no pay types still sets the name but falls back to cash.
        assertEquals("t-free", order.tariffName);
        assertEquals("cash", order.paymentType);
        // The no-arg constructor leaves the tariff name empty even though the application now has
        // tariffs.
        assertEquals("", new Order().tariffName);
    }

    private static Address stop(int homeId, String street, double lat, double lon) {
        Address a = new Address();
        a.homeId = homeId;
        a.thoroughfareName = street;
        a.lat = lat;
        a.lon = lon;
        return a;
    }

    private static TariffInfo card(String id, String type) {
        TariffInfo c = new TariffInfo();
        c.firstValue = id;
        c.secondValue = type;
        c.thirdValue = "**** 4242";
        return c;
    }

    private static Tariff tariff(String uuid, String... payTypes) {
        // name takes the uuid argument, and one PayOption is appended to services per given type,
        // in order.
        Tariff t = new Tariff();
        t.name = uuid;
        for (String type : payTypes) {
            PayOption p = new PayOption();
            p.type = type;
            t.services.add(p);
        }
        return t;
    }

    /** The time up to the minute, as yyyy-MM-dd HH:mm. */
    private static String minute(Date d) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
    }

    /** The expected pickup minute for a moment: up to the next multiple of 5 minutes, plus the offset. */
    private static String rounded(long millis, int offset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // At 10:12, 12 % 5 = 2, so 5 - 2 + 10 = 13 minutes are added, giving 10:25; at 10:15, 15 %
        // 5 = 0 adds 15, giving 10:30. Calendar carries any overflow into the hour and day, and
        // minute() drops the seconds.
        c.add(Calendar.MINUTE, 5 - c.get(Calendar.MINUTE) % 5 + offset);
        return minute(c.getTime());
    }
}
