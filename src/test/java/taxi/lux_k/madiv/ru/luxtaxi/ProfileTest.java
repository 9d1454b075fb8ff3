/*
 * Tests the client's profile form, opened from the drawer or built directly. It covers picking a
 * photo through a chooser, cropping it with a simulated crop app and saving the fields to the test
 * server. It also covers the permission requests around the camera and storage buttons. The
 * @Before method sets up the device: a crop activity for the crop action on images, an external
 * storage root holding the public Pictures folder, and an emptied FileProvider cache. started and
 * crop replay the screens the form launches for a result. started finds an intent by action, and
 * crop writes the cropped file and returns OK.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import itaxi.felix.az.R;

/** J13: the client's profile from the drawer: name, birthday, e-mail, notices and photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class ProfileTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    /** The next screen the form started for a result with the given action: the host's chooser or a crop app. */
    private static Intent started(Activity form, String action) {
        // Drains the intents started for a result, dropping those that do not match. If none
        // matches it throws AssertionError, which aCameraPhotoAfterThePermissionIsGranted uses to
        // show that nothing was started.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(form).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) return next.intent;
        }
        throw new AssertionError("nothing started for " + action);
    }

    /** Plays the device's photo crop app: it writes the cropped photo where it was asked to and returns OK. */
    private static void crop(FormMyProfile form) throws Exception {
        Intent crop = started(form, "com.android.camera.action.CROP");
        // EXTRA_OUTPUT is the Uri where the form expects the cropped file. A 40x30 JPEG is written
        // to its path, and OK is delivered with an empty intent.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /**
     * The device: a photo crop app is installed, and the public Pictures folder lies in the external storage. Each
     * test has its own folders, so FileProvider forgets those of an earlier test.
     */
    @Before
    public void device() throws Exception {
        // FileProvider keeps its path strategies in this static map. Clearing it makes the next
        // lookup use this test's directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The storage root is the Pictures folder's parent, so pictures lie inside external
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cropApp = new ComponentName("com.android.gallery3d", "CropActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropApp, new IntentFilter("com.android.camera.action.CROP", "image/*"));
    }

    /** J13 */
    @Test
    public void editTheProfileWithAPhotoFromTheGallery() throws Exception {
        // registerClient returns the client's UUID, which is used below to query the server.
        String client = rule.registerClient("+994501234567", "Ann");
        // The camera permissions are granted before the start, so the gallery tap goes straight to
        // the chooser without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermissionHelper().getCameraPermissions());
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "profile");
        FormMyProfile form = TaxiServerRule.follow(main, FormMyProfile.class);
        assertEquals("Ann", ((EditText) form.findViewById(R.id.edit_i)).getText().toString());

        // A 400x300 JPEG in the public Pictures folder gives the chooser result a file Uri with a
        // real path.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        form.findViewById(R.id.pers_image).performClick();
        shadowOf(form).receiveResult(started(form, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(form);

        ((EditText) form.findViewById(R.id.edit_f)).setText("Doe");
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann@example.com");
        ((CheckBox) form.findViewById(R.id.SendFinishOrderEmail)).setChecked(true);
        ((DatePicker) form.findViewById(R.id.birthday)).updateDate(1990, 2, 5);
        // CloseButton saves the profile. The form finishes with result code 2 once the server
        // calls succeed.
        form.findViewById(R.id.CloseButton).performClick();
        TaxiServerRule.waitFor(form::isFinishing);
        assertEquals(2, shadowOf(form).getResultCode());

        JSONObject info = rule.post("GetMyInfoN2", "UUID_Client", client);
        assertEquals("Doe", info.getString("f"));
        assertEquals("ann@example.com", info.getString("email"));
        assertEquals("1", info.getString("allow_email_notif"));
        // DatePicker months count from zero, so updateDate(1990, 2, 5) is 5 March 1990. It is
        // stored as 05.03.1990 with a midnight time.
        assertEquals("05.03.1990T00:00:00", info.getString("birthday"));
        assertTrue(info.getString("url_client").startsWith(AppConfig.photoSite + "/photos/"));
        // Opening the URL and reading bytes confirms that the cropped photo was uploaded.
        assertTrue(new URL(info.getString("url_client")).openStream().readAllBytes().length > 0);
        // The form's result is delivered to main, which rebuilds the drawer header with surname
        // first.
        shadowOf(main).receiveResult(form.getIntent(), 2, shadowOf(form).getResultIntent());
        assertEquals("Doe Ann", ((TextView) main.headerView.findViewById(R.id.fio)).getText().toString());
    }

    @Test
    public void aCameraPhotoAfterThePermissionIsGranted() throws Exception {
        rule.registerClient("+994501234567", "Ann");
        // Built directly, with no permissions granted yet.
        FormMyProfile form = Robolectric.buildActivity(FormMyProfile.class).setup().get();
        form.findViewById(R.id.pers_photo).performClick();
        // The camera tap asks for permission with REQUEST_PERMISSION. assertThrows proves that no
        // chooser was started yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(PhotoPicker.REQUEST_PERMISSION, asked.requestCode);
        assertThrows(AssertionError.class, () -> started(form, Intent.ACTION_CHOOSER));

        // PERMISSION_GRANTED is 0, so a new all-zero int array reports every permission as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // The chooser returns OK with a null data intent, and a crop intent is still started.
        shadowOf(form).receiveResult(started(form, Intent.ACTION_CHOOSER), Activity.RESULT_OK, null);
        crop(form);
        form.findViewById(R.id.CloseButton).performClick();
        TaxiServerRule.waitFor(form::isFinishing);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(form).getString("url_client", "").startsWith(AppConfig.photoSite + "/photos/"));
    }

    /** A picked photo with no file path of its own (another app's content) is cropped from its copy among the device's pictures. */
    @Test
    public void aPickedPhotoWithoutAFileIsCroppedFromItsCopy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermissionHelper().getCameraPermissions());
        FormMyProfile form = Robolectric.buildActivity(FormMyProfile.class).setup().get();
        // A content Uri has no file path. The shadow resolver serves the JPEG bytes for it.
        Uri photo = Uri.parse("content://com.example.photos/me.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(form.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        form.findViewById(R.id.pers_image).performClick();
        shadowOf(form).receiveResult(started(form, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(photo));
        // The crop intent's data uses the app's .provider authority, so the crop app reads the
        // copy through FileProvider.
        assertEquals(form.getPackageName() + ".provider", started(form, "com.android.camera.action.CROP").getData().getAuthority());
    }

    /** Opening the form and tapping the gallery button each ask for storage once, so that no request cancels another. */
    @Test
    public void storageIsAskedForOnce() {
        List<Integer> asked = new ArrayList<>();
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                // ArrayList.add always returns true, so this returns false and the normal request
                // still goes out after the code is recorded.
                return !asked.add(requestCode);
            }

            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        try {
            FormMyProfile form = Robolectric.buildActivity(FormMyProfile.class).setup().get();
            // Creating the form asks once, with code 1.
            assertEquals(List.of(1), asked);
            form.findViewById(R.id.pers_image).performClick();
            // The gallery tap adds code 1 again and then REQUEST_PERMISSION.
            assertEquals(List.of(1, 1, PhotoPicker.REQUEST_PERMISSION), asked);
        } finally {
            // The delegate is static, so it is cleared in finally to keep later tests from
            // recording into this list.
            ActivityCompat.setPermissionCompatDelegate(null);
        }
    }

    /** The server's refusal of the photo is shown as its text; a server out of reach keeps the form. */
    @Test
    public void aServerErrorKeepsTheForm() throws Exception {
        FormMyProfile form = Robolectric.buildActivity(FormMyProfile.class).setup().get();
        // A pending path makes the save upload a photo. An empty temp file in the cache dir serves
        // as the photo.
        form.pendingImagePath = File.createTempFile("photo", ".jpeg", form.getCacheDir()).getPath();
        form.findViewById(R.id.CloseButton).performClick();
        // No client was registered in this test. The server's refusal text is shown in the
        // snackbar as sent.
        TaxiServerRule.waitFor(() -> form.findViewById(R.id.snackbar_text) != null);
        assertEquals("Please confirm your phone number", ((TextView) form.findViewById(R.id.snackbar_text)).getText().toString());
        // With the server stopped, the button is disabled while the save runs and enabled again
        // when it fails. The form stays open.
        rule.server.stop();
        form.findViewById(R.id.CloseButton).performClick();
        assertFalse(form.findViewById(R.id.CloseButton).isEnabled());
        TaxiServerRule.waitFor(() -> form.findViewById(R.id.CloseButton).isEnabled());
        assertFalse(form.isFinishing());
    }
}
