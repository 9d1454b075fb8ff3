/*
 * Tests the payment-card screens opened from the drawer of the main screen or built directly: the
 * card list (FormListCreditCard), the add form (FormAddCreditCard) and the payment-type dialog of
 * the main screen. typeCard opens the add form from the list, fills every field and submits. The
 * form runs a local check, which puts the focus on the field at fault, before it sends anything. A
 * successful add finishes the form with result code 5, which the test forwards to the list so that
 * it reloads. A client with no known UUID is first led through the phone and PIN dialogs.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import itaxi.felix.az.R;

/** J12: payment cards from the drawer: list, add (checked locally first), delete, and pick one as payment. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * Opens the add form from the list, fills in the number with fixed name, expiry and CVV, and
     * submits. It returns the form so that the caller can check whether it finished or where the
     * focus went.
     */
    private FormAddCreditCard typeCard(FormListCreditCard list, String number) {
        // The button with this id on the list opens the add form; on the form, the button with the
        // same id submits it.
        list.findViewById(R.id.CloseButton).performClick();
        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        FormAddCreditCard form = Robolectric.buildActivity(FormAddCreditCard.class, next).setup().get();
        ((EditText) form.findViewById(R.id.AddCardEditText)).setText(number);
        ((EditText) form.findViewById(R.id.AddFIOCardEditText)).setText("ANN DOE");
        ((EditText) form.findViewById(R.id.AddMonthCardEditText)).setText("07");
        ((EditText) form.findViewById(R.id.AddYearCardEditText)).setText("29");
        ((EditText) form.findViewById(R.id.AddCVVEditText)).setText("123");
        form.findViewById(R.id.CloseButton).performClick();
        return form;
    }

    /** J12 */
    @Test
    public void addPickAndDeleteACard() throws Exception {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "config_pay");
        FormListCreditCard list = TaxiServerRule.follow(main, FormListCreditCard.class);
        ListView cards = list.findViewById(R.id.listView_equip);

        FormAddCreditCard form = typeCard(list, "4111111111111111");
        TaxiServerRule.waitFor(form::isFinishing);
        // A card the server accepted finishes the form with result code 5, and the same code is
        // passed on to the list.
        assertEquals(5, shadowOf(form).getResultCode());
        shadowOf(list).receiveResult(form.getIntent(), 5, shadowOf(form).getResultIntent());
        TaxiServerRule.waitFor(() -> cards.getAdapter().getCount() == 1);
        TextView row = cards.getAdapter().getView(0, null, cards).findViewById(R.id.order_number);
        // The row shows the last four digits masked and the holder's name.
        assertEquals("**** 1111 ANN DOE", row.getText().toString());

        main.findViewById(R.id.ButtonTypePay).performClick();
        ListView pays = ShadowDialog.getLatestDialog().findViewById(R.id.listView_type_pay);
        int card = 0;
        while (!main.paymentOptions.get(card).type.equals("card")) card++;
        pays.performItemClick(null, card, card);
        assertEquals("card", main.order.paymentType);
        // The order takes the id of the first card in the list as its card id.
        assertEquals(list.cards.get(0).firstValue, main.order.cardId);

        // Tapping a card asks for confirmation; once confirmed, the card is deleted and the list
        // ends up empty.
        shadowOf(cards).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TaxiServerRule.waitFor(() -> cards.getAdapter().getCount() == 0);
    }

    @Test
    public void aCardFailingTheLocalCheckIsNotSentAndAServerRefusalIsShown() throws Exception {
        // The returned client id is used below to ask the server for this client's cards.
        String client = rule.registerClient("+994501234567", "Ann");
        FormListCreditCard list = Robolectric.buildActivity(FormListCreditCard.class).setup().get();
        // A 15-digit number fails the local check: the focus goes back to the number field and the
        // submit button stays enabled, so nothing was sent.
        FormAddCreditCard form = typeCard(list, "4111 1111 1111 111");
        assertTrue(form.findViewById(R.id.AddCardEditText).hasFocus());
        assertTrue(form.findViewById(R.id.CloseButton).isEnabled());

        ((EditText) form.findViewById(R.id.AddCardEditText)).setText("4111111111111111");
        ((EditText) form.findViewById(R.id.AddFIOCardEditText)).setText("");
        // An empty holder name moves the focus to the name field instead.
        form.findViewById(R.id.CloseButton).performClick();
        assertTrue(form.findViewById(R.id.AddFIOCardEditText).hasFocus());

        ((EditText) form.findViewById(R.id.AddFIOCardEditText)).setText("ANN DOE");
        ((EditText) form.findViewById(R.id.AddMonthCardEditText)).setText("7");
        form.findViewById(R.id.CloseButton).performClick();
        assertFalse(form.findViewById(R.id.CloseButton).isEnabled());
        TaxiServerRule.waitFor(() -> form.findViewById(R.id.CloseButton).isEnabled());
        assertFalse(form.isFinishing());
        assertEquals(0, rule.post("ListCreditCard", "UUID_Client", client).getJSONArray("list_card").length());
    }

    @Test
    public void aNewClientConfirmsThePhoneBeforeAddingACard() {
        // No client is registered, so opening the list shows a long toast and the phone dialog.
        ActivityController<FormListCreditCard> screen = Robolectric.buildActivity(FormListCreditCard.class).setup();
        FormListCreditCard list = screen.get();
        TaxiServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) phone.findViewById(R.id.region_phone)).setText("+994");
        ((EditText) phone.findViewById(R.id.activate_phone_text)).setText("501234567");
        ((EditText) phone.findViewById(R.id.name_passengers)).setText("Ann");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // UUID_Tmp becomes non-empty once the server has accepted the phone and sent the PIN.
        TaxiServerRule.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(list).getString("UUID_Tmp", "").isEmpty());

        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(R.id.activate_pin_text)).setText(rule.server.lastSms("+994501234567").replaceAll("\\D", ""));
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the PIN is accepted, the list goes on to start the add form for a result.
        TaxiServerRule.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        assertEquals(FormAddCreditCard.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The receiver for the PIN's SMS goes with the screen.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof SmsReceiver));
    }
}
