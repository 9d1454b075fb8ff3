/*
 * Launches the launcher activity as Android would, follows each activity the app opens through
 * TaxiServerRule.follow, and saves a PNG of each screen. Without the phone system property it
 * stops at the phone form. With it, it asks for an SMS PIN, types the digits of the SMS the server
 * recorded, and goes on to the main screen. The shots counter numbers the files in the order the
 * screens appeared.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import itaxi.felix.az.R;

/**
 * The start: runs the app under Robolectric, its host, against the taxi server stand-in. It launches the
 * launcher activity as Android does, lets the splash run and follows what the app opens, writing a screenshot
 * of each screen to target/screens/. With -Dphone=NUMBER it registers that number (as a person would, with
 * the PIN of the SMS the stand-in prints) and goes on to the main screen.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=501234567]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /**
     * Grows by one per screenshot; the files are named 1-…, 2-… in that order.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        FormSplashScreen splash = TaxiServerRule.follow(launcher, FormSplashScreen.class);
        screenshot(splash);
        // The splash's next activity is followed only after the splash has finished.
        TaxiServerRule.waitFor(splash::isFinishing);
        MainActivity router = TaxiServerRule.follow(splash, MainActivity.class);
        FormEnterPhoneAndPIN form = TaxiServerRule.follow(router, FormEnterPhoneAndPIN.class);
        screenshot(form);
        String phone = System.getProperty("phone", "");
        // With the property unset, the run ends after two screenshots.
        if (phone.isEmpty()) return;

        ((EditText) form.findViewById(R.id.edit_enter_phone)).setText(phone);
        form.findViewById(R.id.button_resend_pin).performClick();
        // The progress bar hides once the PIN request has been answered.
        TaxiServerRule.waitFor(() -> form.findViewById(R.id.progressBar_apply).getVisibility() != View.VISIBLE);
        String prefix = ((android.widget.TextView) form.findViewById(R.id.phone_prefix)).getText().toString();
        ((EditText) form.findViewById(R.id.edit_enter_pin)).setText(rule.server.lastSms(prefix + phone).replaceAll("\\D", ""));
        screenshot(form);
        form.findViewById(R.id.button_next).performClick();
        TaxiServerRule.waitFor(form::isFinishing);
        MainActivity main = TaxiServerRule.follow(form, MainActivity.class);
        TaxiServerRule.waitFor(() -> true);
        screenshot(main);
    }

    private void screenshot(Activity activity) throws Exception {
        TaxiServerRule.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so an unmeasured view still gives
        // a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third screen becomes target/screens/3-MainActivity.png.
        File file = new File("target/screens", (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
