package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import itaxi.felix.az.R;

/** The client: registration by phone (J2), the client's data on the main screen (J3), organisation login (J15). */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /** J2: the country list of flags.json sets the phone prefix sent; the language menu switches the language. */
    @Test
    public void j2CountryPrefixAndLanguageMenu() {
        FormEnterPhoneAndPIN form = phoneForm();
        TextView prefix = form.findViewById(R.id.phone_prefix);
        assertEquals("+994", prefix.getText().toString());

        EditText phone = form.findViewById(R.id.edit_enter_phone);
        // a tap on the flag at the right end of the phone field opens the country list
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, phone.getRight() - 1, 1, 0));
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.main_menu_listView);
        shadowOf(countries).performItemClick(1);
        assertEquals("+7", prefix.getText().toString());
        phone.setText("9001234567");
        form.findViewById(R.id.button_resend_pin).performClick();
        TaxiServerRule.waitFor(() -> rule.server.lastSms("+79001234567") != null);

        Spinner language = find(form.getWindow().getDecorView(), Spinner.class);
        language.setSelection(2);
        TaxiServerRule.waitFor(form::isFinishing);
        assertEquals("az", prefs().getString("lang", ""));
        Activity next = TaxiServerRule.follow(form, MainActivity.class);
        assertEquals("az", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** J2 rules of the phone form: a short number cannot be sent; a wrong PIN is refused and stores no client. */
    @Test
    public void j2ShortPhoneAndWrongPin() {
        FormEnterPhoneAndPIN form = phoneForm();
        EditText phone = form.findViewById(R.id.edit_enter_phone);
        View send = form.findViewById(R.id.button_resend_pin);
        phone.setText("5012");
        assertFalse(send.isEnabled());
        phone.setText("501234567");
        assertTrue(send.isEnabled());
        send.performClick();
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Tmp", "").isEmpty());

        String pin = rule.server.lastSms("+994501234567").replaceAll("\\D", "");
        ((EditText) form.findViewById(R.id.edit_enter_pin)).setText(pin.equals("1111") ? "2222" : "1111");
        form.findViewById(R.id.button_next).performClick();
        TaxiServerRule.waitFor(() -> "Wrong PIN".equals(snackbar(form)));
        assertEquals("", prefs().getString("UUID_Client", ""));
        assertFalse(form.isFinishing());
    }

    /** J2 (payment screen): a client the server does not know confirms the phone; the PIN comes from the SMS. */
    @Test
    public void j2PaymentScreenDialogsTakeThePinFromTheSms() {
        prefs().edit().putString("UUID_Client", "unknown").commit();
        FormListCreditCard cards = Robolectric.buildActivity(FormListCreditCard.class).setup().get();
        TaxiServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        String uuid = confirmPhoneInDialogs("9001234567");
        assertEquals(uuid, prefs().getString("UUID_Client", ""));
        TaxiServerRule.follow(cards, FormAddCreditCard.class);
    }

    /** J2 (main screen): an order of a client the server does not know asks for the phone; an empty one is asked again. */
    @Test
    public void j2MainScreenDialogsAskAgainForAnEmptyPhoneAndTakeThePinFromTheSms() {
        prefs().edit().putString("UUID_Client", "unknown").commit();
        MainActivity main = TaxiServerRule.startMain();
        ListView addresses = main.findViewById(R.id.addr_order);
        for (int row = 0; row < 2; row++) {
            shadowOf(addresses).performItemClick(row);
            // the address screen (mFindAddr) returns the picked house with these extras
            Intent picked = new Intent().putExtra("CountryName", "Azerbaijan").putExtra("LocalityName", "Baku")
                    .putExtra("ThoroughfareName", "Nizami street").putExtra("PremiseNumber", "2" + row).putExtra("Porch", "")
                    .putExtra("AdminRegion", "").putExtra("Comment", "").putExtra("Lat", "40.3728").putExtra("Lon", "49.839" + row)
                    .putExtra("Home_ID", 105 + row).putExtra("Street_ID", 1).putExtra("position", row);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        }
        main.findViewById(R.id.create_order).performClick();
        TaxiServerRule.waitFor(() -> latestDialog().findViewById(R.id.activate_phone_text) != null);

        ok(latestDialog());
        TaxiServerRule.waitFor(() -> "Enter your phone number".equals(snackbar(main)));
        assertNotNull(latestDialog().findViewById(R.id.activate_phone_text));

        String uuid = confirmPhoneInDialogs("9001234567");
        assertEquals(uuid, prefs().getString("UUID_Client", ""));
        TaxiServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(CarGoesToPassenger.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Types the number into the open phone dialog and confirms it; the SMS with the PIN arrives on the
     * phone and fills the PIN dialog, which is then confirmed. Returns the client id the server gave.
     */
    private String confirmPhoneInDialogs(String number) {
        Dialog phoneDialog = latestDialog();
        assertEquals("+7", ((EditText) phoneDialog.findViewById(R.id.region_phone)).getText().toString());
        ((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).setText(number);
        ((EditText) phoneDialog.findViewById(R.id.name_passengers)).setText("Ann");
        ok(phoneDialog);
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Tmp", "").isEmpty());

        String sms = rule.server.lastSms("+7" + number);
        RuntimeEnvironment.getApplication().sendBroadcast(smsReceived(sms));
        EditText pin = latestDialog().findViewById(R.id.activate_pin_text);
        TaxiServerRule.waitFor(() -> pin.getText().toString().equals(sms.replaceAll("\\D", "")));
        ok(latestDialog());
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Client", "").equals("unknown"));
        assertNotEquals("", prefs().getString("UUID_Client", ""));
        return prefs().getString("UUID_Client", "");
    }

    /** The SMS_RECEIVED broadcast of an SMS with this text (one PDU, UCS-2). */
    static Intent smsReceived(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender "1234" (international); PID 0; DCS UCS-2; a time stamp; the length
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x08, 0x62, 0x10, 0x10, 0x10, 0x10, 0x10, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the positive (OK) button of the dialog. */
    static void ok(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static FormEnterPhoneAndPIN phoneForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormEnterPhoneAndPIN.class).putExtra("TypeGetPhone", "restore");
        return Robolectric.buildActivity(FormEnterPhoneAndPIN.class, intent).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
