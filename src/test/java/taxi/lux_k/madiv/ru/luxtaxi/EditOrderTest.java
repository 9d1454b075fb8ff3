/*
 * Drives a client's active order from the trip screen into the edit form and checks changing its
 * pay type against the local test server run by TaxiServerRule. tripScreen registers a client,
 * places an order and starts the main screen. It waits for the main screen to launch the trip
 * screen, builds that screen from the captured intent and keeps its controller for closeTrip. One
 * test switches cash to points and reads the order back from the server, then stops the server and
 * tries again; the other stops the server before the form loads.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import itaxi.felix.az.R;

/** J21: the payment type of the active order is changed from the trip screen. */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * Set by tripScreen and used later to read the order back from the server under this client's
     * UUID.
     */
    private String client;
    /**
     * Null until tripScreen has built the trip screen, which closeTrip checks before tearing it
     * down.
     */
    private ActivityController<CarGoesToPassenger> tripController;

    /** The client's active order, placed elsewhere, restored by the main screen: the trip screen. */
    private CarGoesToPassenger tripScreen() {
        client = rule.registerClient("+994501234567", "Ann");
        rule.placeOrder(client, "edit-1");
        MainActivity main = TaxiServerRule.startMain();
        // The one-slot array lets the lambda given to waitFor keep the intent it saw, since
        // captured locals must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so other screens the main screen
        // started are passed over until the trip screen's intent turns up.
        TaxiServerRule.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(CarGoesToPassenger.class.getName()));
        tripController = Robolectric.buildActivity(CarGoesToPassenger.class, next[0]).setup();
        return tripController.get();
    }

    /** Closes the trip screen, whose status polls would otherwise go on into the next test. */
    @After
    public void closeTrip() {
        if (tripController != null) tripController.pause().stop().destroy();
    }

    /** J21 */
    @Test
    public void changeThePaymentTypeOfTheActiveOrder() throws Exception {
        CarGoesToPassenger trip = tripScreen();
        trip.findViewById(R.id.ButtonTypePay).performClick();
        FormEditOrder edit = TaxiServerRule.follow(trip, FormEditOrder.class);
        TextView payType = edit.findViewById(R.id.TypePay);
        // The pay type is filled in only after the form has loaded the order, so the test waits
        // for any text before expecting cash.
        TaxiServerRule.waitFor(() -> payType.getText().length() > 0);
        assertEquals(edit.getString(R.string.TypePayCash), payType.getText().toString());
        assertEquals(edit.getString(R.string.InfoMessage70).replace("@P1", "1"), ((TextView) edit.findViewById(R.id.order_number)).getText().toString());

        edit.findViewById(R.id.ChangeTypePay).performClick();
        ListView pays = ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay);
        // Finds the points entry by its type rather than a fixed position; the dialog's rows are
        // taken to be in payOptions order, so the same index is clicked.
        int points = 0;
        while (!edit.payOptions.get(points).type.equals("points")) points++;
        pays.performItemClick(null, points, points);
        TaxiServerRule.waitFor(() -> payType.getText().toString().equals(edit.getString(R.string.TypePayPoints)));
        // Reading the order back checks that the change reached the server, not just the label.
        assertEquals("points", rule.post("GetOrder", "UUID_Client", client, "P1", "edit-1").getString("type_pay"));

        // With the server gone the change fails, and the client is told.
        rule.server.stop();
        edit.findViewById(R.id.ChangeTypePay).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay)).performItemClick(null, 0, 0);
        TaxiServerRule.waitFor(() -> ClientTest.snackbar(edit) != null);
        // The failed change leaves the label on points.
        assertEquals(edit.getString(R.string.TypePayPoints), payType.getText().toString());
    }

    @Test
    public void theOrderCannotBeLoadedWithoutTheServer() {
        CarGoesToPassenger trip = tripScreen();
        rule.server.stop();
        trip.findViewById(R.id.ButtonTypePay_in_cab).performClick();
        FormEditOrder edit = TaxiServerRule.follow(trip, FormEditOrder.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog closes once the load has failed, and the pay type is left empty.
        TaxiServerRule.waitFor(() -> !progress.isShowing());
        assertEquals("", ((TextView) edit.findViewById(R.id.TypePay)).getText().toString());
    }
}
