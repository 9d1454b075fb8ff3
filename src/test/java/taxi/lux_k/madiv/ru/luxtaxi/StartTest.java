/*
 * Walks a fresh install from the launcher through the splash screen to phone registration and the
 * main screen, and checks that back on the splash starts the main screen only once. Each step
 * follows the activity the previous screen started, using the follow helpers of TaxiServerRule.
 * Server replies arrive on background threads, so the test waits for them on the main looper.
 * Registration reads the PIN from the SMS the server recorded and then checks the stored client
 * id.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import itaxi.felix.az.R;

/** J1 and J2: the start through the splash, and a phone number registered with the PIN of the SMS. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    @Test
    public void newClientRegistersByPhoneAndReachesTheMainScreen() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored client and ready left unset, the launcher finishes at once and hands over
        // to the splash.
        assertTrue(launcher.isFinishing());
        FormSplashScreen splash = TaxiServerRule.follow(launcher, FormSplashScreen.class);
        // The splash leaves on its own timer, so the test polls for it instead of idling the
        // looper once.
        TaxiServerRule.waitFor(() -> splash.isFinishing());
        MainActivity router = TaxiServerRule.follow(splash, MainActivity.class);
        // The MainActivity that the splash started sends an unregistered client on to the phone
        // form.
        ActivityController<FormEnterPhoneAndPIN> phoneScreen = TaxiServerRule.following(router, FormEnterPhoneAndPIN.class);
        FormEnterPhoneAndPIN form = phoneScreen.get();

        ((EditText) form.findViewById(R.id.name_passengers)).setText("Ann");
        ((EditText) form.findViewById(R.id.edit_enter_phone)).setText("501234567");
        // The resend button sends the phone and name; a UUID_Tmp in preferences is the sign that
        // the server answered.
        form.findViewById(R.id.button_resend_pin).performClick();
        TaxiServerRule.waitFor(() -> !prefs().getString("UUID_Tmp", "").isEmpty());
        // The SMS is looked up under the full number even though only the local part was typed;
        // dropping every non-digit from its text leaves the PIN.
        String pin = rule.server.lastSms("+994501234567").replaceAll("\\D", "");

        ((EditText) form.findViewById(R.id.edit_enter_pin)).setText(pin);
        form.findViewById(R.id.button_next).performClick();
        TaxiServerRule.waitFor(() -> form.isFinishing());
        // A non-empty UUID_Client means the PIN was accepted.
        assertTrue(prefs().getString("UUID_Client", "").length() > 0);
        // Android then destroys the finished screen, and its resend timer stops.
        phoneScreen.pause().stop().destroy();
        // A time limit on join, so a timer that keeps running fails the check below instead of
        // hanging the test.
        form.timerThread.join(2000);
        assertFalse(form.timerThread.isAlive());
        MainActivity main = TaxiServerRule.follow(form, MainActivity.class);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        // follow throws unless the main screen started FormHelp on this first registered start.
        TaxiServerRule.follow(main, FormHelp.class);
    }

    /** Back during the splash opens the main screen, and the splash's timer does not open it again. */
    @Test
    public void backDuringTheSplashOpensTheMainScreenOnce() throws InterruptedException {
        // Back comes right after onCreate starts the 1.5 s timer: a slow start would let the timer leave first.
        FormSplashScreen splash = Robolectric.buildActivity(FormSplashScreen.class).create().get();
        // Back is pressed before the looper has run, so the timer has not fired yet.
        splash.onBackPressed();
        // Waits for the timer thread to end, then runs whatever it posted; any second start would
        // now be in the record.
        splash.splashTimer.join(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Null shows the timer started nothing more after back.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static android.content.SharedPreferences prefs() {
        // The same default preferences in which the app stores UUID_Tmp and UUID_Client.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
