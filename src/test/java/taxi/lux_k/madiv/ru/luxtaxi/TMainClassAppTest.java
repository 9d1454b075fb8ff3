/*
 * Tests how TMainClassApp loads tariffs from the "tariff_json" preference and how it handles a
 * configuration change. The store helper writes a client-data reply in which the tariffs field is
 * itself a JSON string. loadTariffs parses that field into Tariff objects with services and
 * extras, and copies the client and share fields into preferences. Broken tariff data clears the
 * stored reply, while the "not_reload" argument leaves the tariff list as it was.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** J3: the tariffs of GetMyInfoN2, stored as "tariff_json", turn into tariffs with pay types and extras. */
@RunWith(RobolectricTestRunner.class)
public class TMainClassAppTest {

    /**
     * The client fields of the reply, left open at the end so that each test appends its own
     * tariff and share fields and the closing brace.
     */
    static final String CLIENT = "{\"f\":\"Doe\",\"i\":\"Ann\",\"o\":\"\",\"url_client\":\"\",\"birthday\":\"\",\"email\":\"\","
            + "\"allow_email_notif\":\"0\",\"comment\":\"\",\"phone\":\"501234567\",\"phone_prefix\":\"+994\",\"uuid_org\":\"\","
            + "\"org_name\":\"\",\"bonus\":\"5\",\"main_menu_bonus\":\"Bonus: 5\",\"main_menu_fio\":\"Ann Doe\"";

    private final TMainClassApp app = (TMainClassApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void store(String json) {
        // commit writes at once, so the value is in place before loadTariffs reads it.
        prefs.edit().putString("tariff_json", json).commit();
    }

    @Test
    public void loadTariffsBuildsTariffsWithPayTypesAndExtras() {
        // The tariffs value is a JSON array inside a string, so quotes are escaped twice: once for
        // Java and once for the outer JSON.
        store(CLIENT + ",\"share_sub\":\"Taxi\",\"share_body\":\"Ride with us\",\"tariffs\":\"[{\\\"uuid\\\":\\\"eco\\\",\\\"name\\\":\\\"Economy\\\","
                + "\\\"comment\\\":\\\"\\\",\\\"allow_auction\\\":1,\\\"min_money\\\":3.5,"
                + "\\\"type_pays\\\":[{\\\"id\\\":\\\"1\\\",\\\"name\\\":\\\"Cash\\\",\\\"sys_name\\\":\\\"cash\\\"},{\\\"id\\\":\\\"2\\\",\\\"name\\\":\\\"Card\\\",\\\"sys_name\\\":\\\"card\\\"}],"
                + "\\\"equips\\\":[{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"Child seat\\\",\\\"money\\\":2}]},"
                + "{\\\"uuid\\\":\\\"biz\\\",\\\"name\\\":\\\"Business\\\",\\\"comment\\\":\\\"\\\",\\\"allow_auction\\\":0,\\\"min_money\\\":9,"
                + "\\\"type_pays\\\":[],\\\"equips\\\":[]}]\"}");

        // With "biz" passed, Business gets selected 1 and isVisible false, and Economy gets
        // selected 0 and isVisible true, as the checks below expect.
        app.loadTariffs("biz");

        assertEquals(2, app.tariffs.size());
        Tariff eco = app.findTariff("eco");
        assertEquals("Economy", app.getTariffName("eco"));
        assertTrue(eco.isVisible);
        assertEquals(0, eco.selected);
        // Services follow the order of type_pays, so index 1 is the card entry.
        assertEquals("card", eco.services.get(1).type);
        assertEquals("Child seat", eco.extras.get(0).subtitle);
        // The equip's money becomes the extra's amount, compared here with no tolerance.
        assertEquals(2.0, eco.extras.get(0).amount, 0);
        assertFalse(app.findTariff("biz").isVisible);
        assertEquals(1, app.findTariff("biz").selected);
        // True because at least one tariff offers a card pay type.
        assertTrue(app.hasCardPayment());
        assertEquals("Ride with us", prefs.getString("share_body", ""));
        assertEquals("Ann Doe", prefs.getString("main_menu_fio", ""));
    }

    @Test
    public void brokenTariffJsonIsDroppedAndNotReloadKeepsTheList() {
        // A tariff with only a uuid lacks the fields loadTariffs needs, so the whole reply is
        // dropped.
        store(CLIENT + ",\"tariffs\":\"[{\\\"uuid\\\":\\\"eco\\\"}]\"}");
        app.loadTariffs("");
        // An empty string rather than the default "x" shows the key was overwritten, not removed.
        assertEquals("", prefs.getString("tariff_json", "x"));

        store(CLIENT + "}");
        // A reply without a tariffs field, loaded with "not_reload", still stores the client
        // fields.
        app.loadTariffs("not_reload");
        assertEquals("Ann Doe", prefs.getString("main_menu_fio", ""));
        // The list stays empty from the broken load above, so no tariff and no card payment are
        // found.
        assertNull(app.findTariff("eco"));
        assertFalse(app.hasCardPayment());
    }

    /** J16 rule: a system configuration change, such as a rotation, leaves the system language alone while none is chosen. */
    @Test
    public void aConfigurationChangeKeepsTheSystemLanguageWhileNoneIsChosen() {
        Locale system = Locale.getDefault();
        // Passes the current configuration unchanged, as a rotation leaves its locale.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(system, Locale.getDefault());
    }
}
