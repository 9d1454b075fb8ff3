/*
 * Tests client registration and identity: the phone and PIN form, the phone and PIN dialogs that
 * the card list and the main screen show for a client the server does not know, the drawer header
 * and tariff row, and organisation sign-in. Shared helpers are at the end. dialogWith polls until
 * the latest shown dialog holds a given view, ok taps its positive button, snackbar reads the
 * snackbar text, and smsReceived builds the SMS broadcast from which the app's receiver fills the
 * PIN. prefs reads the default shared preferences, where the app keeps lang, UUID_Tmp, UUID_Client
 * and uuid_org. UUID_Tmp being set shows that the phone was accepted and the SMS sent; UUID_Client
 * changes only after a correct PIN.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import itaxi.felix.az.R;

/** The client: registration by phone (J2), the client's data on the main screen (J3), organisation login (J15). */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * J2: the country list of flags.json sets the phone prefix sent; the language menu switches the language
     * (here from English to Russian), the app's own texts too, which the title bars and notifications read.
     */
    @Test
    public void j2CountryPrefixAndLanguageMenu() {
        // commit() writes synchronously, so the form starts in English.
        prefs().edit().putString("lang", "en").commit();
        FormEnterPhoneAndPIN form = phoneForm();
        TextView prefix = form.findViewById(R.id.phone_prefix);
        assertEquals("+994", prefix.getText().toString());

        EditText phone = form.findViewById(R.id.edit_enter_phone);
        // a tap on the flag at the right end of the phone field opens the country list
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, phone.getRight() - 1, 1, 0));
        ListView countries = dialogWith(R.id.main_menu_listView).findViewById(R.id.main_menu_listView);
        // The second country in the list changes the prefix shown.
        shadowOf(countries).performItemClick(1);
        assertEquals("+7", prefix.getText().toString());
        phone.setText("9001234567");
        form.findViewById(R.id.button_resend_pin).performClick();
        // The server recorded the SMS under the new prefix plus the number, which shows that this
        // prefix was sent.
        TaxiServerRule.waitFor(() -> rule.server.lastSms("+79001234567") != null);

        Spinner language = form.findViewById(R.id.lang_spinner);
        // Entry 0 of the spinner is Russian here. The choice is stored in lang, and the form
        // finishes and hands over to the main screen, which comes up in the new locale.
        language.setSelection(0);
        TaxiServerRule.waitFor(form::isFinishing);
        assertEquals("ru", prefs().getString("lang", ""));
        Activity next = TaxiServerRule.follow(form, MainActivity.class);
        assertEquals("ru", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The application context gives Russian text as well, not just the activity.
        assertEquals("Такси", next.getApplicationContext().getString(R.string.app_name));
    }

    /**
     * J2 rules of the phone form: a short number cannot be sent; the PIN of the SMS is filled in, and a
     * wrongly typed PIN is refused and stores no client.
     */
    @Test
    public void j2ShortPhoneSmsPinAndWrongPin() {
        FormEnterPhoneAndPIN form = phoneForm();
        EditText phone = form.findViewById(R.id.edit_enter_phone);
        View send = form.findViewById(R.id.button_resend_pin);
        // A four-digit number leaves the send button disabled, while a nine-digit one enables it.
        phone.setText("5012");
        assertFalse(send.isEnabled());
        phone.setText("501234567");
        assertTrue(send.isEnabled());
        send.performClick();
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Tmp", "").isEmpty());

        String sms = rule.server.lastSms("+994501234567"), pin = sms.replaceAll("\\D", "");
        // The broadcast reaches the app's SMS receiver, which types the PIN into the field.
        RuntimeEnvironment.getApplication().sendBroadcast(smsReceived(sms));
        EditText pinField = form.findViewById(R.id.edit_enter_pin);
        TaxiServerRule.waitFor(() -> pinField.getText().toString().equals(pin));
        // The typed PIN always differs from the real one: "2222" if the real PIN is "1111",
        // otherwise "1111".
        pinField.setText(pin.equals("1111") ? "2222" : "1111");
        form.findViewById(R.id.button_next).performClick();
        TaxiServerRule.waitFor(() -> "Wrong PIN".equals(snackbar(form)));
        // The refused PIN leaves UUID_Client empty, and the form stays open.
        assertEquals("", prefs().getString("UUID_Client", ""));
        assertFalse(form.isFinishing());
    }

    /** J2 (payment screen): a client the server does not know confirms the phone; the PIN comes from the SMS. */
    @Test
    public void j2PaymentScreenDialogsTakeThePinFromTheSms() {
        // A client id the server does not know makes the card list ask for the phone.
        prefs().edit().putString("UUID_Client", "unknown").commit();
        FormListCreditCard cards = Robolectric.buildActivity(FormListCreditCard.class).setup().get();

        String uuid = confirmPhoneInDialogs("+7", "9001234567");
        assertEquals(uuid, prefs().getString("UUID_Client", ""));
        TaxiServerRule.follow(cards, FormAddCreditCard.class);
    }

    /** J2 (main screen): an order of a client the server does not know asks for the phone; an empty one is asked again. */
    @Test
    public void j2MainScreenDialogsAskAgainForAnEmptyPhoneAndTakeThePinFromTheSms() {
        prefs().edit().putString("UUID_Client", "unknown").commit();
        MainActivity main = TaxiServerRule.startMain();
        ListView addresses = main.findViewById(R.id.addr_order);
        // The order needs both the pickup (row 0) and a stop (row 1). Each gets a hand-made
        // address result, e.g. row 1 gives house "21", lon "49.8391" and house id 106.
        for (int row = 0; row < 2; row++) {
            shadowOf(addresses).performItemClick(row);
            // the address screen (mFindAddr) returns the picked house with these extras
            Intent picked = new Intent().putExtra("CountryName", "Azerbaijan").putExtra("LocalityName", "Baku")
                    .putExtra("ThoroughfareName", "Nizami street").putExtra("PremiseNumber", "2" + row).putExtra("Porch", "")
                    .putExtra("AdminRegion", "").putExtra("Comment", "").putExtra("Lat", "40.3728").putExtra("Lon", "49.839" + row)
                    .putExtra("Home_ID", 105 + row).putExtra("Street_ID", 1).putExtra("position", row);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        }
        // A Belarusian SIM: its number, without the country code, is offered.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM's country and line number decide the prefix and the number offered in the phone
        // dialog.
        sim.setNetworkCountryIso("by");
        sim.setLine1Number("+375291234567");
        main.findViewById(R.id.create_order).performClick();
        Dialog offered = dialogWith(R.id.activate_phone_text);
        assertEquals("+375", ((EditText) offered.findViewById(R.id.region_phone)).getText().toString());
        EditText offeredNumber = offered.findViewById(R.id.activate_phone_text);
        // Only digits are compared, so separators in the field do not matter.
        assertEquals("291234567", offeredNumber.getText().toString().replaceAll("\\D", ""));
        // Confirming an empty number shows a snackbar and leaves the phone dialog open.
        offeredNumber.setText("");
        ok(offered);
        TaxiServerRule.waitFor(() -> "Enter your phone number".equals(snackbar(main)));
        assertNotNull(dialogWith(R.id.activate_phone_text));

        String uuid = confirmPhoneInDialogs("+375", "291234567");
        assertEquals(uuid, prefs().getString("UUID_Client", ""));
        // Once the phone is confirmed, the order goes on and CarGoesToPassenger is started; it is
        // polled for because it starts asynchronously.
        TaxiServerRule.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(CarGoesToPassenger.class.getName());
        });
        // The receiver that waited for the PIN's SMS goes when Android destroys the screen.
        main.finish();
        // The instrumentation drives pause, stop and destroy after finish(); no receiver left on
        // the application may still listen for SMS_RECEIVED.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
    }

    /** J3: the main screen shows the client's name, bonus and photo in the drawer header and the tariffs in the car class row. */
    @Test
    public void j3MainScreenShowsTheClientsData() {
        String uuid = rule.registerClient("+994501234567", "Ann");
        // the client's photo, uploaded earlier from the profile screen (here: a picture the server serves)
        String photo = AppConfig.photoSite + "/api_m/GetPhotoDriver/?UUID=drv-1";
        // P1 carries the first name as i, the surname as f and the photo address; the header shows
        // them as surname then first name.
        rule.post("ApplyUserInfo", "UUID_Client", uuid, "P1", "{\"i\":\"Ann\",\"f\":\"Doe\",\"url_client\":\"" + photo + "\"}");

        MainActivity main = TaxiServerRule.startMain();
        assertEquals("Doe Ann", ((TextView) main.headerView.findViewById(R.id.fio)).getText().toString());
        assertEquals("Bonus: 100", ((TextView) main.headerView.findViewById(R.id.bonus)).getText().toString());
        ImageView face = main.headerView.findViewById(R.id.client_photo);
        // The photo loads asynchronously and counts as shown once its bitmap is 96 pixels wide.
        TaxiServerRule.waitFor(() -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 96);

        RecyclerView carClasses = main.findViewById(R.id.class_car);
        // The adapter reports the three tariffs at once, but their row views exist only after
        // layout, hence the wait.
        assertEquals(3, carClasses.getAdapter().getItemCount());
        TaxiServerRule.waitFor(() -> carClasses.getChildCount() == 3);
        assertEquals("Economy", ((TextView) carClasses.getChildAt(0).findViewById(R.id.trf_name)).getText().toString());
        assertEquals("Business", ((TextView) carClasses.getChildAt(2).findViewById(R.id.trf_name)).getText().toString());
    }

    /** J3 rule: when the client's data cannot be loaded, the main screen says the server cannot be reached. */
    @Test
    public void j3NoServerIsReported() {
        rule.registerClient("+994501234567", "Ann");
        // The server stops after registration, so loading the client's data fails.
        rule.server.stop();
        ((TMainClassApp) RuntimeEnvironment.getApplication()).ready = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String error = main.getString(R.string.ErrorConnectServer);
        TaxiServerRule.waitFor(() -> snackbar(main) != null && snackbar(main).startsWith(error));
        // The failed load leaves the application's tariff list empty.
        assertTrue(((TMainClassApp) main.getApplication()).tariffs.isEmpty());
    }

    /** J15: the client signs in as an organisation's client from the drawer, and signs out again. */
    @Test
    public void j15OrganisationLoginAndLogout() {
        String uuid = rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        TextView org = main.headerView.findViewById(R.id.org_name);
        TaxiServerRule.clickDrawer(main, "authorize");
        Dialog login = dialogWith(R.id.login_user);
        ((EditText) login.findViewById(R.id.login_user)).setText("demo");
        ((EditText) login.findViewById(R.id.password_user)).setText("demo123");
        ok(login);
        // After signing in, the header shows the organisation and the employee name, uuid_org is
        // stored, UUID_Client stays the same and the drawer entry changes to MainMenu7.
        TaxiServerRule.waitFor(() -> org.getText().toString().equals("Demo Company"));
        assertEquals("Demo Employee", ((TextView) main.headerView.findViewById(R.id.fio)).getText().toString());
        assertEquals("org-1", prefs().getString("uuid_org", ""));
        assertEquals(uuid, prefs().getString("UUID_Client", ""));
        assertEquals(main.getString(R.string.MainMenu7), drawerEntry(main, "authorize"));

        // While signed in, the same entry asks for confirmation with InfoMessage25 before signing
        // out.
        TaxiServerRule.clickDrawer(main, "authorize");
        Dialog confirm = dialogWith(android.R.id.message);
        assertEquals(main.getString(R.string.InfoMessage25), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ok(confirm);
        TaxiServerRule.waitFor(() -> org.getText().toString().isEmpty());
        // With "x" as the default, reading "" proves that uuid_org was written as an empty string
        // and not removed.
        assertEquals("", prefs().getString("uuid_org", "x"));
        assertEquals("Ann", ((TextView) main.headerView.findViewById(R.id.fio)).getText().toString());
        // Signing out restores the client's own name and the MainMenu4 entry.
        assertEquals(main.getString(R.string.MainMenu4), drawerEntry(main, "authorize"));
    }

    /** J15 rule: a wrong password is refused and the login dialog is shown again. */
    @Test
    public void j15WrongPasswordAsksAgain() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "authorize");
        Dialog login = dialogWith(R.id.login_user);
        ((EditText) login.findViewById(R.id.login_user)).setText("demo");
        ((EditText) login.findViewById(R.id.password_user)).setText("wrong");
        ok(login);
        // A wrong password gives a snackbar, shows the login dialog again and stores no uuid_org.
        TaxiServerRule.waitFor(() -> "Wrong login or password".equals(snackbar(main)));
        assertTrue(dialogWith(R.id.login_user).isShowing());
        assertEquals("", prefs().getString("uuid_org", ""));
    }

    private static String drawerEntry(MainActivity main, String key) {
        // Matches on the item's key (second) and returns its shown text (first); it gives null
        // when no item has the key.
        for (DrawerItem item : main.drawerItems) if (item.second.equals(key)) return item.first;
        return null;
    }

    /**
     * Types the number into the open phone dialog and confirms it; the SMS with the PIN arrives on the
     * phone and fills the PIN dialog, which is then confirmed. Returns the client id the server gave.
     */
    private String confirmPhoneInDialogs(String prefix, String number) {
        Dialog phoneDialog = dialogWith(R.id.activate_phone_text);
        assertEquals(prefix, ((EditText) phoneDialog.findViewById(R.id.region_phone)).getText().toString());
        ((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).setText(number);
        ((EditText) phoneDialog.findViewById(R.id.name_passengers)).setText("Ann");
        ok(phoneDialog);
        // The SMS is looked up only after UUID_Tmp is set, since that shows the server has sent
        // it.
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Tmp", "").isEmpty());

        String sms = rule.server.lastSms(prefix + number);
        RuntimeEnvironment.getApplication().sendBroadcast(smsReceived(sms));
        Dialog pinDialog = dialogWith(R.id.activate_pin_text);
        EditText pin = pinDialog.findViewById(R.id.activate_pin_text);
        TaxiServerRule.waitFor(() -> pin.getText().toString().equals(sms.replaceAll("\\D", "")));
        ok(pinDialog);
        // Waits until UUID_Client is no longer "unknown", then also rejects an empty id, which
        // covers a client that started with none.
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Client", "").equals("unknown"));
        assertNotEquals("", prefs().getString("UUID_Client", ""));
        return prefs().getString("UUID_Client", "");
    }

    /** The SMS_RECEIVED broadcast of an SMS with this text (one PDU, UCS-2). */
    static Intent smsReceived(String text) {
        // UTF-16BE matches the UCS-2 coding named in the header, two bytes for each character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender "1234" (international); PID 0; DCS UCS-2; a time stamp; the length
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x08, 0x62, 0x10, 0x10, 0x10, 0x10, 0x10, 0x00, (byte) body.length});
        // The final header byte holds body.length, so texts of up to 127 characters fit it.
        pdu.writeBytes(body);
        // The PDUs go into the "pdus" extra as an Object array, with the format "3gpp".
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** Waits until the dialog on the screen is one holding this view, and returns it. */
    static Dialog dialogWith(int viewId) {
        // All three conditions must hold at once; an older dialog that stays the latest one keeps
        // the wait going.
        TaxiServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the positive (OK) button of the dialog. */
    static void ok(Dialog dialog) {
        // android.R.id.button1 is the id of the positive button of an AlertDialog.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity activity) {
        // findViewById returns null when no snackbar is in the view tree, so the helper then
        // returns null.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static FormEnterPhoneAndPIN phoneForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormEnterPhoneAndPIN.class).putExtra("TypeGetPhone", "restore");
        return Robolectric.buildActivity(FormEnterPhoneAndPIN.class, intent).setup().get();
    }

    /**
     * The default preferences of the application, the store the app itself reads and writes these
     * keys in.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
