/*
 * Tests the order's address list on the main screen together with the street-search screen
 * (mFindAddr) and the map-picking screen (AddressOnMap), run under Robolectric against the taxi
 * server rule. The @Before registers a client, starts the main screen and waits until the map
 * centre has filled the pickup. open taps a row of the address list, takes the started-for-result
 * request and builds the address screen from its intent. apply finishes that screen and hands its
 * result code and intent back to the main activity with receiveResult; only that hand-back puts a
 * choice into main.order. open stores the request that apply and the Back test reuse, so it must
 * run first.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import itaxi.felix.az.R;

/** J5: addresses of the order (pickup and stops) found by street search, from saved ones or on a map. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * A fresh rule for each test; the static TaxiServerRule helpers (startMain, waitFor,
     * lateStreetReply) are used alongside it.
     */
    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    private MainActivity main;
    /**
     * The order's address list: row 0 is the pickup and the rows after it are the stops, so row n
     * shows main.order.stops.get(n - 1).
     */
    private ListView addresses;
    /**
     * The request taken by the last open; apply and the Back step reply to it with request.intent.
     */
    private IntentForResult request;

    @Before
    public void mainScreen() {
        // The client is registered before the main screen starts, so the screen finds a known
        // client.
        rule.registerClient("+994501234567", "Ann");
        main = TaxiServerRule.startMain();
        addresses = main.findViewById(R.id.addr_order);
        // The map centre gave the pickup Nizami street 20 (house 105).
        TaxiServerRule.waitFor(() -> main.order.tariffId == 105);
    }

    /** Taps a row of the order's address list (0 is the pickup) and opens the address screen it starts. */
    private mFindAddr open(int row) {
        // The item click makes the main screen start the address screen for a result.
        // getNextStartedActivityForResult removes that request from the shadow's queue, so each
        // open takes exactly one request.
        shadowOf(addresses).performItemClick(row);
        request = shadowOf(main).getNextStartedActivityForResult();
        // setup() takes the screen through create, start and resume, so its views exist before the
        // test reads them.
        return Robolectric.buildActivity(mFindAddr.class, request.intent).setup().get();
    }

    /**
     * The same list holds the saved addresses while the search field is empty and the street
     * suggestions once text is typed.
     */
    private static ListView list(mFindAddr screen) {
        return screen.findViewById(R.id.list_find_addr);
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text starts the screen's search; waitFor polls until the adapter holds exactly
     * found rows, and populateItems then lays the rows out so getChildAt can reach them.
     */
    private void search(mFindAddr screen, String typed, int found) {
        ((EditText) screen.findViewById(R.id.edit_find_street)).setText(typed);
        TaxiServerRule.waitFor(() -> list(screen).getAdapter().getCount() == found);
        shadowOf(list(screen)).populateItems();
    }

    /** The apply button; the result goes back to the main screen. */
    private void apply(mFindAddr screen) {
        // The click must finish the screen, which is checked before its result is forwarded.
        screen.findViewById(R.id.button_apply_addr).performClick();
        assertTrue(screen.isFinishing());
        // The result is passed with request.intent, so it answers the request that open took.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The list is laid out again so its children show the changed order.
        shadowOf(addresses).populateItems();
    }

    /** J5 a stop is found by street search and set; stops are added and deleted in the address list. */
    @Test
    public void aStopIsFoundBySearchAndStopsAreAddedAndDeleted() {
        mFindAddr screen = open(1);
        // Row 1 (the first stop) is opened with request code 3; the pickup row uses 2, as the next
        // test shows.
        assertEquals(3, request.requestCode);
        assertEquals("Where to?", screen.getTitle().toString());
        search(screen, "Fuzuli 1", 2);
        assertEquals("Fuzuli street 12, Nasimi", text(list(screen).getChildAt(0), R.id.text_view_street_item));
        // The first suggestion is picked before the porch is typed, so the porch goes with the
        // picked house.
        shadowOf(list(screen)).performItemClick(0);
        ((EditText) screen.findViewById(R.id.edit_porch)).setText("2");
        apply(screen);

        // The picked house is stored as the first stop, with the house id, porch and coordinates
        // the server gave for it.
        Address stop = main.order.stops.get(0);
        assertEquals(603, stop.homeId);
        assertEquals("2", stop.porch);
        assertEquals(40.3744, stop.lat, 1e-4);
        // The row splits the address in two: street and house on the first line, country and city
        // on the second.
        assertEquals("Fuzuli street 12", text(addresses.getChildAt(1), R.id.first_street));
        assertEquals("Azerbaijan Baku", text(addresses.getChildAt(1), R.id.second_street));
        // Both addresses are known, so the estimate is asked for and shown.
        TaxiServerRule.waitFor(() -> text(main.getWindow().getDecorView(), R.id.caption_text_view).startsWith("Car in"));

        // The last row's button has the "add" tag here; a click appends an empty stop, so there
        // are then 2 stops and the new empty row 2 shows "Where to?".
        addresses.getChildAt(1).findViewById(R.id.inc_dec_street).performClick();
        shadowOf(addresses).populateItems();
        assertEquals(2, main.order.stops.size());
        assertEquals("Where to?", text(addresses.getChildAt(2), R.id.first_street));
        // Once another row follows it, row 1's button becomes "del".
        assertEquals("del", addresses.getChildAt(1).findViewById(R.id.inc_dec_street).getTag());
        // Deleting the found stop leaves only the empty one just added, so the remaining stop has
        // house id 0.
        addresses.getChildAt(1).findViewById(R.id.inc_dec_street).performClick();
        assertEquals(1, main.order.stops.size());
        assertEquals(0, main.order.stops.get(0).homeId);
    }

    /** Saved addresses are offered while the search field is empty; one is picked, one deleted. */
    @Test
    public void aSavedAddressBecomesThePickupAndSavedAddressesCanBeDeleted() {
        // A stop is picked first and the order is saved to the order database, which is where the
        // saved addresses offered below come from.
        mFindAddr screen = open(1);
        search(screen, "Fuzuli 17", 1);
        shadowOf(list(screen)).performItemClick(0);
        apply(screen);
        new OrderDatabase(main).saveOrder(main.order); // as placing the order does

        screen = open(0);
        // The pickup row opens with request code 2, and the search field starts with the current
        // pickup's street without its house number.
        assertEquals(2, request.requestCode);
        assertEquals("Nizami street", ((EditText) screen.findViewById(R.id.edit_find_street)).getText().toString());
        ListView saved = list(screen);
        shadowOf(saved).populateItems();
        // Two saved addresses are offered; row 1 is the stop saved above.
        assertEquals(2, saved.getCount());
        assertEquals("Fuzuli street, 17", text(saved.getChildAt(1), R.id.FullTextHistoryAddr));
        shadowOf(saved).performItemClick(1);
        ((EditText) screen.findViewById(R.id.edit_comment)).setText("by the shop");
        apply(screen);
        // As in the @Before, the test reads the pickup's house id from order.tariffId: 105 before
        // the pick, 604 after it.
        assertEquals(604, main.order.tariffId);
        // The comment typed on the address screen becomes the order's startExtra.
        assertEquals("by the shop", main.order.startExtra);
        assertEquals("Fuzuli street 17", text(addresses.getChildAt(0), R.id.first_street));
        // The map moves to the new pickup.
        assertEquals(40.3756, main.googleMap.getCameraPosition().target.latitude, 1e-4);

        // The pickup screen is opened again; the edit icon of its first saved row asks for
        // confirmation in an AlertDialog.
        ListView savedNow = list(open(0));
        shadowOf(savedNow).populateItems();
        savedNow.getChildAt(0).findViewById(R.id.icon_edit_addrr).performClick();
        // The dialog and the shorter list arrive asynchronously, so both steps are polled.
        TaxiServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TaxiServerRule.waitFor(() -> savedNow.getCount() == 1);
    }

    /** A point picked on the map comes back to the address screen and from there to the order. */
    @Test
    public void anAddressIsPickedOnTheMap() throws Exception {
        mFindAddr screen = open(1);
        // The map button makes the address screen start the map screen for a result, which is
        // built by hand from that request.
        screen.findViewById(R.id.button_on_map).performClick();
        IntentForResult onMapRequest = shadowOf(screen).getNextStartedActivityForResult();
        AddressOnMap onMap = Robolectric.buildActivity(AddressOnMap.class, onMapRequest.intent).setup().get();
        TextView street = onMap.findViewById(R.id.main_street);
        // With no point yet it opens where the main map is (the default centre).
        TaxiServerRule.waitFor(() -> street.getText().toString().equals("Nizami street 20"));
        SupportMapFragment map = (SupportMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.map);
        // Moving the camera makes the map screen look up the house at the new centre and show it
        // in main_street.
        map.getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.3625, 49.8396))));
        TaxiServerRule.waitFor(() -> street.getText().toString().equals("Neftchilar avenue 9"));
        // The reply to a lookup of an earlier position, coming in late, changes nothing.
        TaxiServerRule.lateStreetReply(onMap, onMap.replyMessenger, "40.3728", "49.8394", "earlier");
        assertEquals("Neftchilar avenue 9", street.getText().toString());
        // Applying on the map screen sets its result, which is forwarded to the address screen by
        // hand in the same way apply does it.
        onMap.findViewById(R.id.apple_street_find).performClick();
        shadowOf(screen).receiveResult(onMapRequest.intent, shadowOf(onMap).getResultCode(), shadowOf(onMap).getResultIntent());

        // The address screen splits the returned address into the street field and the house
        // field.
        assertEquals("Neftchilar avenue", ((EditText) screen.findViewById(R.id.edit_find_street)).getText().toString());
        assertEquals("9", ((EditText) screen.findViewById(R.id.edit_house)).getText().toString());
        apply(screen);
        // After apply the stop carries the house id of the picked point, 302.
        assertEquals(302, main.order.stops.get(0).homeId);
        assertEquals("Neftchilar avenue 9", text(addresses.getChildAt(1), R.id.first_street));
    }

    /** A point with no house near it comes back with its own coordinates. */
    @Test
    public void aPointWithNoHouseKeepsItsCoordinates() {
        mFindAddr screen = open(1);
        screen.findViewById(R.id.button_on_map).performClick();
        AddressOnMap onMap = Robolectric.buildActivity(AddressOnMap.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        TextView street = onMap.findViewById(R.id.main_street);
        TaxiServerRule.waitFor(() -> street.getText().toString().equals("Nizami street 20"));
        SupportMapFragment map = (SupportMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.map);
        map.getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.5, 50.1))));
        // Where no house is found the label shows a single space.
        TaxiServerRule.waitFor(() -> street.getText().toString().equals(" "));
        onMap.findViewById(R.id.apple_street_find).performClick();
        // The result intent carries the coordinates as doubles under "Lat" and "Lon"; a missing
        // extra would read as 0 and fail the check.
        assertEquals(40.5, shadowOf(onMap).getResultIntent().getDoubleExtra("Lat", 0), 1e-6);
        assertEquals(50.1, shadowOf(onMap).getResultIntent().getDoubleExtra("Lon", 0), 1e-6);
    }

    /** Text matching no street gives no suggestions, Back changes nothing, and the list holds at most 7 rows. */
    @Test
    public void noMatchBackAndAtMostSevenRows() {
        mFindAddr screen = open(1);
        // A street name alone gives 5 suggestions, and text that matches nothing gives an empty
        // list.
        search(screen, "Fuzuli", 5);
        search(screen, "Nowhere", 0);
        // A tap on the left edge of the field's clear icon empties it.
        EditText field = screen.findViewById(R.id.edit_find_street);
        // The x is the left edge of the end (clear) drawable: width minus right padding minus icon
        // width, e.g. 500 - 16 - 48 = 436; the y is the field's middle.
        float x = field.getWidth() - field.getPaddingRight() - field.getCompoundDrawables()[2].getBounds().width();
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
        assertEquals("", field.getText().toString());
        // An empty field brings the saved-address adapter back.
        assertTrue(list(screen).getAdapter() instanceof AddressHistoryAdapter);
        // Back gives RESULT_CANCELED with no intent; after it is forwarded, the stop still has
        // house id 0 and the pickup keeps 105.
        screen.onBackPressed();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, main.order.stops.get(0).homeId);
        assertEquals(105, main.order.tariffId);

        // The last row offers "add" until the list has AppConfig.defaultFlag (7) rows: A to G.
        for (int rows = 2; rows < 7; rows++) {
            shadowOf(addresses).populateItems();
            View last = addresses.getChildAt(rows - 1);
            assertEquals("add", last.findViewById(R.id.inc_dec_street).getTag());
            last.findViewById(R.id.inc_dec_street).performClick();
        }
        shadowOf(addresses).populateItems();
        assertEquals(7, addresses.getCount());
        // The list is as tall as its rows and the dividers between them.
        int rowsHeight = 6 * addresses.getDividerHeight();
        for (int row = 0; row < 7; row++) rowsHeight += addresses.getChildAt(row).getHeight();
        assertEquals(rowsHeight, addresses.getLayoutParams().height);
        // Rows are lettered A to G, and at the limit even the last row offers "del" instead of
        // "add".
        assertEquals("G", text(addresses.getChildAt(6), R.id.num_street));
        assertEquals("del", addresses.getChildAt(6).findViewById(R.id.inc_dec_street).getTag());
    }
}
