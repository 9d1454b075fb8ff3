/*
 * Checks the order history screens against the local test server. finishedOrder places an order
 * and has the server's driver report it Completed so it counts as history. The first test opens
 * the history from the drawer and checks its single row. It then opens that order's details and
 * waits for the driver photo to load as a bitmap. The second test fills the history once while the
 * server runs, then stops the server and reopens it, expecting the stored row and a long error
 * toast.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import itaxi.felix.az.R;

/** J14: the history of finished orders from the drawer, and one order's details with the driver's photo. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /** The client places an order and the driver completes it. */
    private void finishedOrder(String client, String id) {
        rule.placeOrder(client, id);
        rule.server.driver("status", "order", id, "status", "Completed");
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** J14 */
    @Test
    public void finishedOrderInTheHistoryAndItsDetails() {
        finishedOrder(rule.registerClient("+994501234567", "Ann"), "history-1");
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "history");
        FormHistoryOrders history = TaxiServerRule.follow(main, FormHistoryOrders.class);
        ListView list = history.findViewById(R.id.history_listView);
        // The list fills only after the server answers, so the row count is polled.
        TaxiServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, as the ListView need not have laid out its
        // children yet.
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row's time_order view is expected to hold the tariff name.
        assertEquals("Economy", text(row, R.id.time_order));
        assertEquals("Toyota Prius", text(row, R.id.marka_model));

        shadowOf(list).performItemClick(0);
        FormDetailOrderInfo detail = TaxiServerRule.follow(history, FormDetailOrderInfo.class);
        assertEquals("1", detail.getTitle().toString());
        assertEquals("Elvin Mammadov", text(detail.getWindow().getDecorView(), R.id.pname));
        assertEquals("Nizami street 20", text(detail.getWindow().getDecorView(), R.id.start));
        assertEquals("Toyota", text(detail.getWindow().getDecorView(), R.id.marka));
        assertEquals("Prius", text(detail.getWindow().getDecorView(), R.id.model));
        ImageView photo = detail.findViewById(R.id.driver_photo);
        // The photo loads after the screen opens; until then the drawable is not a BitmapDrawable.
        TaxiServerRule.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void theStoredHistoryShowsWhileTheServerIsUnreachable() {
        finishedOrder(rule.registerClient("+994501234567", "Ann"), "history-1");
        ListView first = Robolectric.buildActivity(FormHistoryOrders.class).setup().get().findViewById(R.id.history_listView);
        TaxiServerRule.waitFor(() -> first.getAdapter().getCount() == 1);

        rule.server.stop();
        FormHistoryOrders again = Robolectric.buildActivity(FormHistoryOrders.class).setup().get();
        // Checked right after setup, before any server reply could come, so the row comes from
        // what the first opening stored.
        assertEquals(1, ((ListView) again.findViewById(R.id.history_listView)).getAdapter().getCount());
        TaxiServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Handler Arg1:3 Arg2:0"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Checked again after the toast, so the failed refresh has not cleared the stored row.
        assertEquals(1, ((ListView) again.findViewById(R.id.history_listView)).getAdapter().getCount());
    }
}
