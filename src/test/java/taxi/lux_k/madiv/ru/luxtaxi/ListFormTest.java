/*
 * Runs the main screen with AppConfig.appMode set to 1, where a list of order rows replaces the
 * map, against the local test server. The static config must be in place before start() builds the
 * main screen and is reset afterwards, because static fields outlive a test. The address choice
 * travels through an activity result that the test hands back itself. The passenger comes from a
 * dialog, and the create button places the order.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import itaxi.felix.az.R;

/** J22: the list-style order form that mode 1 (AppConfig.appMode) shows in place of the map. */
@RunWith(RobolectricTestRunner.class)
public class ListFormTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * Both are set by start() and read by the tests and by row().
     */
    private MainActivity main;
    private ListView rows;

    @Before
    public void listMode() {
        AppConfig.appMode = 1;
    }

    @After
    public void mapMode() {
        AppConfig.appMode = 0;
        AppConfig.hideTariffsMainButton = 0;
    }

    private void start() {
        main = TaxiServerRule.startMain();
        rows = main.findViewById(R.id.lvMain);
        // populateItems makes the ListView create its child views, which getChildAt in row()
        // needs.
        shadowOf(rows).populateItems();
    }

    private String row(int i, int id) {
        // Repeated on each read because row texts change after results and dialogs.
        shadowOf(rows).populateItems();
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * The dialog may appear only after the click's work has run, so this waits for one before
     * returning it.
     */
    private static Dialog latestDialog() {
        TaxiServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * J22 in mode 1 the list form takes the pickup, tariff, pay type and passenger and places the order with a
     * tap on its create button, which nothing of the map screen covers.
     */
    @Test
    public void theListFormSetsUpAndPlacesTheOrder() {
        rule.registerClient("+994501234567", "Ann");
        start();
        assertTrue(main.getFragmentManager().findFragmentByTag("AddNewOrder") instanceof MainMenuFragment);
        assertNull(main.getFragmentManager().findFragmentByTag("StartLocation"));
        // Six rows: pickup at 0, tariff at 3, pay type at 4 and passenger at 5, as the steps below
        // use them.
        assertEquals(6, rows.getCount());
        assertEquals("Where from?", row(0, R.id.EquipName));
        assertEquals("Not selected", row(0, R.id.EquipParam));
        assertEquals("Payment method", row(4, R.id.EquipName));
        assertEquals("Cash", row(4, R.id.EquipParam));

        shadowOf(rows).performItemClick(0);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Tapping the pickup row starts the address search for a result, with TypeAddress 2.
        assertEquals(2, request.intent.getIntExtra("TypeAddress", 0));
        mFindAddr screen = Robolectric.buildActivity(mFindAddr.class, request.intent).setup().get();
        ((EditText) screen.findViewById(R.id.edit_find_street)).setText("Fuzuli 12");
        ListView found = screen.findViewById(R.id.list_find_addr);
        // Search results come from the server, so the test waits for the single match.
        TaxiServerRule.waitFor(() -> found.getCount() == 1);
        shadowOf(found).performItemClick(0);
        screen.findViewById(R.id.button_apply_addr).performClick();
        // A result is not carried between separately built activities, so the search screen's
        // result code and intent are passed to the main screen by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(row(0, R.id.EquipParam).endsWith("Fuzuli street,12"));
        assertEquals(40.3744f, main.order.pickupLatitude, 1e-4);
        assertEquals("Economy", row(3, R.id.EquipParam));

        shadowOf(rows).performItemClick(5);
        AlertDialog passenger = (AlertDialog) latestDialog();
        ((EditText) passenger.findViewById(R.id.name_passengers)).setText("Bob");
        ((EditText) passenger.findViewById(R.id.activate_phone_text)).setText("501112233");
        passenger.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TaxiServerRule.waitFor(() -> "Bob".equals(main.order.passengerName));
        // With another passenger's name entered, passengerMode is expected to be 0.
        assertEquals(0, main.order.passengerMode);

        TaxiServerRule.tap(main, main.findViewById(R.id.CloseButton)); // a finger on the form's create button
        // The order is in OrderDatabase only once it was placed, so this polls until loadOrder
        // finds one; the trip screen is then started for a result.
        TaxiServerRule.waitFor(() -> new OrderDatabase(main).loadOrder() != null);
        assertEquals(CarGoesToPassenger.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.CloseButton).isEnabled());
    }

    /** A client the server does not know is asked for the phone, and the create button works again. */
    @Test
    public void anUnknownClientIsAskedForThePhone() {
        // Storing the UUID directly skips registration, so the server has no client under that
        // UUID.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UUID_Client", "unknown").commit();
        start();
        main.findViewById(R.id.CloseButton).performClick();
        assertNotNull(latestDialog().findViewById(R.id.activate_phone_text));
        assertTrue(main.findViewById(R.id.CloseButton).isEnabled());
    }

    /** With the tariff row hidden the pay row moves up; Back turns the form into the map. */
    @Test
    public void hiddenTariffRowAndBackToTheMap() {
        AppConfig.hideTariffsMainButton = 1;
        rule.registerClient("+994501234567", "Ann");
        start();
        assertEquals(5, rows.getCount());
        assertEquals("Payment method", row(3, R.id.EquipName));
        assertEquals("Cash", row(3, R.id.EquipParam));

        main.onBackPressed();
        // Back swaps the list fragment for the map fragment; the swap is waited for rather than
        // assumed to be immediate.
        TaxiServerRule.waitFor(() -> main.getFragmentManager().findFragmentByTag("StartLocation") != null);
        assertNull(main.getFragmentManager().findFragmentByTag("AddNewOrder"));
        TextView street = main.findViewById(R.id.main_street);
        // The map's street label fills only once the address has been looked up, so it is polled.
        TaxiServerRule.waitFor(() -> street.getText().toString().equals("Nizami street 20"));
    }
}
