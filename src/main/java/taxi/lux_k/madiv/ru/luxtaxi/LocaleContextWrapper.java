/*
 * Wraps a context so its resources load in the language the user picked, read from the default
 * shared preferences. The newer path builds a separate configuration context and leaves the
 * original untouched. The older path changes the base context's resources in place.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Gives every screen its base context in the language saved under "lang". With no saved value, or
 * "default", the context keeps the system language.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Called from attachBaseContext, so the returned context is in place before any resource is
     * loaded.
     */
    public static ContextWrapper wrap(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString("lang", "default");
        if (language.equals("default") || language.equals("")) {
            return new LocaleContextWrapper(context);
        }
        // The saved value is used as a bare language code, e.g. "az", with no country part.
        Locale locale = new Locale(language);
        // Copies the current configuration, so the locale is the only thing that differs from it.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            //noinspection deprecation
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        return new LocaleContextWrapper(context);
    }
}
