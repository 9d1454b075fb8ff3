/*
 * Tests picking the pickup on the main screen's map against the test server. The map centre is
 * moved with camera calls, and device fixes are injected through the shadow LocationManager. The
 * tests read the street label, the order fields, the saved last position and the location
 * fragment's cars and request state. The @Before method grants location, registers a client and
 * waits for the default centre's street, so every test starts from the same pickup. showsStreet is
 * the sync point after each move, because the label changes only when an asynchronous lookup
 * answers.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import itaxi.felix.az.R;

/** J4: the pickup point is picked on the map; the street under its centre, nearby cars, the device's position. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * The controller is kept so the lifecycle test can stop and resume this same activity.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private TextView street;

    @Before
    public void mainScreen() {
        // Granting location before the activity starts lets the screen follow device fixes instead
        // of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        rule.registerClient("+994501234567", "Ann");
        screen = TaxiServerRule.startMainController();
        main = screen.get();
        street = main.findViewById(R.id.main_street);
        // The map opens on the default centre (40.372, 49.840), whose nearest house is Nizami street 20.
        showsStreet("Nizami street 20");
    }

    private void showsStreet(String text) {
        // Waits for exact equality, so a label showing a single space can be waited for too.
        TaxiServerRule.waitFor(() -> street.getText().toString().equals(text));
    }

    /** The user drags the map until its centre is at the point. */
    private void dragMapTo(double lat, double lon) {
        // Sets the camera directly. The tests rely on the screen then looking up the street at the
        // new centre.
        main.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
    }

    private static void deviceIsAt(double lat, double lon) {
        // A GPS fix dated now with 5 m accuracy. simulateLocation hands it to the listeners
        // registered on the shadow LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    private StartFindStreetFragment locationFragment() {
        // The fragment is looked up by its tag through the platform fragment manager. Its cars,
        // requestId and replyMessenger are read by the tests.
        return (StartFindStreetFragment) main.getFragmentManager().findFragmentByTag("StartLocation");
    }

    /** J4 the street under the map centre becomes the pickup, nearby cars are drawn, the map follows the device. */
    @Test
    public void pickupFollowsTheMapCentreTheDeviceAndTheLocationButton() {
        // The default centre's lookup fills the order: endHouse holds the street name and endFloor
        // the house number.
        assertEquals(105, main.order.tariffId);
        assertEquals("Nizami street", main.order.endHouse);
        assertEquals("20", main.order.endFloor);
        assertEquals("Azerbaijan Baku", ((TextView) main.findViewById(R.id.region_street)).getText().toString());
        // row A of the address list shows the pickup's country and region, as the order stores them
        ListView rows = main.findViewById(R.id.addr_order);
        // Row A is inflated fresh, and its second line shows the region text that the order
        // stores.
        assertEquals("Azerbaijan Baku", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.second_street)).getText().toString());
        // The cars arrive asynchronously. Four are expected, and each gets a map marker.
        TaxiServerRule.waitFor(() -> locationFragment().cars.size() == 4);
        assertNotNull(locationFragment().cars.get(0).marker);
        assertEquals("1", ((TextView) main.findViewById(R.id.time_near_car)).getText().toString());

        // A fix of the device (LocationTracker -> ScanTaxiService) moves the map there.
        deviceIsAt(40.3625, 49.8396);
        // The fix moves the camera to its exact latitude and is saved as a string under last_lat
        // in the default preferences.
        showsStreet("Neftchilar avenue 9");
        assertEquals(40.3625, main.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals("40.3625", PreferenceManager.getDefaultSharedPreferences(main).getString("last_lat", ""));

        // After a drag elsewhere the location button brings the map back to the device. (The street
        // labels are not waited for here: the replies of the street lookups of the moves before may
        // still be on their way.)
        dragMapTo(40.3665, 49.8346);
        // The location button recentres on the last fix. The 1e-5 delta allows for rounding of the
        // camera target.
        main.findViewById(R.id.find_location).performClick();
        assertEquals(40.3625, main.googleMap.getCameraPosition().target.latitude, 1e-5);
        assertEquals(49.8396, main.googleMap.getCameraPosition().target.longitude, 1e-5);
    }

    /** The first address found stays the pickup; another one is offered and taken only when accepted. */
    @Test
    public void anotherAddressIsOfferedAndTakenWhenAccepted() throws Exception {
        dragMapTo(40.45, 49.95);
        // This point's lookup leaves the label as a single space. requestId then holds that
        // lookup's id.
        showsStreet(" ");
        String earlier = locationFragment().requestId;
        dragMapTo(40.3665, 49.8346);
        showsStreet("Istiglaliyyat street 9");
        // The reply to the lookup of the earlier position, coming in late, changes nothing.
        TaxiServerRule.lateStreetReply(main, locationFragment().replyMessenger, "40.45", "49.95", earlier);
        assertEquals("Istiglaliyyat street 9", street.getText().toString());
        // 105 is still the tariff of the first address found: a new address is not taken without
        // the user's consent.
        assertEquals(105, main.order.tariffId);

        // The offer arrives as a snackbar with an action. Clicking it switches the tariff, the
        // street and the pickup latitude to the new address.
        TaxiServerRule.waitFor(() -> main.findViewById(R.id.snackbar_action) != null);
        assertEquals("Pick you up at Istiglaliyyat street 9?", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(202, main.order.tariffId);
        assertEquals("Istiglaliyyat street", main.order.endHouse);
        assertEquals(40.3665f, main.order.pickupLatitude, 1e-6);
    }

    /** Leaving the main screen and coming back binds the location service again, not once more, and fixes still arrive. */
    @Test
    public void comingBackToTheMainScreenBindsTheLocationServiceOnce() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The connection count is the same before and after a full stop and restart, so the
        // restart left no extra binding.
        int bound = app.getBoundServiceConnections().size();
        screen.pause().stop().restart().start().resume();
        assertEquals(bound, app.getBoundServiceConnections().size());
        // A fix after the restart still reaches the screen, which shows that the new binding
        // delivers.
        deviceIsAt(40.3625, 49.8396);
        showsStreet("Neftchilar avenue 9");
    }

    /** Once the user has tapped the map, fixes of the device are kept but no longer move it. */
    @Test
    public void afterATapOnTheMapDeviceFixesNoLongerMoveIt() {
        View mapView = locationFragment().getChildFragmentManager().findFragmentById(R.id.map).getView();
        // A down and an up at the same point, 10 ms apart, reach the map view as a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(main.mapClicked);

        deviceIsAt(40.3625, 49.8396);
        // last_lat showing the fix marks it as processed. The camera then stays at the default
        // 40.372 and the street label is unchanged.
        TaxiServerRule.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("last_lat", "").equals("40.3625"));
        assertEquals(40.372, main.googleMap.getCameraPosition().target.latitude, 1e-4);
        assertEquals("Nizami street 20", street.getText().toString());
    }
}
