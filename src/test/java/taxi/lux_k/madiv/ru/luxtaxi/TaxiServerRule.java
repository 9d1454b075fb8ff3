package taxi.lux_k.madiv.ru.luxtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import taxiserver.TaxiServer;

/**
 * Starts the taxi server stand-in in-process for one test and points the app's settings at it. Server
 * replies come back on TaxiApiTask's background threads, so tests run the main looper until they arrive.
 */
public class TaxiServerRule extends ExternalResource {

    public TaxiServer server;

    @Override
    protected void before() {
        server = TaxiServer.start(0);
        AppConfig.apiSite = "http://127.0.0.1:" + server.port();
        AppConfig.photoSite = AppConfig.apiSite;
        // The host's part: Robolectric runs no service on bindService, so ScanTaxiService is created
        // here and its binder handed to the screens that bind it, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        ScanTaxiService service = Robolectric.buildService(ScanTaxiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanTaxiService.class),
                service.onBind(new Intent(app, ScanTaxiService.class)));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, as Android would, the first screen of the given class that the activity started, and returns it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                return Robolectric.buildActivity(expected, next).setup().get();
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no " + expected.getSimpleName());
    }
}
