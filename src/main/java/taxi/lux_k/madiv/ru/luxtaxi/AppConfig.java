/*
 * Holds the app-wide settings as static fields, so any class reads them as AppConfig.x without an
 * instance. loadParams, reached through the lazily created singleton, overwrites each field from a
 * bundled properties file and keeps the current value for every absent key. Because the fields are
 * static and start with defaults, code that runs before loadParams sees those defaults. A second
 * loadParams call starts from whatever the first one left.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app settings. The defaults below are in force until loadParams has read
 * assets/app_config.properties; TMainClassApp already loads tariffs and orders before that.
 */
public class AppConfig {
    private static AppConfig instance = null;

    // Taxi server: requests go to apiSite + "/api_m/<Action>/"; relative photo paths are appended
    // to photoSite after "//" (or "/").
    public static String apiSite = "http://127.0.0.1:8088";
    public static String photoSite = "http://127.0.0.1:8088";
    // Put in front of "//" for a scheme-less picture address.
    public static String urlScheme = "http:";
    public static String appId = "itaxi.felix.az";
    public static String licenceUrl = "";
    public static String phoneDial = "+994125550000";
    public static String currency = "AZN";
    // Default language (en, ru or az) and fallback network country for the phone prefix.
    public static String country = "ru";
    public static int showLangStreets = 1;
    // Map centre while no location is known.
    public static String defaultLat = "40.372";
    public static String defaultLon = "49.840";
    // Seconds before the PIN can be requested again.
    public static int defaultTimeout = 60;
    // Rows of the address list (pickup and stops, A to G) at which no more stops can be added.
    public static int defaultFlag = 7;
    // Minutes added to a new order's pickup time after rounding it up to 5 minutes.
    public static int bookingIncMinutes = 0;
    // 0 shows the map screen, 1 the list-style order form.
    public static int appMode = 0;
    // 1: the app cannot be used without an activated phone.
    public static int requirePhoneActivation = 0;
    public static int hideTariffsMainButton = 0;
    public static int hideTypePayButton = 0;

    /**
     * Creates the instance on the first call, without locking. It carries no state of its own,
     * since every setting is static.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads assets/app_config.properties (key=value, keys named as the fields). A missing key
     * keeps its default; a missing file keeps all of them.
     */
    public void loadParams(Context context) {
        Properties p = new Properties();
        try {
            InputStream in = context.getAssets().open("app_config.properties");
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("iTaxi", "app_config.properties: " + e.getMessage());
            // Returning here skips every assignment below. A file that fails to open or to parse
            // leaves all fields at their current values, even for keys p had already read.
            return;
        }
        // Each lookup falls back to the field's present value, not to the literal default, so an
        // absent key keeps whatever was there before the call.
        apiSite = p.getProperty("apiSite", apiSite);
        photoSite = p.getProperty("photoSite", photoSite);
        urlScheme = p.getProperty("urlScheme", urlScheme);
        appId = p.getProperty("appId", appId);
        licenceUrl = p.getProperty("licenceUrl", licenceUrl);
        phoneDial = p.getProperty("phoneDial", phoneDial);
        currency = p.getProperty("currency", currency);
        country = p.getProperty("country", country);
        // getInt throws NumberFormatException on a non-numeric value and nothing here catches it.
        // Fields assigned above then keep their new values and those below keep their old ones.
        showLangStreets = getInt(p, "showLangStreets", showLangStreets);
        defaultLat = p.getProperty("defaultLat", defaultLat);
        defaultLon = p.getProperty("defaultLon", defaultLon);
        defaultTimeout = getInt(p, "defaultTimeout", defaultTimeout);
        defaultFlag = getInt(p, "defaultFlag", defaultFlag);
        bookingIncMinutes = getInt(p, "bookingIncMinutes", bookingIncMinutes);
        appMode = getInt(p, "appMode", appMode);
        requirePhoneActivation = getInt(p, "requirePhoneActivation", requirePhoneActivation);
        hideTariffsMainButton = getInt(p, "hideTariffsMainButton", hideTariffsMainButton);
        hideTypePayButton = getInt(p, "hideTypePayButton", hideTypePayButton);
    }

    /**
     * Turns the fallback into text, e.g. 60 into "60", so one parse handles both cases. trim lets
     * "defaultTimeout=90 " with a trailing space give 90, while an empty value still fails to
     * parse.
     */
    private static int getInt(Properties p, String key, int value) {
        return Integer.parseInt(p.getProperty(key, "" + value).trim());
    }
}
