/*
 * Exercises the ConfigForm preference screen and the main screen's share button against the
 * in-process server. The tap helper finds a Preference by its key in the settings ListView and
 * clicks that row, and choose picks an entry in the newest AlertDialog. Results are read back from
 * the default SharedPreferences through ClientTest.prefs. The language test hands the settings
 * result back to MainActivity and follows the restart. It then checks the locale of the new main
 * screen and of the next screen that screen opens.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import itaxi.felix.az.R;

/** The settings screen (J16) and sharing the app (J19). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * J16: a language chosen in the settings restarts the main screen in that language, its texts too, and the
     * next screens follow it.
     */
    @Test
    public void j16LanguageChangeIsAppliedToEveryScreen() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "config");
        // peek, not get, so the record stays in place; follow below skips past it when it looks
        // for the restarted MainActivity.
        Intent settingsIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ConfigForm settings = Robolectric.buildActivity(ConfigForm.class, settingsIntent).setup().get();

        tap(settings, "lang");
        // Position 2 of the language list is the entry stored as "az", as the next check expects.
        choose(2);
        assertEquals("az", ClientTest.prefs().getString("lang", ""));
        settings.finish();
        // The result code is CANCELED, as when the user backs out, yet the main screen still
        // finishes and starts a new MainActivity.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        MainActivity restarted = TaxiServerRule.follow(main, MainActivity.class);
        assertEquals("az", language(restarted));
        // Each drawer item pairs the shown title (first) with its key (second); the title of the
        // config entry must now be in the chosen language.
        assertEquals("Ayarlar", restarted.drawerItems.stream().filter(item -> item.second.equals("config")).findFirst().get().first);

        TaxiServerRule.clickDrawer(restarted, "about");
        // The about screen is newly started, so its locale shows that the choice lasts beyond the
        // main screen.
        assertEquals("az", language(TaxiServerRule.follow(restarted, AboutProgram.class)));
    }

    /** J16 rules: switching vibration on gives a test vibration, switching it off none; the sound and street language are kept. */
    @Test
    public void j16VibrationSoundAndStreetLanguage() {
        // Built without a registered client, since the settings screen needs none.
        ConfigForm settings = Robolectric.buildActivity(ConfigForm.class).setup().get();
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

        // The first tap stores false, and the default of true in the check makes sure a value was
        // written; switching vibration off must not vibrate.
        tap(settings, "AlarmVibro");
        assertFalse(ClientTest.prefs().getBoolean("AlarmVibro", true));
        assertFalse(shadowOf(vibrator).isVibrating());
        tap(settings, "AlarmVibro");
        assertTrue(ClientTest.prefs().getBoolean("AlarmVibro", false));
        // Switching it back on runs a test vibration of 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        tap(settings, "AlarmSound");
        // The sound setting opens the ringtone picker for a result, and the picker must offer the
        // silent option.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked URI is returned as the picker would return it, and the setting stores its
        // string form.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ClientTest.prefs().getString("AlarmSound", ""));

        tap(settings, "lang_street");
        // Position 0 of the street-language list is stored as "ru".
        choose(0);
        assertEquals("ru", ClientTest.prefs().getString("lang_street", ""));
    }

    /** J19: the share button of the main screen shares the app with the texts the server gave. */
    @Test
    public void j19ShareTheApp() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        main.findViewById(R.id.send_app).performClick();
        Intent chooser;
        // Other activities may be started first, so started intents are read off until the chooser
        // turns up.
        do chooser = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser carries the SEND intent itself in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Subject and body are the share texts that the server's client data supplied.
        assertEquals("Taxi in one tap", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I order my taxi with this app, try it too", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps the settings entry with this key, as the user would in the settings list. */
    private static void tap(ConfigForm settings, String key) {
        ListView list = settings.getListView();
        // Rows are matched by Preference key rather than by position, so a reordered settings list
        // still works here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The shadow click goes through the list's item-click path, the path a preference
                // row reacts to.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when no row carries the key.
        throw new AssertionError("no setting " + key);
    }

    /**
     * Picks the entry at this position in the open choice dialog of a list setting. On a phone the pick
     * also closes the dialog, which stores the choice; here the dialog stays open, so it is closed as well.
     */
    private static void choose(int position) {
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem passes the chosen position to the handler of the list setting.
        shadowOf(list).clickOnItem(position);
        list.dismiss();
        // Runs the work that dismiss posted to the main looper, so the preference is written
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String language(Activity screen) {
        // Read from the screen's own resources rather than from Locale.getDefault, so each
        // screen's configuration is checked on its own.
        return screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
