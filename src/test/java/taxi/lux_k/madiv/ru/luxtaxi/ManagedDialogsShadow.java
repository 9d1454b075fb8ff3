/*
 * Sends every Activity's showDialog, dismissDialog and removeDialog straight to Android's own
 * code, so managed dialogs are built and prepared through the callbacks that take args.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: managed dialogs (showDialog, dismissDialog, removeDialog) run Android's own code,
 * which builds a dialog with onCreateDialog(id, args) and prepares it with onPrepareDialog(id, dialog,
 * args). Robolectric's ShadowActivity calls only the older forms without args, which the app's screens
 * do not override, so their dialogs would never open. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    /**
     * The activity this shadow stands in for, injected by Robolectric; the reflector calls target
     * it.
     */
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Android {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Passes on Android's own result, false when no dialog could be created for id.
        return reflector(Android.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Android.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Android.class, activity).removeDialog(id);
    }
}
