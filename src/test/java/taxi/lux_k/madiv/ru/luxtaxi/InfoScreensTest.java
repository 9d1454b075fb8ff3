/*
 * Covers the help, About and tariff screens reached from the main screen. startFromLauncher
 * repeats a cold start: the launcher MainActivity hands off to the splash, which finishes itself
 * and starts the main screen. started then drains the main screen's queue of started activities to
 * see whether help was opened. Clearing the application's ready flag between two such starts makes
 * the second behave as a fresh launch of an install that has already run. The drawer and menu
 * tests open each screen through TaxiServerRule and check the texts and row counts it shows.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import itaxi.felix.az.R;

/** J1 (help shown once) and J18: the help pages, About and the tariffs list. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /** From the launcher through the splash to the screen the splash opens. */
    private static MainActivity startFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        FormSplashScreen splash = TaxiServerRule.follow(launcher, FormSplashScreen.class);
        // The splash moves on by itself, so the test polls until it is finishing before following
        // it.
        TaxiServerRule.waitFor(() -> splash.isFinishing());
        return TaxiServerRule.follow(splash, MainActivity.class);
    }

    private static boolean started(MainActivity main, Class<?> screen) {
        // Each call removes the intents it reads, so a later call sees only activities started
        // after it; intents without a component are skipped.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    /** J1: a registered client goes from the splash to the main map screen; the help pages open on the first start only. */
    @Test
    public void registeredClientStartsOnTheMainScreenWithHelpOnlyTheFirstTime() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity first = startFromLauncher();
        // The StartLocation fragment marks the map form of the main screen.
        assertNotNull(first.getFragmentManager().findFragmentByTag("StartLocation"));
        assertTrue(started(first, FormHelp.class));

        ((TMainClassApp) RuntimeEnvironment.getApplication()).ready = false; // the app is started anew
        MainActivity second = startFromLauncher();
        assertNotNull(second.getFragmentManager().findFragmentByTag("StartLocation"));
        // On the second start help is expected to stay closed, since the first start already
        // showed it.
        assertFalse(started(second, FormHelp.class));
    }

    /** J18: the drawer's "help" pages through four help pages and closes; "about" shows the About text. */
    @Test
    public void drawerOpensHelpPagesAndAbout() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();

        TaxiServerRule.clickDrawer(main, "help");
        FormHelp help = TaxiServerRule.follow(main, FormHelp.class);
        ViewPager pager = (ViewPager) help.findViewById(R.id.photos_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Only pages the pager has built are its children, which is why the fourth page is checked
        // only after moving to item 3.
        assertTrue(showsText(pager, help.getString(R.string.txt_help1)));
        pager.setCurrentItem(3);
        assertTrue(showsText(pager, help.getString(R.string.txt_help4)));
        help.findViewById(R.id.close_button).performClick();
        assertTrue(help.isFinishing());

        TaxiServerRule.clickDrawer(main, "about");
        AboutProgram about = TaxiServerRule.follow(main, AboutProgram.class);
        // The About text is the resource parsed as HTML, so both sides are compared as plain text
        // without markup.
        assertEquals(Html.fromHtml(about.getString(R.string.AboutTaxi)).toString(),
                ((TextView) about.findViewById(R.id.about_into1)).getText().toString());
    }

    /** Whether one of the pages the pager holds shows the text. */
    private static boolean showsText(ViewPager pager, String text) {
        // Every child page is expected to hold a help_txt view; a child without one would throw
        // here.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(R.id.help_txt)).getText().toString().equals(text)) return true;
        }
        return false;
    }

    /** J18: the main screen's menu item opens the tariffs list with the server's tariffs, name and description. */
    @Test
    public void menuOpensTheTariffsList() {
        rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();

        shadowOf(main).clickMenuItem(R.id.tarif_info);
        FormViewTarrifs tariffs = TaxiServerRule.follow(main, FormViewTarrifs.class);
        ListView list = (ListView) tariffs.findViewById(R.id.listView_tarif_info);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is the second of the three tariffs the server sends.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Comfort", ((TextView) row.findViewById(R.id.tarif_name)).getText().toString());
        assertEquals("Newer car, air conditioning", ((TextView) row.findViewById(R.id.tarif_info)).getText().toString());
    }
}
