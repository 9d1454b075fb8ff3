/*
 * Runs the passenger's main screen. The container shows either the map-based location fragment or,
 * when AppConfig.appMode is 1, the list-style order form. A bottom sheet holds the address list,
 * tariff cards, pickup time, options and payment for the single Order kept in the order field.
 * Edits to that Order arrive through onActivityResult, the dialogs and the card listeners, most of
 * them ending in updateOrderViews and recalculateOrder. Server requests are JSON strings handed to
 * TaxiApiTask, and their replies come back to messageHandler, which dispatches on the ActionName
 * in the message bundle. Location fixes from ScanTaxiService arrive through replyMessenger while
 * the service is bound between onResume and onPause, and an order saved in OrderDatabase sends the
 * user to CarGoesToPassenger with request code 10.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import itaxi.felix.az.R;

/**
 * Receives Google API client callbacks only for the location-settings check started in
 * checkLocationSettings, and map callbacks from the getMapAsync calls in initMap.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Static, so it survives activity restarts in the same process; onBackPressed compares it with
     * the clock to require two presses within 2000 ms before leaving.
     */
    private static long lastBackPressTime = 0;
    /**
     * Time of the last mode 1 back press that swapped the list form for the map; for 400 ms
     * afterwards onBackPressed skips the swap check.
     */
    private static long lastFragmentBackTime = 0;
    /**
     * Static flag raised by languageListener when "lang" changes; onActivityResult clears it and
     * recreates the activity when the settings screen (request 1000) returns.
     */
    static Boolean restartRequested = false;
    /**
     * Holds the layout inflated by whichever dialog onCreateDialog built last, so each new dialog
     * that inflates a layout overwrites it.
     */
    public LinearLayout dialogLayout;
    /**
     * The order being edited or tracked. onCreate and onResume load it from OrderDatabase, the
     * return from the trip screen (request 10) and a successful CancelOrder reply replace it with
     * a fresh Order, and sendOrderRequest serializes it.
     */
    public Order order = null;
    /**
     * Assigned when the PIN dialog is created and null until then; messageHandler writes the text
     * of an arriving SMS (arg1 4) into it.
     */
    EditText pinEditText = null;
    /**
     * Request, client and pending result of the location-settings check; apiClient is built in
     * checkLocationSettings, and the other two are filled in onConnected.
     */
    LocationRequest locationRequest;
    GoogleApiClient apiClient;
    PendingResult<LocationSettingsResult> locationResult;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; each must stay
     * distinct, since those methods branch on the id.
     */
    final int dateTimeDialogId = 1;
    final int phoneDialogId = 2;
    final int pinDialogId = 3;
    final int authDialogId = 4;
    final int authProgressDialogId = 5;
    final int exitConfirmDialogId = 6;
    final int exitProgressDialogId = 7;
    final int gpsDialogId = 8;
    /**
     * messageDialogId (11) also serves as the request code when onCreate opens the phone and PIN
     * screen.
     */
    public int paymentDialogId = 9;
    public int passengerDialogId = 10;
    public int messageDialogId = 11;
    public Boolean pendingFlag = false;
    // Set by StartFindStreetFragment on a map click; location fixes then no longer move the map.
    public boolean mapClicked = false;
    /**
     * Wraps ScanServiceHandler. It goes to the service as replyTo with the 65530 and 65531
     * messages and to FindStreetTask, so their messages reach ScanServiceHandler.
     */
    final Messenger replyMessenger = new Messenger(new ScanServiceHandler());
    /**
     * Null until onServiceConnected runs; a send through it before then throws, and onPause's
     * catch absorbs that.
     */
    Messenger serviceMessenger = null;
    /**
     * A new connection object is made on each onResume and unbound in onPause.
     */
    ServiceConnection connection = null;
    /**
     * The last address offered in the snackbar of onAddressSuggested. It suppresses repeated
     * offers of the same house and supplies the values that addressSnackbarAction copies into the
     * order.
     */
    private Address pendingAddress = null;
    View.OnClickListener addressSnackbarAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Applies the address offered in onAddressSuggested as the pickup point. tariffId
            // takes the house id, startHouse the region, startStreet the country, endDistrict the
            // locality and endHouse the street, matching what sendOrderRequest sends under
            // "source". pendingAddress is set before the snackbar carrying this action is built.
            MainActivity.this.order.tariffId = pendingAddress.homeId;
            MainActivity.this.order.startHouse = pendingAddress.adminRegion;
            MainActivity.this.order.startStreet = pendingAddress.countryName;
            MainActivity.this.order.endDistrict = pendingAddress.localityName;
            MainActivity.this.order.endHouse = pendingAddress.thoroughfareName;
            MainActivity.this.order.pickupLatitude = (float) pendingAddress.lat;
            MainActivity.this.order.pickupLongitude = (float) pendingAddress.lon;
            MainActivity.this.order.endFloor = pendingAddress.premiseNumber;

            // Expanding the sheet brings the order form into view; the sheet callback set in
            // onCreate then reacts to the new state.
            BottomSheetBehavior.from(MainActivity.this.findViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            MainActivity.this.updateOrderViews();
            // recalculateOrder returns at once unless the pickup house and every stop are
            // resolved, so with an unresolved stop only the views change here.
            MainActivity.this.recalculateOrder();
        }
    };
    /**
     * Rebuilt in place by buildDrawerMenu. menuAdapter is constructed with this list, and
     * refreshHeader sets the adapter again after each rebuild.
     */
    ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    DrawerMenuAdapter menuAdapter = null;
    View headerView = null;
    /**
     * True when addHeaderView threw; onDrawerItemSelected then uses the clicked position as is
     * instead of subtracting one for the header row.
     */
    Boolean headerMissing = false;
    public Boolean nearestTime = true;
    /**
     * Null until onMapReady; callers guard it with a null check or a try block.
     */
    public GoogleMap googleMap = null;
    private final int initialMode = 1;
    int lastMode;
    /**
     * Rebuilt from the stored cards and the selected tariff's services each time the payment
     * dialog is created or prepared. paymentAdapter is constructed with paymentOptions, and
     * onPrepareDialog notifies it after refilling the list.
     */
    public ArrayList<TariffInfo> paymentCards = new ArrayList<TariffInfo>();
    public TariffInfo selectedCard = null;
    public ArrayList<PayOption> paymentOptions = new ArrayList<PayOption>();
    public PayTypeAdapter paymentAdapter = null;
    /**
     * Attached to the day picker in onPrepareDialog. The bodies of these three listeners are
     * empty, so picker values matter only when dateTimeListener reads them on OK.
     */
    NumberPicker.OnValueChangeListener dayChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    /**
     * locationFragment holds the map search shown under tag "StartLocation", and addOrderFragment
     * holds the mode 1 list form under tag "AddNewOrder"; the passenger dialog casts
     * addOrderFragment to MainMenuFragment.
     */
    Fragment locationFragment = null;
    int selectedMode = 1;
    Fragment addOrderFragment = null;
    Fragment pendingFragment = null;
    Fragment secondaryFragment = null;
    final int fixedMode = 1;
    /**
     * Registered on the default preferences in onCreate. Only a change of "lang" matters: its
     * value becomes the default Locale and the base resources' configuration, and restartRequested
     * asks onActivityResult to recreate the screen so its views load strings for the new locale.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener languageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            try {
                Log.d("iTaxi", "Изменили настройки " + key);
                if (!key.equals("lang")) return;
                // With no stored value, "default" is handed to Locale as the language code.
                String locale = prefs.getString("lang", "default");
                Locale myLocale = new Locale(locale);
                Locale.setDefault(myLocale);
                Configuration config = new Configuration();
                config.locale = myLocale;
                getBaseContext().getResources().updateConfiguration(config, null);
                restartRequested = true;
                Log.d("iTaxi", "RestartApp " + restartRequested.toString());

            } catch (
                    Exception e)

            {
                Log.d("iTaxi", "Ошибка " + e.getMessage());
            }
        }
    };
    private boolean isLoading = false;

    /**
     * Takes latitude first; callers pass pickupLatitude there.
     */
    private void moveCamera(float positionLat, float positionLon) {
        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLng(new LatLng(positionLat, positionLon));
        // Animates from the current camera position. It throws if the map has not arrived yet, and
        // the calls in onActivityResult and in the location button catch that.
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Sets a ListView's height to the total of its measured rows plus dividers, so the list shows
     * every row without scrolling. For three rows of 60 px with a 2 px divider the height becomes
     * 180 + 2 × 2 = 184. A null adapter leaves the height untouched.
     */
    public static void fitListViewHeight(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        // UNSPECIFIED mode measures each row without a width limit; the list's width is carried
        // only as a value.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        int i = 0;

        for (i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so an adapter that reuses it
            // measures every row with one view.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1 of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

    /**
     * Asks for one permission; the answer arrives in onRequestPermissionsResult under
     * permissionRequestCode.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Stores a string in the default shared preferences; commit writes synchronously before
     * returning.
     */
    private void savePreference(String Name, String Value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Name, Value);
        editor.commit();
    }

    /**
     * Loads tmpDate into the dialog pickers. The day picker gets the number of days from today to
     * the next day with the same weekday, counting today as 0, so the value is always 0 to 6.
     * Example: today a Monday and tmpDate a Wednesday gives 2. The hour goes in as is, and the
     * minute as its index in five-minute steps, so 14:37 selects hour 14 and index 7, shown as
     * "35".
     */
    private void setTimePickers(Date tmpDate) {
        int i = 0;
        Boolean stopSearch = false;
        Date dt = new java.util.Date();
        do {
            if (dt.getDay() == tmpDate.getDay()) {
                stopSearch = true;
                break;
            }
            dt.setDate(dt.getDate() + 1);
            i++;
        } while (stopSearch == false);
        dayPicker.setValue(i);
        hourPicker.setValue(tmpDate.getHours());
        minutePicker.setValue(tmpDate.getMinutes() / 5);
    }

    /**
     * Builds the order JSON by string concatenation and sends it under ActionName:
     * "PreCalcOrderN1" asks for a price estimate and "AddNewOrderN1" places the order. The
     * progress bar shown here is hidden again by either reply's branch in messageHandler. Only the
     * values passed through JSONObject.quote are escaped; the others are written between plain
     * quotes or as bare numbers and booleans.
     */
    private void sendOrderRequest(String ActionName) {
        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBar_find_loc);
        pBar.setVisibility(View.VISIBLE);
        final EditText auction_money = (EditText) findViewById(R.id.auction_money);
        try {
            // The auction field's text is stored in auctionMoney and sent as auction_money. An empty
            // or non-numeric field throws, which is ignored, so the previously stored value is
            // sent.
            order.auctionMoney = Double.parseDouble(auction_money.getText().toString());
        } catch (Exception err) {
        }
        // Clears the previous estimate from the caption before the new request goes out.
        setCaption("", true);
        // Requirement ids become an array of objects: history ["a","b"] yields [{ "id":"a"},{
        // "id":"b"}], and an empty list yields [].
        String history = "[";
        for (int i = 0; i < order.history.size(); i++) {
            if (history.equals("[") == false) {
                history = history + ",";
            }
            history = history + "{ \"id\":\"" + order.history.get(i) + "\"}";
        }
        history = history + "]";
        String orderJson = "";
        orderJson = orderJson + "{";
        orderJson = orderJson + "\"local_id\":\"" + order.localId + "\",";
        orderJson = orderJson + "\"tarif\":\"" + order.tariffName + "\",";
        // Собираем JSON
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        orderJson = orderJson + "\"uuid_org\":\"" + prefs.getString("uuid_org", "") + "\","; // uuid организации
        // Lists every loaded tariff name. The PreCalcOrderN1 reply's all_trf array carries a
        // money_o for each uuid, which messageHandler stores on the matching tariff.
        orderJson = orderJson + "\"all_tarif\":["; // все тарифы
        for (int i = 0; i < ((TMainClassApp) MainActivity.this.getApplication()).tariffs.size(); i++) {
            if (i > 0) orderJson = orderJson + ",";
            orderJson = orderJson + "{";
            orderJson = orderJson + "\"uuid\":\"" + ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).name + "\"";
            orderJson = orderJson + "}";
        }
        orderJson = orderJson + "],";
        orderJson = orderJson + "\"type_pay\":\"" + order.paymentType + "\",";
        // cardId is set to the chosen card's cardId by the payment dialog and cleared for
        // non-card payment types.
        orderJson = orderJson + "\"card_num\":\"" + order.cardId + "\","; // карта, с которой будем списывать оплату
        // Field-to-key mapping: auctionEnabled is sent as is_auction_enable, auctionMoney as
        // auction_money, and sendNow as nearest.
        orderJson = orderJson + "\"is_auction_enable\":" + order.auctionEnabled.toString() + ",";
        orderJson = orderJson + "\"auction_money\":" + order.auctionMoney + ",";
        orderJson = orderJson + "\"nearest\":" + order.sendNow.toString() + ",";
        // booking_time is local time with a T between date and time, so 14:05 on the chosen day
        // ends in "T14:05:00"; it is sent even when nearest is true.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        orderJson = orderJson + "\"booking_time\":\"" + formatter.format(order.pickupTime).replace(" ", "T") + "\",";
        orderJson = orderJson + "\"requirements\":" + history + ",";
        orderJson = orderJson + "\"source\":{";
        // The pickup point comes from reused order fields: home_id from tariffId, country from
        // startStreet, region from startHouse, street from endHouse, porch from endExtra and
        // comment from startExtra. JSONObject.quote escapes quotes and backslashes inside the text
        // values.
        orderJson = orderJson + "\"home_id\":" + order.tariffId + ",";
        orderJson = orderJson + "\"country\":" + JSONObject.quote(order.startStreet) + ",";
        orderJson = orderJson + "\"region\":" + JSONObject.quote(order.startHouse) + ",";
        orderJson = orderJson + "\"street\":" + JSONObject.quote(order.endHouse) + ",";
        orderJson = orderJson + "\"home\":" + JSONObject.quote(order.endFloor) + ",";
        orderJson = orderJson + "\"porch\":" + JSONObject.quote(order.endExtra) + ",";
        orderJson = orderJson + "\"comment\":" + JSONObject.quote(order.startExtra) + ",";
        // Coordinates are floats written with Java's default number formatting, such as 55.75.
        orderJson = orderJson + "\"lat\":" + order.pickupLatitude + ",";
        orderJson = orderJson + "\"lon\":" + order.pickupLongitude;
        orderJson = orderJson + "},";
        orderJson = orderJson + "\"destination\":[";
        // One object per entry of order.stops; with no stops, destination is an empty array.
        for (int i = 0; i < order.stops.size(); i++) {
            if (i > 0) orderJson = orderJson + ",";
            orderJson = orderJson + "{";
            // Stops are numbered from 0 in list order. recalculateOrder and the create button both
            // return early while any stop has homeId 0.
            orderJson = orderJson + "\"num\":" + i + ",";
            orderJson = orderJson + "\"home_id\":" + order.stops.get(i).homeId + ",";
            orderJson = orderJson + "\"country\":" + JSONObject.quote(order.stops.get(i).countryName) + ",";
            orderJson = orderJson + "\"region\":" + JSONObject.quote(order.stops.get(i).adminRegion) + ",";
            orderJson = orderJson + "\"street\":" + JSONObject.quote(order.stops.get(i).thoroughfareName) + ",";
            orderJson = orderJson + "\"home\":" + JSONObject.quote(order.stops.get(i).premiseNumber) + ",";
            orderJson = orderJson + "\"porch\":" + JSONObject.quote(order.stops.get(i).porch) + ",";
            orderJson = orderJson + "\"comment\":" + JSONObject.quote(order.stops.get(i).comment) + ",";
            orderJson = orderJson + "\"lat\":" + order.stops.get(i).lat + ",";
            orderJson = orderJson + "\"lon\":" + order.stops.get(i).lon;
            orderJson = orderJson + "}";
        }
        orderJson = orderJson + "]";
        orderJson = orderJson + "}";
        // TaxiApiTask takes the action name and the body; its reply reaches messageHandler, whose
        // arg1 3 branch matches the ActionName.
        new TaxiApiTask(this, messageHandler).execute(new String[]{ActionName, orderJson});
    }

    /**
     * Does nothing while the GPS provider is on. Otherwise, from Android 6.0 it connects a
     * GoogleApiClient whose onConnected runs the Play services settings check, and on older
     * versions it shows gpsDialogId, whose button opens the system location settings.
     */
    private void checkLocationSettings() {
        LocationManager lManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Проверим настройки телефона
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A new client is built on each call and disconnected in onConnected's result
                // callback.
                apiClient = new GoogleApiClient.Builder(this).addApi(
                        LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                apiClient.connect();
            } else {
                this.showDialog(gpsDialogId);
            }
        }
    }

    /**
     * Hides the soft keyboard through the window's decor view token, whichever view holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    // Показать панель с учетом анимации
    private void showAddressPanel() {
        CardView mPanel = (CardView) findViewById(R.id.pannel_find_adr);
        // From API 12 the panel also slides back to translation 0 while it scales in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mPanel.animate().setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator)).setDuration(200)
                    .translationX(0).translationY(0);
        }
        // When both pivots are 0, as a view of zero size reports, the scale uses a centre pivot
        // relative to the view instead of pixel coordinates.
        float xPivot = 0 + mPanel.getPivotX();
        float yPivot = 0 + mPanel.getPivotY();
        Animation animation = null;
        if (xPivot != 0 && yPivot != 0) {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, xPivot, yPivot);
        } else {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        mPanel.startAnimation(animation);
        // Visibility is set right after the animation starts, so the view keeps its final state
        // once the animation ends.
        mPanel.setVisibility(View.VISIBLE);
        // The menu and share buttons shrink toward their pivots and end INVISIBLE while the panel
        // is shown.
        FloatingActionButton fab_menu = (FloatingActionButton) findViewById(R.id.button_menu);
        float fab_menu_xPivot = fab_menu.getPivotX() + fab_menu.getTranslationX();
        float fab_menu_yPivot = fab_menu.getPivotY() + fab_menu.getTranslationY();
        animation = new ScaleAnimation(1f, 0f, 1f, 0f, fab_menu_xPivot, fab_menu_yPivot);
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        fab_menu.startAnimation(animation);
        fab_menu.setVisibility(View.INVISIBLE);
        FloatingActionButton fab_send_app = (FloatingActionButton) findViewById(R.id.send_app);
        float fab_send_app_xPivot = fab_menu.getPivotX() + fab_send_app.getTranslationX();
        float fab_send_app_yPivot = fab_menu.getPivotY() + fab_send_app.getTranslationY();
        animation = new ScaleAnimation(1f, 0f, 1f, 0f, fab_send_app_xPivot, fab_send_app_yPivot);
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        fab_send_app.startAnimation(animation);
        fab_send_app.setVisibility(View.INVISIBLE);
    }

    // Скрыть панель с учетом анимации
    private void hideAddressPanel() {
        // Reverse of showAddressPanel: the panel shrinks and becomes INVISIBLE, then the menu and
        // share buttons slide back to translation 0 and grow into view.
        CardView mPanel = (CardView) findViewById(R.id.pannel_find_adr);
        Animation animation;
        // Translation is added to the pivot so the shrink centres on where the panel is drawn, not
        // where it was laid out.
        float xPivot = mPanel.getPivotX() + mPanel.getTranslationX();
        float yPivot = mPanel.getPivotY() + mPanel.getTranslationY();
        animation = new ScaleAnimation(1f, 0f, 1f, 0f, xPivot, yPivot);
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        mPanel.startAnimation(animation);
        mPanel.setVisibility(View.INVISIBLE);
        FloatingActionButton fab_menu = (FloatingActionButton) findViewById(R.id.button_menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            fab_menu.animate().setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator)).setDuration(200)
                    .translationX(0).translationY(0);
        }
        float xPivot1 = 0 + fab_menu.getPivotX();
        float yPivot1 = 0 + fab_menu.getPivotY();
        if (xPivot1 != 0 && yPivot1 != 0) {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, xPivot1, yPivot1);
        } else {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        fab_menu.startAnimation(animation);
        fab_menu.setVisibility(View.VISIBLE);
        FloatingActionButton fab_send_app = (FloatingActionButton) findViewById(R.id.send_app);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            fab_send_app.animate().setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator)).setDuration(200)
                    .translationX(0).translationY(0);
        }
        float fab_send_app_xPivot = 0 + fab_send_app.getPivotX();
        float fab_send_app_yPivot = 0 + fab_send_app.getPivotY();
        if (fab_send_app_xPivot != 0 && fab_send_app_yPivot != 0) {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, fab_send_app_xPivot, fab_send_app_yPivot);
        } else {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, R.interpolator.fab_interpolator));
        fab_send_app.startAnimation(animation);
        fab_send_app.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the text shown for the pickup time: the NearestTime string when sendNow is set,
     * "HH:mm" when pickupTime falls on today's weekday, and "dd HH:mm" otherwise. Example: 09:15
     * tomorrow, on the 17th of the month, shows "17 09:15".
     */
    private String formatPickupTime() {
        String pickupTimeStr = "";
        if (order.sendNow == true) {
            pickupTimeStr = getString(R.string.NearestTime);
        } else {
            String formatTmp = "HH:mm";
            if (order.pickupTime.getDay() != new java.util.Date().getDay()) {
                formatTmp = "dd HH:mm";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formatTmp);
            pickupTimeStr = sdf.format(order.pickupTime);
        }
        return pickupTimeStr;
    }

    /**
     * True only for ConnectionResult.SUCCESS. Any other result returns false, a result the user
     * cannot resolve is also logged, and no dialog is shown.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result)) {
                Log.d("iTaxi", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Runs when the client from checkLocationSettings connects. It asks Play services whether a
     * high-accuracy request with a 30 s interval and a 5 s fastest interval can be met under the
     * current settings, and offers the system dialog when they must change. setAlwaysShow requests
     * that dialog on every check.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L); // 30 секунд
        locationRequest.setFastestInterval(5000L); // 5 секунд

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // The check is asynchronous; onResult below runs later with its status.
        locationResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        locationResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult settingsResult) {
                final com.google.android.gms.common.api.Status status = settingsResult.getStatus();
                // SUCCESS means the settings already fit. RESOLUTION_REQUIRED shows the system
                // prompt with request code 199. Other codes are ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Просим пользователя включить геолокацию
                        try {
                            // The user's answer comes back to onActivityResult with requestCode
                            // 199.
                            status.startResolutionForResult(MainActivity.this, 199);
                        } catch (IntentSender.SendIntentException e) {
                            // Тут ничего не делаем...
                        }
                        break;
                }
                // The client was built for this one check; the next tap builds a new one.
                apiClient.disconnect();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onStatusChanged(int status) {
    }

    /**
     * Stores the map delivered by getMapAsync and passes it on to the StartFindStreetFragment
     * under tag "StartLocation" when one is attached; without one, only googleMap is set.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        try {
            // Передаем карту фрагменту поиска
            FragmentManager mng = getFragmentManager();
            Fragment startFragment = mng.findFragmentByTag("StartLocation");
            if (startFragment != null) {
                StartFindStreetFragment startFindStreetFragment = (StartFindStreetFragment) startFragment;
                startFindStreetFragment.onMapReady(googleMap);
            }
        } catch (Exception err) {
            Log.e("iTaxi", err.getMessage());
        }
    }

    /**
     * Receives TaxiApiTask replies, SMS text and recalculation requests, told apart by arg1: 3 for
     * a server reply, 4 for SMS text, 5 for a recalculation. For replies, arg2 10 marks a body in
     * MessageText to parse as JSON; in most branches the else shows MessageText directly in a
     * snackbar. Any exception escaping a branch ends in the Toast of the outer catch.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String result = "";
                String err_txt = "";
                String uuid_tmp = "";
                if (msg.arg1 == 3) {
                    Bundle responseMsg = msg.getData();
                    // A message without data ends handling. A bundle without ActionName makes
                    // equals throw, which the outer catch turns into a Toast.
                    if (responseMsg == null) return;
                    // Reply to createOrder: the progress bar and both create buttons are restored
                    // whatever the outcome, then the JSON result decides the next step.
                    if (responseMsg.getString("ActionName").equals("AddNewOrderN1")) {
                        // Скрываем прогресс
                        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBar_find_loc);
                        pBar.setVisibility(android.view.View.INVISIBLE);
                        Button btnMain = (Button) findViewById(R.id.create_order);
                        btnMain.setEnabled(true);
                        // So is the list form's create button (mode 1), which MainMenuFragment disables.
                        if (findViewById(R.id.CloseButton) != null) findViewById(R.id.CloseButton).setEnabled(true);
                        if (msg.arg2 == 10) {
                            // обрабатываем JSON и выводим ошибку на экран
                            JSONObject tmpJSONObj = null;
                            // Keys are read in the order result, err_txt, uuid, and a missing key
                            // stops the reads there. A reply without err_txt keeps its result but
                            // leaves err_txt empty and orderUuid unchanged.
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                result = (String) tmpJSONObj.get("result");
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                order.orderUuid = (String) tmpJSONObj.get("uuid");
                                Log.e("iTaxi", "UUID:" + order.orderUuid);
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // money_taxo and step_auction go into basePrice and auctionStep
                            // before the order is persisted. The trip screen then returns with
                            // request code 10. If either number is missing, getDouble throws
                            // before saveOrder, and the outer catch reports it.
                            if (result.equals("done") == true) { // Запускаем активити c поиском авто
                                OrderDatabase tmpSaveOrder = new OrderDatabase(MainActivity.this);
                                order.basePrice = tmpJSONObj.getDouble("money_taxo");
                                order.auctionStep = tmpJSONObj.getDouble("step_auction");
                                tmpSaveOrder.saveOrder(order);
                                tmpSaveOrder = null;
                                // Request code 10 makes onActivityResult reset the order and
                                // prices when the trip screen closes.
                                Intent intent = new Intent(MainActivity.this, CarGoesToPassenger.class);
                                startActivityForResult(intent, 10);
                            }
                            if (result.equals("err_client_not_find") == true) {
                                // On err_client_not_find the phone dialog opens to register the
                                // client; the ActivateClientPIN success branch later calls
                                // createOrder again.
                                showDialog(phoneDialogId);
                                showSnackbar(err_txt);
                            }
                            if (result.equals("err_param") == true) {
                                showSnackbar(err_txt);
                            }
                            // An empty Label gives the message dialog no title and err_txt as its
                            // text.
                            if (result.equals("show_msg_dialog") == true) {
                                Bundle dialogBundle = new Bundle();
                                dialogBundle.putString("Label", "");
                                dialogBundle.putString("Caption", err_txt);
                                showDialog(messageDialogId, dialogBundle);
                            }
                        } else {
                            showSnackbar(responseMsg.getString("MessageText"));
                        }
                    }
                    if (responseMsg.getString("ActionName").equals("CancelOrder")) {
                        // A successful CancelOrder reply discards the local order before the body
                        // is parsed; err_txt, or an empty string when it is missing, goes to the
                        // snackbar.
                        if (msg.arg2 == 10) {
                            // Удаляем заказ
                            order = new Order(MainActivity.this);
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                err_txt = (String) tmpJSONObj.get("err_txt");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            MainActivity.this.showSnackbar(err_txt);
                        }
                    }
                    // Reply to recalculateOrder: hides the progress bar and, on done, shows the
                    // time and distance estimate in the caption and stores each tariff's price.
                    if (responseMsg.getString("ActionName").equals("PreCalcOrderN1")) {
                        ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBar_find_loc);
                        pBar.setVisibility(android.view.View.INVISIBLE);
                        if (msg.arg2 == 10) {
                            // обрабатываем JSON и выводим в лог
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                result = (String) tmpJSONObj.get("result");
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                order.orderUuid = (String) tmpJSONObj.get("uuid");
                                Log.e("iTaxi", "UUID:" + order.orderUuid);
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // @time and @dist in the PreCalcOrderInfoN1 template are replaced with
                            // the server's strings. A missing key throws JSONException, which is
                            // logged below, and the rest of this block is skipped from that point.
                            if (result.equals("done") == true) { // Показываем предварительный расчет
                                String estimateText = getString(R.string.PreCalcOrderInfoN1);
                                try {
                                    estimateText = estimateText.replace("@time", (String) tmpJSONObj.get("time"));
                                    estimateText = estimateText.replace("@dist", (String) tmpJSONObj.get("dist"));
                                    setCaption(estimateText, false);
                                    JSONArray tmpJSONArray = new JSONArray(tmpJSONObj.getString("all_trf"));
                                    for (int i = 0; i < tmpJSONArray.length(); i++) {
                                        // Цена по каждому тарифу
                                        Tariff tmpTariff = ((TMainClassApp) MainActivity.this.getApplication()).findTariff(tmpJSONArray.getJSONObject(i).getString("uuid"));
                                        // isFixed with minPrice makes updateOrderViews show this
                                        // price on the create button. recalculateOrder cleared
                                        // isFixed before the request, so tariffs absent from
                                        // all_trf keep showing the per-km caption.
                                        tmpTariff.isFixed = true;
                                        tmpTariff.minPrice = tmpJSONArray.getJSONObject(i).getDouble("money_o");
                                    }
                                    // Обновляем авто
                                    updateOrderViews();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            if (result.equals("err_client_not_find") == true) {
                                showSnackbar(err_txt);
                            }
                            if (result.equals("err_param") == true) {
                                showSnackbar(err_txt);
                            }
                        } else {
                            showSnackbar(responseMsg.getString("MessageText"));
                        }
                    }
                    if (responseMsg.getString("ActionName").equals("GetMyInfoN2")) {
                        // The raw reply is stored as tariff_json before loadTariffs runs with the
                        // order's tariff name.
                        if (msg.arg2 == 10) {
                            // Сохранили в настройки
                            savePreference("tariff_json", responseMsg.getString("MessageText"));
                            // Загрузили в структуру
                            ((TMainClassApp) MainActivity.this.getApplication()).loadTariffs(MainActivity.this.order.tariffName);
                            MainActivity.this.order.applyDefaults();
                            // Если ни один тариф не выбран - выбираем первый
                            Boolean noTariffSelected = true;
                            for (int i = 0; i < ((TMainClassApp) MainActivity.this.getApplication()).tariffs.size(); i++) {
                                if (((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).selected == 1)
                                    noTariffSelected = false;
                            }
                            if (MainActivity.this.order.tariffName.equals("") || noTariffSelected) {
                                if (((TMainClassApp) MainActivity.this.getApplication()).tariffs.size() > 0) {
                                    ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(0).selected = 1;
                                    MainActivity.this.order.tariffName = ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(0).name;
                                }
                            }
                            // Анализируем присутствие заказа на сервере
                            try {
                                // A reply without order_uuid throws JSONException, which is
                                // logged, and the header, views and estimate below are still
                                // refreshed.
                                JSONObject tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                // A server-side order is fetched only when the local order has no
                                // server uuid yet (orderUuid empty) and the reply names an
                                // order_uuid. The GetOrderN1 branch then restores it.
                                if (order.orderUuid.equals("") && !tmpJSONObj.getString("order_uuid").equals(""))
                                {
                                    // Пробуем получить инфу по заказу
                                    Log.e("iTaxi", "ДЕАЛЕМ ЗАПРОС");
                                    // Asks for the server's order by its uuid with an empty
                                    // status; the reply goes to the GetOrderN1 branch.
                                    String JSONRequest = "";
                                    JSONRequest = JSONRequest + "{";
                                    JSONRequest = JSONRequest + "\"local_id\":\"" + tmpJSONObj.getString("order_uuid") + "\",";
                                    JSONRequest = JSONRequest + "\"order_status\":\"" + "" + "\"";
                                    JSONRequest = JSONRequest + "}";
                                    new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"GetOrderN1", JSONRequest});
                                }
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }

                            // Обновляем заголовок меню
                            try {
                                MainActivity.this.refreshHeader();
                            } catch (Exception err) {
                                Log.d("iTaxi", "JSON :" + err.getMessage());
                            }
                            try {
                                MainActivity.this.updateOrderViews();
                            } catch (Exception err) {
                                Log.d("iTaxi", "JSON :" + err.getMessage());
                            }
                            // Рассчитываем заказ
                            MainActivity.this.recalculateOrder();
                        } else {
                            showSnackbar(responseMsg.getString("MessageText"));
                        }
                    }
                    // Restores an order the server still holds. The stored order is deleted first;
                    // on done the reply's fields are written into the current order with the same
                    // field reuse as the source block of sendOrderRequest, then it is saved and
                    // the trip screen opens with request code 10. A reply other than done leaves
                    // the store empty.
                    if (responseMsg.getString("ActionName").equals("GetOrderN1")) {
                        if (msg.arg2 == 10 ) {
                            Log.e("iTaxi", "Получили инфу по заказу");
                            // Получили инфу по заказу. Значит надо сохранить его в базу
                            OrderDatabase tmpStore = new OrderDatabase(MainActivity.this);
                            tmpStore.deleteOrder("");
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));

                                // orderUuid doubles as localId, so later requests send the server
                                // uuid as local_id.
                                if (((String) tmpJSONObj.get("result")).equals("done")) {
                                    order.orderUuid = (String) tmpJSONObj.get("uuid");
                                    order.localId = order.orderUuid;
                                    order.startDistrict = (String) tmpJSONObj.get("Source_FullName");
                                    order.endHouse = (String) tmpJSONObj.get("Source_ThoroughfareName");
                                    order.endFloor = (String) tmpJSONObj.get("Source_PremiseNumber");
                                    order.endExtra = (String) tmpJSONObj.get("Source_PorchNumber");
                                    order.startExtra = (String) tmpJSONObj.get("Source_Comment");
                                    order.pickupLongitude = Float.parseFloat((String) tmpJSONObj.get("lon_start"));
                                    order.pickupLatitude = Float.parseFloat((String) tmpJSONObj.get("lat_start"));
                                    order.tariffId = tmpJSONObj.getInt("home_id");
                                    // Тариф
                                    order.tariffName = (String) tmpJSONObj.get("tariff");
                                    order.paymentType = (String) tmpJSONObj.get("type_pay");
                                    order.driverPhone = (String) tmpJSONObj.get("phone_dial");
                                    tmpStore.saveOrder(order);
                                    tmpStore = null;
                                    Intent intent = new Intent(MainActivity.this, CarGoesToPassenger.class);
                                    startActivityForResult(intent, 10);

                                }
                            } catch (JSONException e) {
                                Log.e("iTaxi", "JSON :" + e.getMessage());
                            }
                        }
                    }
                    // Same as the GetOrderN1 branch except that home_id is not read, so tariffId
                    // keeps its previous value.
                    if (responseMsg.getString("ActionName").equals("GetOrder")) {
                        if (msg.arg2 == 10 ) {
                            Log.e("iTaxi", "Получили инфу по заказу");
                            // Получили инфу по заказу. Значит надо сохранить его в базу
                            OrderDatabase tmpStore = new OrderDatabase(MainActivity.this);
                            tmpStore.deleteOrder("");
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));

                                if (((String) tmpJSONObj.get("result")).equals("done")) {
                                    order.orderUuid = (String) tmpJSONObj.get("uuid");
                                    order.localId = order.orderUuid;
                                    order.startDistrict = (String) tmpJSONObj.get("Source_FullName");
                                    order.endHouse = (String) tmpJSONObj.get("Source_ThoroughfareName");
                                    order.endFloor = (String) tmpJSONObj.get("Source_PremiseNumber");
                                    order.endExtra = (String) tmpJSONObj.get("Source_PorchNumber");
                                    order.startExtra = (String) tmpJSONObj.get("Source_Comment");
                                    order.pickupLongitude = Float.parseFloat((String) tmpJSONObj.get("lon_start"));
                                    order.pickupLatitude = Float.parseFloat((String) tmpJSONObj.get("lat_start"));
                                    // Тариф
                                    order.tariffName = (String) tmpJSONObj.get("tariff");
                                    order.paymentType = (String) tmpJSONObj.get("type_pay");
                                    order.driverPhone = (String) tmpJSONObj.get("phone_dial");
                                    tmpStore.saveOrder(order);
                                    tmpStore = null;
                                    Intent intent = new Intent(MainActivity.this, CarGoesToPassenger.class);
                                    startActivityForResult(intent, 10);
                                }
                            } catch (JSONException e) {
                                Log.e("iTaxi", "JSON :" + e.getMessage());
                            }
                        }
                    }
                    // Reply to the phone sent from phoneListener. On done the temporary id is
                    // saved for the PIN step, an SMS receiver is registered to fill the PIN field,
                    // and the PIN dialog opens; otherwise the phone dialog opens again. err_txt is
                    // shown in both cases.
                    if (responseMsg.getString("ActionName").equals("ActivateClientPhone")) {
                        if (msg.arg2 == 10) { // обрабатываем JSON и выводим в лог
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                result = (String) tmpJSONObj.get("result");
                                uuid_tmp = (String) tmpJSONObj.get("UUID_Tmp");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (result.equals("done") == true) {
                                // Запоминаем ИД временной копии. Потом используем его
                                savePreference("UUID_Tmp", uuid_tmp);
                                // Далее запрашиваем пин код
                                registerSmsReceiver();
                                showDialog(pinDialogId);
                            } else {
                                showDialog(phoneDialogId);
                            }

                            showSnackbar(err_txt);
                        }
                    }
                    // Reply to exitListener: the progress dialog is removed first. On done, fio,
                    // org_name and uuid_org from the reply are saved and client info is fetched
                    // again, whose reply refreshes the header and drawer.
                    if (responseMsg.getString("ActionName").equals("ExitAuth")) {
                        removeDialog(exitProgressDialogId);
                        if (msg.arg2 == 10) { // обрабатываем JSON и выводим ошибку на экран
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                result = (String) tmpJSONObj.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (result.equals("done") == true) {
                                // These defaults stay when the reply lacks a key: a reply without
                                // org_name saves fio but writes "" for org_name and uuid_org.
                                String tmpFIO = "";
                                String tmpOrgName = "";
                                String tmpOrgUUID = "";
                                try {
                                    tmpFIO = (String) tmpJSONObj.get("fio");
                                    tmpOrgName = (String) tmpJSONObj.get("org_name");
                                    tmpOrgUUID = (String) tmpJSONObj.get("uuid_org");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                savePreference("fio", tmpFIO);
                                savePreference("org_name", tmpOrgName);
                                savePreference("uuid_org", tmpOrgUUID);
                                showSnackbar(err_txt);
                                // Запрашиваем информацию о клиенте заново
                                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"GetMyInfoN2", order.orderUuid, order.status});
                                return;
                            }
                            if (result.equals("err") == true) {
                                showSnackbar(err_txt);
                                return;
                            }
                            showSnackbar(err_txt);
                        } else {
                            showSnackbar(responseMsg.getString("MessageText"));
                        }
                    }
                    // Reply to authOrgListener. On done the organization fields and UUID_Client
                    // are saved, client info is fetched again, and RegistrationIntentService
                    // starts when Play services are available; on err the login dialog opens
                    // again.
                    if (responseMsg.getString("ActionName").equals("AuthOrgClient")) {
                        removeDialog(authProgressDialogId);
                        if (msg.arg2 == 10) { // обрабатываем JSON и выводим в лог
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                result = (String) tmpJSONObj.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (result.equals("done") == true) {
                                String tmpFIO = "";
                                String tmpOrgName = "";
                                String tmpOrgUUID = "";
                                String tmpUUIDClient = "";

                                try {
                                    tmpFIO = (String) tmpJSONObj.get("fio");
                                    tmpOrgName = (String) tmpJSONObj.get("org_name");
                                    tmpOrgUUID = (String) tmpJSONObj.get("uuid_org");
                                    tmpUUIDClient = (String) tmpJSONObj.get("uuid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Сохраняем данные в настройки
                                savePreference("fio", tmpFIO);
                                savePreference("org_name", tmpOrgName);
                                savePreference("uuid_org", tmpOrgUUID);
                                savePreference("UUID_Client", tmpUUIDClient);
                                showSnackbar(err_txt);
                                // Запрашиваем информацию о клиенте заново
                                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"GetMyInfoN2", order.orderUuid, order.status});
                                if (MainActivity.this.isPlayServicesAvailable() == true) {
                                        Log.d("iTaxi", "Start IntentService to register this application with GCM.");

                                        // Start IntentService to register this application with GCM.
                                        Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                                        MainActivity.this.startService(intent);
                                }
                                return;
                            }
                            if (result.equals("err") == true) {
                                showDialog(authDialogId);
                                showSnackbar(err_txt);
                                return;
                            }
                            showSnackbar(err_txt);
                        } else {
                            showSnackbar(responseMsg.getString("MessageText"));
                        }
                    }
                    // Stores the raw reply under TarrifInfo; nothing else is done with it here.
                    if (responseMsg.getString("ActionName").equals("GetTarrifsInfo")) {
                        if (msg.arg2 == 10) {
                            savePreference("TarrifInfo", responseMsg.getString("MessageText"));
                        }
                    }
                    // Reply to the PIN from pinListener. On done the client id is saved, the order
                    // is sent with createOrder and stored locally, and RegistrationIntentService
                    // starts when Play services are available; on err_pin the PIN dialog reopens.
                    if (responseMsg.getString("ActionName").equals("ActivateClientPIN")) {
                        if (msg.arg2 == 10) { // обрабатываем JSON и выводим в лог
                            JSONObject tmpJSONObj = null;
                            try {
                                tmpJSONObj = new JSONObject(responseMsg.getString("MessageText"));
                                err_txt = (String) tmpJSONObj.get("err_txt");
                                result = (String) tmpJSONObj.get("result");
                                uuid_tmp = (String) tmpJSONObj.get("uuid");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (result.equals("done") == true) {
                                // Сохраняем идентификатор клиента
                                savePreference("UUID_Client", uuid_tmp);
                                // Отправляем заказ
                                MainActivity.this.createOrder();
                                // Сохраняем инфу по заказу
                                OrderDatabase tmpSaveOrder = new OrderDatabase(MainActivity.this);
                                // The order is saved before the server answers the creation
                                // request, so the next onResume finds it and opens the trip
                                // screen.
                                tmpSaveOrder.saveOrder(MainActivity.this.order);
                                tmpSaveOrder = null;
                                if (MainActivity.this.isPlayServicesAvailable() == true) {
                                        Log.d("iTaxi", "Start IntentService to register this application with GCM.");

                                        // Start IntentService to register this application with GCM.
                                        Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                                        MainActivity.this.startService(intent);
                                }
                            }
                            if (result.equals("err_pin") == true) {
                                showDialog(pinDialogId);
                            }
                            showSnackbar(err_txt);
                        } else {
                            showSnackbar(err_txt);
                        }
                    }
                }
                // The whole SMS text goes into the PIN field once the PIN dialog exists; any
                // failure is ignored.
                if (msg.arg1 == 4) {
                    // Пин из СМС выводим в поле ввода
                    try {
                        String smsText = msg.getData().getString("MessageText");
                        if (pinEditText != null) {
                            pinEditText.setText(smsText);
                        }
                    } catch (Exception err) {
                    }
                }
                // Any sender can ask for a fresh estimate this way; recalculateOrder applies its
                // own preconditions.
                if (msg.arg1 == 5) {
                    // Еще раз рассчитываем заказ
                    MainActivity.this.recalculateOrder();
                }
            } catch (Exception err) {
                // Reports a failure in any branch above as a long Toast with the exception
                // message.
                Toast.makeText(MainActivity.this,"Ошибка " + err.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows Message at the bottom of the content view in yellow 12 sp text on dark gray;
     * setDuration(4000) replaces LENGTH_LONG with four seconds.
     */
    public void showSnackbar(String Message) {
        Snackbar snack = Snackbar.make(findViewById(android.R.id.content), Message, Snackbar.LENGTH_LONG);
        snack.setActionTextColor(Color.RED);
        snack.setDuration(4000);
        View snackbarView = snack.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.YELLOW);
        tv.setTextSize(12);
        snack.show();
    }

    /**
     * Writes Message into caption_text_view; sendOrderRequest passes "" to clear the previous
     * estimate.
     */
    public void setCaption(String Message, Boolean replace) {
        TextView txtInfo = (TextView) findViewById(R.id.caption_text_view);
        txtInfo.setText(Message);
    }

    /**
     * Offers a looked-up address as the pickup point through a 10-second snackbar whose action is
     * addressSnackbarAction. Addresses without a house id, the house already in the order and the
     * house offered last are skipped; a house counts as the same when homeId, street and premise
     * number all match. Example: offering house A twice shows one snackbar, while A, then B, then
     * A again shows three.
     */
    public void onAddressSuggested(Address address) {
        if (address.homeId == 0) {
            return;
        }
        // Тот же адрес, что уже в заказе
        if (address.homeId == order.tariffId && address.thoroughfareName.equals(order.endHouse)
                && address.premiseNumber.equals(order.endFloor)) {
            return;
        }
        // Тот же адрес уже предлагали
        if (pendingAddress != null) {
            if (address.homeId == pendingAddress.homeId && address.thoroughfareName.equals(pendingAddress.thoroughfareName)
                    && address.premiseNumber.equals(pendingAddress.premiseNumber)) {
                return;
            }
        }
        pendingAddress = address;
        String infoMsg = getString(R.string.InfoMessage83);
        // @P1 in the InfoMessage83 template becomes the street and house number joined by a space.
        infoMsg = infoMsg.replace("@P1", address.thoroughfareName + " " + address.premiseNumber);
        // Anchored to snackbarPosition rather than the content view used by showSnackbar.
        Snackbar snack = Snackbar.make(findViewById(R.id.snackbarPosition), infoMsg, Snackbar.LENGTH_LONG).setAction(R.string.LabelButton6, addressSnackbarAction);

        snack.setActionTextColor(ContextCompat.getColor(this, R.color.snak_action_color));
        snack.setDuration(10000);
        View snackbarView = snack.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snak_bkg_color));
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(this, R.color.snak_street_color));
        tv.setTextSize(12);
        snack.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity are read through the context returned by
        // LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Opens the screen for a drawer row. With the header in place, list positions run one higher
     * than drawerItems indices, so the first menu item arrives as position 1 and maps to index 0.
     * Dispatch goes by the key in DrawerItem.second, so buildDrawerMenu can reorder items without
     * changing this method.
     */
    public void onDrawerItemSelected(int position) {
        if (headerMissing == false) {
            position = position - 1;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        DrawerItem Item = drawerItems.get(position);

        // В зависимости от выбора переключаю окна
        if (Item.second.equals("config_pay")) {
            Intent intent = new Intent(this, FormListCreditCard.class);
            startActivity(intent);
            return;
        }
        // Request code 5 makes onActivityResult refresh the header when the profile screen closes.
        if (Item.second.equals("profile")) {
            Intent intent = new Intent(this, FormMyProfile.class);
            startActivityForResult(intent, 5);
            return;
        }
        if (Item.second.equals("history")) {
            Intent intent = new Intent(this, FormHistoryOrders.class);
            startActivity(intent);
            return;
        }
        // With no uuid_org stored, "authorize" opens the organization login dialog; otherwise it
        // opens the exit confirmation.
        if (Item.second.equals("authorize")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            int showDialogID = authDialogId;
            if (prefs.getString("uuid_org", "").equals("") == false) {
                showDialogID = exitConfirmDialogId;
            }
            showDialog(showDialogID);
            return;
        }
        if (Item.second.equals("config")) {
            Intent intent = new Intent(this, ConfigForm.class);
            // Request 1000 lets onActivityResult recreate the activity if the language changed
            // meanwhile.
            startActivityForResult(intent, 1000);
            return;
        }
        if (Item.second.equals("feedbackclient")) {
            Intent intent = new Intent(this, FormFeedBackClient.class);
            startActivityForResult(intent, 1001);
            return;
        }
        if (Item.second.equals("help")) {
            Intent intent = new Intent(this, FormHelp.class);
            startActivityForResult(intent,1002);
            return;
        }
        if (Item.second.equals("about")) {
            Intent intent = new Intent(this, AboutProgram.class);
            startActivity(intent);
            return;
        }

    }

    /**
     * Rebuilds drawerItems in display order: payment methods (only when hasCardPayment returns
     * true), profile, history, the authorize entry, settings, feedback, help and about. Each entry
     * pairs a label with the key onDrawerItemSelected dispatches on.
     */
    public void buildDrawerMenu() {
        // Заполняем пункты меню
        drawerItems.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Платежные средства - только если есть оплата картой
        if (((TMainClassApp) getApplication()).hasCardPayment()) {
            drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu1), "config_pay"));
        }
        drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu2), "profile"));

        drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu3), "history"));
        // MainMenu4 is the label while uuid_org is empty and MainMenu7 otherwise; both use the key
        // "authorize", and onDrawerItemSelected picks the dialog from uuid_org.
        if (prefs.getString("uuid_org", "").equals("")) {
            Integer.parseInt(Build.VERSION.SDK);
            drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu4), "authorize"));
        } else {
            Integer.parseInt(Build.VERSION.SDK);
            drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu7), "authorize"));
        }

        drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu5), "config"));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenuFeedBack), "feedbackclient"));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.MainMenu6), "help"));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.Help), "about"));

    }

    public void requestLocationPermissions() {
        // Requests fine location with code 1 at once, and again if it is still not granted and no
        // rationale should be shown; onRequestPermissionsResult turns on the map's location layer
        // after a grant.
        requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 1);
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 1);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Refreshes the drawer header from preferences: organization name, main_menu_fio,
     * main_menu_bonus and, when url_client is set, a photo loaded in the background by
     * BitmapLoadTask. It then rebuilds the menu items so the card and authorize rows match the
     * stored state. It does nothing before onCreate inflates headerView, and any error is logged.
     */
    public void refreshHeader() {
        if (headerView != null) {
            // Обновим заголовок
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            try{
                TextView org_name = (TextView) headerView.findViewById(R.id.org_name);
                TextView fio = (TextView) headerView.findViewById(R.id.fio);
                TextView bonus = (TextView) headerView.findViewById(R.id.bonus);
                RoundedImageView client_photo = (RoundedImageView) headerView.findViewById(R.id.client_photo);
                org_name.setText(settings.getString("org_name", ""));
                fio.setText(settings.getString("main_menu_fio", ""));
                bonus.setText(settings.getString("main_menu_bonus", ""));
                // Запустим загрузку фотки клиента
                if (settings.getString("url_client", "").equals("") == false) {
                    BitmapLoadTask task = new BitmapLoadTask(client_photo, this);
                    task.execute(new String[]{settings.getString("url_client", "")});
                }
                Log.d("iTaxi", "Start3 uuid:" + settings.getString("uuid_org", ""));
                // и переинициализируем меню
                buildDrawerMenu();
                // Setting the adapter again makes the list read drawerItems anew after the
                // rebuild.
                ListView mainmenuList = (ListView) findViewById(R.id.main_menu_list_view);
                mainmenuList.setAdapter(menuAdapter);
            } catch (Exception err) {
                Log.e("iTaxi", "Ошибка !!!:" + err.getMessage());
            }

        }
    }

    SmsReceiver satelliteSMSReceiver = null;

    /** Replaces the receiver of an earlier activation, so only one waits for the PIN's SMS. */
    public void registerSmsReceiver() {
        if (satelliteSMSReceiver != null) unregisterReceiver(satelliteSMSReceiver);
        satelliteSMSReceiver = new SmsReceiver(messageHandler);
        IntentFilter intentFilter = new IntentFilter();
        // SMS_RECEIVED is an ordered broadcast, so this priority places the receiver ahead of
        // lower-priority ones.
        intentFilter.setPriority(999);
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(satelliteSMSReceiver, intentFilter);
    }

    /**
     * Sends the order for creation. The create button stays disabled until the AddNewOrderN1 reply
     * enables it again, which blocks repeated taps while the request is in flight.
     */
    public void createOrder() {
        Button btnMain = (Button) findViewById(R.id.create_order);
        btnMain.setEnabled(false);
        sendOrderRequest("AddNewOrderN1");
    }

    /**
     * Applies the result of screens started from here: 5 profile, 10 trip screen, 1000 settings, 2
     * pickup search, 3 stop search, 4 options. Each handled branch returns after its update.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d("iTaxi", "ActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " RestartApp:" + restartRequested.toString());
        if (requestCode == 5 ){ // Профайл пользователя изменился
            refreshHeader();
            return;
        }
        // The trip screen has closed: every tariff drops the price from the last estimate, so the
        // create button falls back to the per-km caption, and a blank order replaces the finished
        // one.
        if (requestCode == 10) {
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {
                Tariff tmpTariff = ((TMainClassApp) getApplication()).tariffs.get(i);
                tmpTariff.isFixed = false;
                tmpTariff.minPrice = 0;
            }
            order = new Order(this);
            // AddressListAdapter received the previous Order in its constructor, so a new adapter
            // is set for the new order and the list is resized.
            ListView addrList = (ListView) findViewById(R.id.addr_order);
            addrList.setAdapter(new AddressListAdapter(this, order));
            fitListViewHeight(addrList);
            updateOrderViews();
            return;
        }
        // Without a pending language change, the settings result passes the remaining checks and
        // changes nothing.
        if (requestCode == 1000 && restartRequested) {
            restartRequested = false;
            Log.d("iTaxi", "Restart");
            finish();
            // The new instance picks up the new default locale through attachBaseContext.
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        if (requestCode == 2 && data != null) {
            try {
                // Extras fill the same reused pickup fields that sendOrderRequest reads for
                // source. A missing Lat or Lon makes parseFloat throw; the catch logs it, fields
                // set before it keep their new values, and the views are refreshed regardless.
                order.startStreet = data.getExtras().getString("CountryName");
                order.endDistrict = data.getExtras().getString("LocalityName");
                order.endHouse = data.getExtras().getString("ThoroughfareName");
                order.endFloor = data.getExtras().getString("PremiseNumber");
                order.endExtra = data.getExtras().getString("Porch");
                order.startHouse = data.getExtras().getString("AdminRegion");
                order.startExtra = data.getExtras().getString("Comment");
                order.pickupLatitude = Float.parseFloat(data.getExtras().getString("Lat"));
                order.pickupLongitude = Float.parseFloat(data.getExtras().getString("Lon"));
                // getInt gives 0 for a missing Home_ID, which leaves the camera where it is and
                // keeps recalculateOrder from sending.
                order.tariffId = data.getExtras().getInt("Home_ID");
                // Если адрес найден - позиционируем карту на точку
                if (order.tariffId != 0) {
                    moveCamera(order.pickupLatitude, order.pickupLongitude);
                }
            } catch (Exception err) {
                Log.e("iTaxi", "Ошибка " + err.getMessage());
            }
            updateOrderViews();
            recalculateOrder();
            return;
        }
        // Выбор промежуточного адреса
        if (requestCode == 3 && data != null) {
            // A position of 0, or one past the stop list, throws in get, which the catch logs, so
            // the stops stay unchanged.
            try {
                // "position" is the address list row, and row 0 is the pickup address, so the stop
                // is at position - 1. Home_ID fills homeId, which validation and
                // sendOrderRequest read.
                order.stops.get(data.getExtras().getInt("position") - 1).countryName = data.getExtras().getString("CountryName");
                order.stops.get(data.getExtras().getInt("position") - 1).localityName = data.getExtras().getString("LocalityName");
                order.stops.get(data.getExtras().getInt("position") - 1).thoroughfareName = data.getExtras().getString("ThoroughfareName");
                order.stops.get(data.getExtras().getInt("position") - 1).premiseNumber = data.getExtras().getString("PremiseNumber");
                order.stops.get(data.getExtras().getInt("position") - 1).adminRegion = data.getExtras().getString("AdminRegion");
                order.stops.get(data.getExtras().getInt("position") - 1).porch = data.getExtras().getString("Porch");
                order.stops.get(data.getExtras().getInt("position") - 1).comment = data.getExtras().getString("Comment");
                order.stops.get(data.getExtras().getInt("position") - 1).lat = Float.parseFloat(data.getExtras().getString("Lat"));
                order.stops.get(data.getExtras().getInt("position") - 1).lon = Float.parseFloat(data.getExtras().getString("Lon"));
                order.stops.get(data.getExtras().getInt("position") - 1).streetId = data.getExtras().getInt("Street_ID");
                order.stops.get(data.getExtras().getInt("position") - 1).homeId = data.getExtras().getInt("Home_ID");
            } catch (Exception err) {
                Log.e("iTaxi", "Ошибка " + err.getMessage());
            }
            updateOrderViews();
            recalculateOrder();
            return;
        }
        // Выбираем доп опции
        if (requestCode == 4 && data != null) {
            // The options screen returns the chosen requirement ids and a tariff uuid, which
            // replaces the order's tariff name.
            order.history = data.getExtras().getStringArrayList("Requirements");
            order.tariffName = data.getExtras().getString("uuid_tarif");
            updateOrderViews();
            recalculateOrder();
            return;
        }
        if (resultCode == RESULT_CANCELED && requestCode == 5) {
            try {
                onBackPressed();
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }
    }

    /** The map screen's sheet and buttons, which would cover mode 1's list form, step aside while it is shown. */
    private void setMapControlsVisibility(int visibility) {
        for (int id : new int[]{R.id.bottom_sheet, R.id.button_menu, R.id.send_app, R.id.find_location})
            findViewById(id).setVisibility(visibility);
    }

    /**
     * Back handling, in order: close an open drawer; in mode 1, swap the list form for the map;
     * otherwise require a second press within 2000 ms to leave. Example: a press at 0 ms shows
     * InfoMessage1, a press at 1500 ms leaves, and a press at 2500 ms would only show the message
     * again.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // Skipped for 400 ms after the last swap; during that time a press goes straight to
            // the exit check.
            if (lastFragmentBackTime + 400 < System.currentTimeMillis())
            {
                try {
                    // Only the mode 1 list form, found by tag "AddNewOrder", is swapped; the map
                    // fragment replaces it and the map controls become visible again.
                    if (AppConfig.appMode == 1 && getFragmentManager().findFragmentByTag("AddNewOrder") != null) {
                        // Возвращаемся к фрагменту выбора места
                        FragmentManager mng = getFragmentManager();
                        locationFragment = new StartFindStreetFragment();
                        mng.beginTransaction().replace(R.id.container, locationFragment, "StartLocation").commit();
                        setMapControlsVisibility(View.VISIBLE);
                        // This path returns before lastBackPressTime is updated, so the swap press
                        // does not count toward leaving.
                        lastFragmentBackTime=System.currentTimeMillis();
                        return;
                    }
                } catch (Exception er) {
                    Log.d("iTaxi", "FName Ошибка " + er.getMessage());
                }
            }
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                // The activity finishes first. The process is killed, after ScanTaxiService is
                // stopped, only when no order is stored; with a stored order the service keeps
                // running.
                super.onBackPressed();
                OrderDatabase tmpStore = new OrderDatabase(this);
                order = tmpStore.loadOrder();
                tmpStore = null;
                if (order == null) {
                    try {
                        Intent stopIntent = new Intent(this, ScanTaxiService.class);
                        this.stopService(stopIntent);
                    } catch (Exception err) {
                        Log.d("iTaxi", "JSON :" + err.getMessage());
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                showSnackbar(getString(R.string.InfoMessage1));
            }
        }
        // Updated by every press the swap does not consume, including one that only closes the
        // drawer.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Chooses between three screens: FormSplashScreen while the application is not ready, the
     * phone and PIN screen (request code 11) when no UUID_Client is stored, and otherwise the full
     * main screen. In the first two cases this activity starts the other screen and finishes
     * without setting a layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Надо проверить есть пользователь или нет
        Intent tmpIntent;
        int requestCode = 1;
        if (((TMainClassApp) this.getApplication()).ready == false) {
            tmpIntent = new Intent(MainActivity.this, FormSplashScreen.class);
            tmpIntent.putExtra("TypeGetPhone", "restore");
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getString("UUID_Client", "").equals("") == false) {
                // ShowFirstHelp is set to YES before the help screen opens, so the help appears
                // only on the first full start.
                if (settings.getString("ShowFirstHelp", "NO").equals("NO")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ShowFirstHelp", "YES");
                    editor.apply();
                    editor.commit();
                    // startActivityForResult does not block; the setup below continues and the
                    // help screen appears over it.
                    startActivityForResult(new Intent(this, FormHelp.class),1002);
                }
                setContentView(R.layout.activity_main);
                try {

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    // No toolbar is passed; the drawer opens from the menu button's listener set
                    // below.
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.setDrawerListener(toggle);
                    toggle.syncState();
                } catch (Exception err) {
                    Toast.makeText(this, "Err1: " + err.getMessage(), 10000).show();
                    Log.e("iTaxi", "Ошибка !!!:" + err.getMessage());
                }
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                ListView mainmenuList = (ListView) findViewById(R.id.main_menu_list_view);
                // Строим боковое меню; при выборе пункта открывается нужное окно
                try {
                    // Items are built and the adapter created before the header is inflated and
                    // filled by refreshHeader.
                    buildDrawerMenu();
                    menuAdapter = new DrawerMenuAdapter(this, drawerItems);
                    LayoutInflater inflater = getLayoutInflater();
                    headerView = inflater.inflate(R.layout.left_menu_header, null);
                    refreshHeader();
                } catch (Exception err) {
                    Toast.makeText(this, "Err2: " + err.getMessage(), 10000).show();
                    Log.e("iTaxi", "Ошибка !!!:" + err.getMessage());
                }
                // Пробуем добавить заголовок меню
                try {
                    // Header and footer are added as non-selectable rows; if adding the header
                    // throws, headerMissing stops drawer positions from being shifted.
                    mainmenuList.addHeaderView(headerView, null, false);
                } catch (Exception err) {
                    Log.e("iTaxi", "Ошибка !!!:" + err.getMessage());
                    headerMissing = true;
                }
                View footer = getLayoutInflater().inflate(R.layout.item_footer, null);
                // Пробуем добавить подвал меню
                try {
                    mainmenuList.addFooterView(footer, null, false);
                } catch (Exception err) {
                    Log.e("iTaxi", "addFooterView :" + err.getMessage());
                }
                // The footer shows the AboutTop text with the app's versionName in brackets;
                // Version stays empty if the package lookup fails.
                TextView aboutText = (TextView) footer.findViewById(R.id.AboutTop);
                String Version = "";
                try {
                    settings.registerOnSharedPreferenceChangeListener(languageListener);
                    Version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                }

                if (aboutText != null) {
                    String aboutCaption = getString(R.string.AboutTop) + " [" + Version;
                    aboutCaption = aboutCaption + "]";
                    aboutText.setText(aboutCaption);
                }

                mainmenuList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        onDrawerItemSelected(position);
                    }
                });
                mainmenuList.setAdapter(menuAdapter);

                if (savedInstanceState != null) {
                    Log.e("iTaxi", "savedInstanceState !!!");
                }

                // Загружаем заказ
                OrderDatabase tmpStore = new OrderDatabase(this);
                // An order left in OrderDatabase by an earlier run becomes the current one;
                // otherwise a blank order is used.
                order = tmpStore.loadOrder();
                tmpStore = null;
                if (order == null) {
                    order = new Order(this);
                }
                // When tariffs are already loaded, the first becomes selected and its name
                // replaces the order's tariff, including for an order restored above; the
                // GetMyInfoN2 reply later reloads the tariffs.
                if (((TMainClassApp) this.getApplication()).tariffs.size() > 0) {
                    ((TMainClassApp) this.getApplication()).tariffs.get(0).selected = 1;
                    order.tariffName = ((TMainClassApp) this.getApplication()).tariffs.get(0).name;
                }


                // Показываем фрагмент выбора места
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // When the stored VerProg differs from the current versionName, the database file
                // and cache directories are deleted and VerProg is updated, so this runs once per
                // version change.
                try {
                    // Если версия программы сменилась - чистим кэш и базу
                    if (prefs.getString("VerProg", "").equals(Version) == false) {
                        try {
                            getDatabasePath(getPackageName()).delete();
                            getCacheDir().delete();
                            getExternalCacheDir().delete();
                        } catch (Exception er) {
                            Log.d("iTaxi", er.getMessage());
                        }
                        prefs.edit().putString("VerProg", Version).commit();
                    }
                    FragmentManager mng = getFragmentManager();
                    // Mode 1 shows the list-style order form here instead; Back turns it into the map.
                    if (AppConfig.appMode == 1) {
                        // The assignment inside replace keeps addOrderFragment for the passenger
                        // dialog, which casts it to MainMenuFragment.
                        mng.beginTransaction().replace(R.id.container, addOrderFragment = new MainMenuFragment(), "AddNewOrder").commit();
                        setMapControlsVisibility(View.INVISIBLE);
                    } else {
                    locationFragment = new StartFindStreetFragment();
                    mng.beginTransaction().replace(R.id.container, locationFragment, "StartLocation").commit();
                    }
                    // The GPS check runs on its own only on the first start; after that the
                    // location button runs it.
                    if (prefs.getString("FirstRunGPS", "YES").equals("YES")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("FirstRunGPS", "NO");
                        editor.apply();
                        editor.commit();
                        // Проверим статус GPS
                        checkLocationSettings();
                    }
                    // Следим за сменой языка, чтобы перезапустить приложение
                    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(languageListener);
                    // Получаем информацию о клиенте
                    new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"GetMyInfoN2", order.orderUuid, order.status});
                    // Extras from a notification that opened this screen. When it carries an id,
                    // the server is told the message was read, with no handler for the reply.
                    Intent intent = getIntent();
                    String OneSignalMessage = intent.getStringExtra("message");
                    String OneSignalTitle = intent.getStringExtra("title");
                    String OneSignalID = intent.getStringExtra("id");
                    if (OneSignalID != null) {
                        // Оповестим сервер что мы получили сообщение
                        new TaxiApiTask(MainActivity.this, null).execute(new String[]{"DelivMsg", OneSignalID, "read"});
                    }
                    Log.e("iTaxi", "=>" + OneSignalMessage);
                    // Share button: the chooser gets the subject and text stored as share_sub and
                    // share_body, with built-in defaults.
                    FloatingActionButton fab_send_app = (FloatingActionButton) this.findViewById(R.id.send_app);
                    fab_send_app.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Поделиться приложением
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String Message_Body = prefs.getString("share_body", "Смотри какое классное приложение сделали ребята из компании Образец http://app-maker.example");
                            String Message_Subj = prefs.getString("share_sub", "Классное приложение!");
                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Message_Subj);
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Message_Body);
                            startActivity(Intent.createChooser(sendIntent, "Share via"));
                        }
                    });

                    FloatingActionButton buttonMenu = (FloatingActionButton) findViewById(R.id.button_menu);
                    buttonMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /* Открытие бокового меню */
                            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    });
                    // Location button: runs the GPS check again and centres the map on the map's
                    // own location; a missing map or fix is ignored.
                    FloatingActionButton fab_location = (FloatingActionButton) findViewById(R.id.find_location);
                    fab_location.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkLocationSettings();
                            try {
                                moveCamera((float) googleMap.getMyLocation().getLatitude(), (float) googleMap.getMyLocation().getLongitude());
                            } catch (Exception err) {
                            }
                        }
                    });
                    // Список адресов заказа
                    ListView addrList = (ListView) findViewById(R.id.addr_order);
                    addrList.setAdapter(new AddressListAdapter(this, order));

                    // Opens the address search for the tapped row: row 0 edits the pickup with
                    // request code 2, and any other row edits stop position - 1 with request code
                    // 3. When available, the map's current location is first saved as last_lat and
                    // last_lon.
                    addrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                if (googleMap != null) {
                                    // Stored as float text, such as "55.75".
                                    savePreference("last_lat", "" + (float) googleMap.getMyLocation().getLatitude());
                                    savePreference("last_lon", "" + (float) googleMap.getMyLocation().getLongitude());
                                }
                            } catch (Exception err) {
                                Log.e("iTaxi", err.getMessage());
                            }
                            try {
                                if (position == 0) {
                                    // Адрес подачи
                                    Intent intent = new Intent(MainActivity.this, mFindAddr.class);
                                    intent.putExtra("AdminRegion", order.startHouse);
                                    intent.putExtra("CountryName", order.startStreet);
                                    intent.putExtra("CountryFullName", order.startDistrict);
                                    intent.putExtra("Lat", order.pickupLatitude);
                                    intent.putExtra("Lon", order.pickupLongitude);
                                    intent.putExtra("LocalityName", order.endDistrict);
                                    intent.putExtra("PremiseNumber", order.endFloor);
                                    intent.putExtra("ShortName", order.endDistrict);
                                    intent.putExtra("ThoroughfareName", order.endHouse);
                                    intent.putExtra("Porch", order.endExtra);
                                    intent.putExtra("Comment", order.startExtra);
                                    intent.putExtra("Home_ID", order.tariffId);
                                    intent.putExtra("position", position);
                                    // TypeAddress 2 and 3 mirror the request codes used for the
                                    // pickup and the stops.
                                    intent.putExtra("TypeAddress", 2);
                                    startActivityForResult(intent, 2);
                                } else {
                                    // Промежуточный адрес
                                    Intent intent = new Intent(MainActivity.this, mFindAddr.class);
                                    intent.putExtra("AdminRegion", order.stops.get(position - 1).adminRegion);
                                    intent.putExtra("CountryName", order.stops.get(position - 1).countryName);
                                    intent.putExtra("CountryFullName", order.stops.get(position - 1).fullName);
                                    intent.putExtra("Lat", (float) order.stops.get(position - 1).lat);
                                    intent.putExtra("Lon", (float) order.stops.get(position - 1).lon);
                                    intent.putExtra("LocalityName", order.stops.get(position - 1).localityName);
                                    intent.putExtra("PremiseNumber", order.stops.get(position - 1).premiseNumber);
                                    intent.putExtra("ShortName", order.stops.get(position - 1).shortName);
                                    intent.putExtra("ThoroughfareName", order.stops.get(position - 1).thoroughfareName);
                                    intent.putExtra("Porch", order.stops.get(position - 1).porch);
                                    intent.putExtra("Comment", order.stops.get(position - 1).comment);
                                    intent.putExtra("Home_ID", order.stops.get(position - 1).homeId);
                                    intent.putExtra("position", position);
                                    intent.putExtra("TypeAddress", 3);
                                    startActivityForResult(intent, 3);
                                }
                            } catch (Exception err) {
                                Log.e("iTaxi", err.getMessage());
                            }
                        }
                    });
                    // Resized once the adapter is set, so the sheet shows the pickup row and every
                    // stop.
                    fitListViewHeight(addrList);
                    final EditText auction_money = (EditText) findViewById(R.id.auction_money);
                    auction_money.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Focusing the amount field switches the order to the auction form.
                            // Tapping a tariff card switches it back by clearing auctionEnabled.
                            if (hasFocus) {
                                order.auctionEnabled = true;
                                updateOrderViews();
                            }
                        }
                    });
                    auction_money.setHint(AppConfig.currency);
                    // Horizontal row of tariff cards over the application's shared tariff list, so
                    // notifyDataSetChanged in updateOrderViews redraws prices and selection.
                    RecyclerView class_car = (RecyclerView) findViewById(R.id.class_car);
                    // layoutManager allows us to arrange the rows
                    class_car.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                    // the adapter defines how each row looks using cardview
                    CarClassAdapter adapter = new CarClassAdapter(((TMainClassApp) this.getApplication()).tariffs,
                            this, new ViewClickListener() {
                        // A tap leaves auction mode, moves focus off the amount field, marks only
                        // the tapped tariff selected and sets it in the order. Prices come from
                        // the last estimate; no new estimate is requested here.
                        @Override
                        public void onItemViewClick(View view, int position) {
                            EditText auctionMoney = (EditText) MainActivity.this.findViewById(R.id.auction_money);
                            MainActivity.this.hideKeyboard();
                            ((RecyclerView) MainActivity.this.findViewById(R.id.class_car)).requestFocus();
                            order.auctionEnabled = false;
                            // Отмечаем выбранный тариф
                            for (int i = 0; i < ((TMainClassApp) MainActivity.this.getApplication()).tariffs.size(); i++) {
                                ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).selected = 0;
                            }
                            ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(position).selected = 1;
                            order.tariffName = ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(position).name;
                            updateOrderViews();
                            Log.d("iTaxi", "clicked position:" + position);
                        }
                    });
                    class_car.setItemAnimator(new DefaultItemAnimator());
                    class_car.setAdapter(adapter);
                    // Pickup time opens the date-time dialog, options open mAddOptEquip with
                    // request code 4 and the current tariff and requirement ids, and payment opens
                    // the payment dialog.
                    LinearLayout BtTimePodachi = (LinearLayout) findViewById(R.id.ButtonTimePodachi);
                    BtTimePodachi.setOnClickListener(new LinearLayout.OnClickListener() {
                        public void onClick(View v) {
                            showDialog(dateTimeDialogId);
                        }
                    });
                    LinearLayout BtEquip = (LinearLayout) findViewById(R.id.ButtonEquip);
                    BtEquip.setOnClickListener(new LinearLayout.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, mAddOptEquip.class);
                            intent.putExtra("uuid_tarif", order.tariffName);
                            intent.putExtra("Requirements", order.history);
                            startActivityForResult(intent, 4);
                        }
                    });
                    LinearLayout BtTypePay = (LinearLayout) findViewById(R.id.ButtonTypePay);
                    BtTypePay.setOnClickListener(new LinearLayout.OnClickListener() {
                        public void onClick(View v) {
                            showDialog(paymentDialogId);
                        }
                    });
                    // Следим за нижней панелью
                    BottomSheetBehavior bsb = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
                    bsb.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(View bottomSheet, int newState) {
                            // The address panel shows while the sheet is collapsed and hides while
                            // it is expanded; the menu and share buttons do the opposite.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                showAddressPanel();
                            }
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                hideAddressPanel();
                            }
                        }

                        @Override
                        public void onSlide(View bottomSheet, float slideOffset) {
                        }
                    });

                    final Button btnMain = (Button) findViewById(R.id.create_order);
                    btnMain.setOnClickListener(new Button.OnClickListener() {
                        public void onClick(View v) {
                            MainActivity.this.hideKeyboard();
                            // Same preconditions as recalculateOrder: a resolved pickup house
                            // (tariffId not 0) and every stop with a non-zero homeId.
                            if (order.tariffId == 0) {
                                final String error = MainActivity.this.getString(R.string.ErrorOrder1);
                                showSnackbar(error);
                                return;
                            }
                            for (int i = 0; i < order.stops.size(); i++) {
                                if (order.stops.get(i).homeId == 0) {
                                    final String error = MainActivity.this.getString(R.string.ErrorOrder2);
                                    showSnackbar(error);
                                    return;
                                }
                            }
                            MainActivity.this.createOrder();
                        }
                    });

                    // Permissions are requested last, after every listener is set.
                    requestLocationPermissions();
                } catch (Exception err) {
                    // A failure during setup is shown and logged; views set up before it stay
                    // active.
                    this.showSnackbar("Ошибка !!!:" + err.getMessage());
                    Log.e("iTaxi", err.getMessage());
                }
                return;
            } else {
                // Without a stored client id, the phone and PIN screen takes over with
                // TypeGetPhone "restore".
                tmpIntent = new Intent(MainActivity.this, FormEnterPhoneAndPIN.class);
                tmpIntent.putExtra("TypeGetPhone", "restore");
                requestCode = messageDialogId;
            }
        }
        // setContentView was never called on these paths; the activity finishes right after
        // starting the other screen.
        startActivityForResult(tmpIntent, requestCode);
        this.finish();
    }

    /**
     * Builds each dialog the first time its id is shown. onPrepareDialog refreshes the date-time,
     * payment, passenger and message dialogs before each showing, and removeDialog makes the next
     * show build anew. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Picker ranges and labels are set in onPrepareDialog; here only dayPicker, hourPicker and
        // minutePicker are bound for setTimePickers.
        if (id == dateTimeDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle((CharSequence) null);
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_datetime, null);
            dayPicker = (NumberPicker) dialogLayout.findViewById(R.id.DayBookingTime);
            hourPicker = (NumberPicker) dialogLayout.findViewById(R.id.HourBookingTime);
            minutePicker = (NumberPicker) dialogLayout.findViewById(R.id.MinuteBookingTime);
            TextView captionView = (TextView) dialogLayout.findViewById(R.id.time_dialog_caption);
            captionView.setText(getString(R.string.SelTime));
            builder.setView(dialogLayout);
            // Both buttons share dateTimeListener, which acts only on the positive one.
            builder.setPositiveButton(getString(R.string.LabelButton6), dateTimeListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), dateTimeListener);
            return builder.create();
        }
        // Registration dialog with country code, phone and name, plus a licence link when
        // AppConfig.licenceUrl is set. The code field is prefilled from the network country, or
        // from AppConfig.country when that is empty: ru gives +7, by +375, tn +216, az +994, and
        // any other country leaves the field as in the layout.
        if (id == phoneDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            try {
                builder.setTitle((CharSequence) null);
                dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_phone, null);
                final EditText activate_phone_text = (EditText) dialogLayout.findViewById(R.id.activate_phone_text);
                final EditText region_phone = (EditText) dialogLayout.findViewById(R.id.region_phone);
                final EditText name_passengers = (EditText) dialogLayout.findViewById(R.id.name_passengers);
                TextView licence_txt = (TextView) dialogLayout.findViewById(R.id.licence_txt);
                // The watcher formats the digits as they are typed.
                activate_phone_text.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                CharSequence textLicence = "";
                if (AppConfig.licenceUrl.equals("") == false) {
                    licence_txt.setMovementMethod(LinkMovementMethod.getInstance());
                    // @P1 in TextLicenceActivate becomes the licence URL, and LinkMovementMethod
                    // makes the link in the HTML tappable.
                    textLicence = Html.fromHtml(getString(R.string.TextLicenceActivate).replace("@P1", AppConfig.licenceUrl));
                }
                licence_txt.setText(textLicence);
                String locCodeInfo = AppConfig.country;
                // определяем код страны
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    locCodeInfo = tm.getNetworkCountryIso();
                }
                if (locCodeInfo.isEmpty() == true) {
                    locCodeInfo = AppConfig.country;
                }
                if (locCodeInfo.equals("ru") == true) {
                    region_phone.setText("+7");
                }
                if (locCodeInfo.equals("by") == true) {
                    region_phone.setText("+375");
                }
                if (locCodeInfo.equals("tn") == true) {
                    region_phone.setText("+216");
                }
                if (locCodeInfo.equals("az") == true) {
                    region_phone.setText("+994");
                }
                // The SIM's number is read only when a network country is known; a null
                // TelephonyManager throws here and leaves telNum empty.
                String telNum = "";
                try {
                    if (tm.getNetworkCountryIso().isEmpty() == false) {
                        telNum = tm.getLine1Number();
                    }
                } catch (NullPointerException err) {
                    Log.e("iTaxi", err.getMessage());
                    telNum = "";
                }
                if (telNum.isEmpty()) {
                    telNum = "";
                }
                // Убираем код страны из номера
                if (telNum.length() > 5) {
                    // Strips the country code from the SIM number: for ru, "+79001234567" becomes
                    // "9001234567"; for by, "+375291234567" becomes "291234567"; for az,
                    // "+994501234567" becomes "501234567". Numbers of 5 characters or fewer are
                    // ignored, and focus goes to the phone field.
                    String phoneNum = telNum.replace("+", "");
                    if (locCodeInfo.equals("by") == true) {
                        phoneNum = phoneNum.substring(3);
                    }
                    if (locCodeInfo.equals("ru") == true) {
                        phoneNum = phoneNum.substring(1);
                    }
                    if (locCodeInfo.equals("az") == true) {
                        phoneNum = phoneNum.substring(3);
                    }
                    activate_phone_text.setText(phoneNum);
                    name_passengers.requestFocus();
                } else {
                    activate_phone_text.requestFocus();
                }
            } catch (Exception err) {
                Log.e("iTaxi", "Ошибка ID_DialogEnterPhone:" + err.getMessage());
            }
            builder.setView(dialogLayout);
            // With requirePhoneActivation 1 the dialog cannot be dismissed by Back or an outside
            // tap, and its cancel button ends the process through phoneListener.
            if (AppConfig.requirePhoneActivation == 1) {
                builder.setCancelable(false);
            }
            builder.setPositiveButton(getString(R.string.LabelButton6), phoneListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), phoneListener);
            return builder.create();
        }
        // Активация пина
        if (id == pinDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle((CharSequence) null);
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_pin, null);
            // Kept in pinEditText so an incoming SMS can fill it.
            pinEditText = (EditText) dialogLayout.findViewById(R.id.activate_pin_text);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), pinListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), pinListener);
            return builder.create();
        }
        // Авторизация организации
        if (id == authDialogId) {
            // Organization login; authOrgListener sends the login and password as AuthOrgClient.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.form_auth_client, null);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), authOrgListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), authOrgListener);
            return builder.create();
        }
        // Ожидание авторизации организации
        if (id == authProgressDialogId) {
            // Shown by authOrgListener until the AuthOrgClient reply removes it; the exit progress
            // dialog below works the same way for ExitAuth.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.InfoMessage21));
            return progressDialog;
        }
        // Подтверждение выхода организации
        if (id == exitConfirmDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String messageCaprion = getString(R.string.InfoMessage24);
            builder.setTitle(messageCaprion);
            String messageText = getString(R.string.InfoMessage25);
            builder.setMessage(messageText);
            builder.setPositiveButton(getString(R.string.LabelButton6), exitListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), exitListener);
            return builder.create();
        }
        // Ожидание выхода организации
        if (id == exitProgressDialogId) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.InfoMessage26));
            return progressDialog;
        }
        // Проверка GPS
        if (id == gpsDialogId) {
            // Shown by checkLocationSettings below Android 6.0; its single button removes the
            // dialog and opens the system location settings.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle((CharSequence) null);
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_activate_gps, null);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.InfoMessage37), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Открываем настройки геолокации
                    removeDialog(gpsDialogId);
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            return builder.create();
        }
        // Список платежных средств
        if (id == paymentDialogId) {
            // Payment choices for the order's current tariff: one entry per service of that
            // tariff, with a card service expanded into one entry per stored card.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.MainMenuTypePay);
            View payTypeLayout = getLayoutInflater().inflate(R.layout.list_type_pays, (ViewGroup) findViewById(R.id.listView_type_pay));
            final ListView payTypeList = (ListView) payTypeLayout.findViewById(R.id.listView_type_pay);
            builder.setView(payTypeLayout);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The bonus, "0" when unset, prefixes the caption of the points entry.
            String bonus = prefs.getString("bonus", "0");
            paymentOptions.clear();
            paymentCards.clear();
            OrderDatabase tmpStore = new OrderDatabase(MainActivity.this);
            tmpStore.loadClientCards(paymentCards);
            tmpStore = null;
            for (int i = 0; i < ((TMainClassApp) this.getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) this.getApplication()).tariffs.get(i).name.equals(order.tariffName)) {
                    for (int j = 0; j < ((TMainClassApp) this.getApplication()).tariffs.get(i).services.size(); j++) {
                        PayOption tmpPayOption = new PayOption();
                        tmpPayOption.name = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).name;
                        tmpPayOption.type = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).type;
                        tmpPayOption.id = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).id;
                        // A card service with no stored card gives one entry captioned
                        // AddCreditCardButton with an empty cardId; otherwise each card gets an
                        // entry captioned "thirdValue [secondValue]" with firstValue as cardId.
                        if (tmpPayOption.type.equals("card")) {
                            if (paymentCards.size() == 0) {
                                tmpPayOption.caption = getString(R.string.AddCreditCardButton);
                            } else { // Выводим первую карту
                                tmpPayOption.caption = paymentCards.get(0).thirdValue + " [" + paymentCards.get(0).secondValue + "]";
                                tmpPayOption.cardId = paymentCards.get(0).firstValue; // Код карты
                                // With several cards, every card's entry is added and the last is
                                // removed again, because the common add at the end of the loop
                                // adds the last card's entry itself. Example with cards A, B, C:
                                // add A, add B, add C, remove C, then the final add puts C back,
                                // giving A, B, C. With one card only the final add runs.
                                if (paymentCards.size() > 1) {
                                    paymentOptions.add(tmpPayOption);
                                    for (int t = 1; t < paymentCards.size(); t++) {
                                        tmpPayOption = new PayOption();
                                        tmpPayOption.name = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).name;
                                        tmpPayOption.type = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).type;
                                        tmpPayOption.id = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).id;
                                        tmpPayOption.caption = paymentCards.get(t).thirdValue + " [" + paymentCards.get(t).secondValue + "]";
                                        tmpPayOption.cardId = paymentCards.get(t).firstValue; // Код карты
                                        paymentOptions.add(tmpPayOption);
                                    }
                                    paymentOptions.remove(paymentOptions.size() - 1);
                                }
                            }
                        }
                        // The caption puts the bonus before the service name: a bonus of 120 and a
                        // service named "points" give "120 points".
                        if (tmpPayOption.type.equals("points")) {
                            tmpPayOption.caption = bonus + " " + tmpPayOption.name;
                        }
                        paymentOptions.add(tmpPayOption);
                    }
                }
            }
            paymentAdapter = new PayTypeAdapter(this, paymentOptions);
            payTypeList.setAdapter(paymentAdapter);
            // Choosing an entry removes the dialog, so the next opening rebuilds it.
            payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    removeDialog(paymentDialogId);
                    if (paymentOptions.get(position).type.equals("card")) {
                        // A card entry with an empty cardId opens card binding and leaves the
                        // payment unchanged. A real card stores its caption in cardCaption and its id
                        // in cardId, which is later sent as card_num.
                        if (paymentOptions.get(position).cardId.equals("")) {
                            // Вызываем привязку кредитки
                            Intent intent = new Intent(MainActivity.this, FormListCreditCard.class);
                            startActivity(intent);
                        } else {
                            order.paymentType = paymentOptions.get(position).type;
                            order.cardCaption = paymentOptions.get(position).caption;
                            order.cardId = paymentOptions.get(position).cardId;
                        }
                    } else {
                        // Non-card payments clear the card fields, so card_num is sent empty.
                        order.paymentType = paymentOptions.get(position).type;
                        order.cardCaption = "";
                        order.cardId = "";
                    }
                    updateOrderViews();
                    recalculateOrder();
                }
            });
            builder.setNegativeButton(getString(R.string.LabelButton7), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    removeDialog(paymentDialogId);
                }
            });
            return builder.create();
        }
        // Passenger dialog: passengerMode 0 holds the name and phone entered here, and mode 1 has
        // them cleared by the negative button. In mode 0 the form is prefilled from the order.
        if (id == passengerDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            try {
                String messageText = getString(R.string.InfoMessage62);
                builder.setTitle(messageText);
                dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.add_order_pers, null);
                final EditText activate_phone_text = (EditText) dialogLayout.findViewById(R.id.activate_phone_text);
                final EditText region_phone = (EditText) dialogLayout.findViewById(R.id.region_phone);
                final EditText name_passengers = (EditText) dialogLayout.findViewById(R.id.name_passengers);
                activate_phone_text.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                String locCodeInfo = AppConfig.country;
                String telNum = "";
                if (telNum.isEmpty()) {
                    telNum = "";
                }
                // Убираем код страны из номера
                if (telNum.length() > 5) {
                    String phoneNum = telNum.replace("+", "");
                    if (locCodeInfo.equals("by") == true) {
                        phoneNum = phoneNum.substring(2);
                    } else {
                        phoneNum = phoneNum.substring(1);
                    }
                    activate_phone_text.setText(phoneNum);
                    name_passengers.requestFocus();
                } else {
                    activate_phone_text.requestFocus();
                }
                // из заказа берем записанное
                if (order.passengerMode == 0) {
                    activate_phone_text.setText(order.passengerPhone);
                    region_phone.setText(order.passengerPhoneCode);
                    name_passengers.setText(order.passengerName);
                }
            } catch (Exception err) {
                Log.e("iTaxi", "Ошибка ID_DialogEnterPhone:" + err.getMessage());
            }
            builder.setView(dialogLayout);
            // Stores the name, phone and code as typed and refreshes the list form;
            // addOrderFragment must be a MainMenuFragment here, as onCreate sets it in mode 1.
            builder.setPositiveButton(getString(R.string.LabelButton6), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.passengerMode = 0;
                    Dialog dialogEx = (Dialog) dialog;
                    final EditText name_passengers = (EditText) dialogEx.getWindow().findViewById(R.id.name_passengers);
                    final EditText activate_phone_text = (EditText) dialogEx.getWindow().findViewById(R.id.activate_phone_text);
                    final EditText region_phone = (EditText) dialogEx.getWindow().findViewById(R.id.region_phone);
                    order.passengerName = name_passengers.getText().toString();
                    order.passengerPhone = activate_phone_text.getText().toString();
                    order.passengerPhoneCode = region_phone.getText().toString();
                    dialog.cancel();
                    removeDialog(passengerDialogId);
                    ((MainMenuFragment) addOrderFragment).refreshList();
                }
            });
            // The InfoMessage45 button switches to mode 1 and clears the passenger fields.
            builder.setNegativeButton(getString(R.string.InfoMessage45), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.passengerMode = 1;
                    order.passengerName = "";
                    order.passengerPhone = "";
                    order.passengerPhoneCode = "";
                    dialog.cancel();
                    removeDialog(passengerDialogId);
                    ((MainMenuFragment) addOrderFragment).refreshList();
                }
            });

            return builder.create();
        }
        // Generic message dialog; args must carry Label and Caption, and an empty Label gives no
        // title.
        if (id == messageDialogId) {
            Log.e("iTaxi", "=>>>>");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (args.getString("Label").equals("")) {
                builder.setTitle((CharSequence) null);
            } else {
                builder.setTitle(args.getString("Label"));
            }
            builder.setMessage(args.getString("Caption"));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    removeDialog(messageDialogId);
                }
            });
            return builder.create();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles notification intents that reach the running activity: TypeMessage "feedback"
        // opens the feedback form and "order_chat" the driver chat, both with request code 1001. A
        // bundle without TypeMessage makes equals throw, and the catch swallows it.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            try {
                if (bundle.getString("TypeMessage").equals("feedback") == true) {
                    Intent intent_feedback = new Intent(this, FormFeedBackClient.class);
                    startActivityForResult(intent_feedback, 1001);
                }
                if (bundle.getString("TypeMessage").equals("order_chat") == true) {
                    Intent intent_chat = new Intent(this, FormChatDriver.class);
                    startActivityForResult(intent_chat, 1001);
                }
            } catch (Exception e) {
                // no message
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The tarif_info item opens the tariff list; other items go to the superclass.
        if (id == R.id.tarif_info) {
            Intent intent = new Intent(this, FormViewTarrifs.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // After unbinding, 65531 goes through the messenger kept from onServiceConnected. Failures
        // are swallowed, including a null serviceMessenger when no connection was made.
        super.onPause();
        try {
            // Leaves the service's clients and drops the binding; onResume binds again.
            unbindService(connection);
            Message msg = new Message();
            msg.what = 65531;
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (Exception err) {
        }
    }

    @Override
    protected void onDestroy() {
        // The SMS receiver of the last phone activation goes with the screen.
        if (satelliteSMSReceiver != null) unregisterReceiver(satelliteSMSReceiver);
        super.onDestroy();
    }

    /**
     * Refreshes dialogs before each showing, since onCreateDialog runs only once per id until
     * removeDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);
        if (id == dateTimeDialogId) {
            // Hour labels run 00 to 23 and minute labels go in five-minute steps; a picker value
            // is an index into these arrays, so minute index 7 stands for 35.
            String[] mHours = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            String[] mMinutes = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
            NumberPicker DayBookingTime = (NumberPicker) dialog.getWindow().findViewById(R.id.DayBookingTime);
            // Index 0 is today (InfoMessage64), and 1 to 6 are the following days formatted "EE dd
            // MMMM" in the default locale; dateTimeListener adds the chosen index in days to
            // today.
            DayBookingTime.setMinValue(0);
            DayBookingTime.setMaxValue(6);
            SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMMM");
            Date dt = new java.util.Date();
            String[] data = new String[7];
            data[0] = getString(R.string.InfoMessage64);
            dt.setDate(dt.getDate() + 1);
            data[1] = sdf.format(dt);
            dt.setDate(dt.getDate() + 1);
            data[2] = sdf.format(dt);
            dt.setDate(dt.getDate() + 1);
            data[3] = sdf.format(dt);
            dt.setDate(dt.getDate() + 1);
            data[4] = sdf.format(dt);
            dt.setDate(dt.getDate() + 1);
            data[5] = sdf.format(dt);
            dt.setDate(dt.getDate() + 1);
            data[6] = sdf.format(dt);
            DayBookingTime.setDisplayedValues(data);
            DayBookingTime.setOnValueChangedListener(dayChangeListener);
            // With wrapping off, scrolling stops at index 0 and 6 instead of cycling.
            DayBookingTime.setWrapSelectorWheel(false);
            // Blocks focus on the picker's text field, so values change only by scrolling.
            DayBookingTime.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            NumberPicker HourBookingTime = (NumberPicker) dialog.getWindow().findViewById(R.id.HourBookingTime);
            HourBookingTime.setMinValue(0);
            HourBookingTime.setMaxValue(mHours.length - 1);
            HourBookingTime.setDisplayedValues(mHours);
            HourBookingTime.setWrapSelectorWheel(false);
            HourBookingTime.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            NumberPicker MinuteBookingTime = (NumberPicker) dialog.getWindow().findViewById(R.id.MinuteBookingTime);
            MinuteBookingTime.setMinValue(0);
            MinuteBookingTime.setMaxValue(mMinutes.length - 1);
            MinuteBookingTime.setDisplayedValues(mMinutes);
            MinuteBookingTime.setWrapSelectorWheel(false);
            MinuteBookingTime.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            CheckBox NearestLabelBookingTime = (CheckBox) dialog.getWindow().findViewById(R.id.NearestTime);
            // The checkbox starts from sendNow and the pickers from pickupTime, so the dialog
            // opens on the order's current choice.
            NearestLabelBookingTime.setChecked(order.sendNow);
            setTimePickers(order.pickupTime);
        }
        // Same rebuild as in onCreateDialog, repeated here so cards added since the dialog was
        // created appear; the adapter made there is notified of the refilled list.
        if (id == paymentDialogId) {
            // Загружаем данные о кредитках
            paymentOptions.clear();
            paymentCards.clear();
            OrderDatabase tmpStore = new OrderDatabase(MainActivity.this);
            tmpStore.loadClientCards(paymentCards);
            tmpStore = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String bonus = prefs.getString("bonus", "0");
            for (int i = 0; i < ((TMainClassApp) this.getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) this.getApplication()).tariffs.get(i).name.equals(order.tariffName)) {
                    for (int j = 0; j < ((TMainClassApp) this.getApplication()).tariffs.get(i).services.size(); j++) {
                        PayOption tmpPayOption = new PayOption();
                        tmpPayOption.name = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).name;
                        tmpPayOption.type = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).type;
                        tmpPayOption.id = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).id;
                        if (tmpPayOption.type.equals("card")) {
                            if (paymentCards.size() == 0) {
                                tmpPayOption.caption = getString(R.string.AddCreditCardButton);
                            } else { // Выводим первую карту
                                tmpPayOption.caption = paymentCards.get(0).thirdValue + " [" + paymentCards.get(0).secondValue + "]";
                                tmpPayOption.cardId = paymentCards.get(0).firstValue; // Код карты
                                if (paymentCards.size() > 1) {
                                    paymentOptions.add(tmpPayOption);
                                    for (int t = 1; t < paymentCards.size(); t++) {
                                        tmpPayOption = new PayOption();
                                        tmpPayOption.name = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).name;
                                        tmpPayOption.type = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).type;
                                        tmpPayOption.id = ((TMainClassApp) this.getApplication()).tariffs.get(i).services.get(j).id;
                                        tmpPayOption.caption = paymentCards.get(t).thirdValue + " [" + paymentCards.get(t).secondValue + "]";
                                        tmpPayOption.cardId = paymentCards.get(t).firstValue; // Код карты
                                        paymentOptions.add(tmpPayOption);
                                    }
                                    paymentOptions.remove(paymentOptions.size() - 1);
                                }
                            }
                        }
                        if (tmpPayOption.type.equals("points")) {
                            tmpPayOption.caption = bonus + " " + tmpPayOption.name;
                        }
                        paymentOptions.add(tmpPayOption);
                    }
                }
            }
            paymentAdapter.notifyDataSetChanged();
        }
        // Mode 0 fills the fields from the order; mode 1 clears the phone and name and leaves the
        // code field as it is.
        if (id == passengerDialogId) {
            final EditText name_passengers = (EditText) dialog.getWindow().findViewById(R.id.name_passengers);
            final EditText activate_phone_text = (EditText) dialog.getWindow().findViewById(R.id.activate_phone_text);
            final EditText region_phone = (EditText) dialog.getWindow().findViewById(R.id.region_phone);
            String passengerName = "";
            if (order.passengerMode == 0) {
                activate_phone_text.setText(order.passengerPhone);
                region_phone.setText(order.passengerPhoneCode);
                passengerName = order.passengerName;
            } else {
                activate_phone_text.setText("");
            }
            name_passengers.setText(passengerName);
        }
        // A message dialog shown again with new args takes the new title and text here.
        if (id == messageDialogId) {
            if (args != null) {
                AlertDialog d = (AlertDialog) dialog;
                d.setMessage(args.getString("Caption"));
                d.setTitle(args.getString("Label"));
            }
        }
    }

    /**
     * Only code 1, the location request, is handled: after a grant the map's location layer is
     * turned on if the map has arrived.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request is interrupted, hence the length check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (googleMap != null) {
                            googleMap.setMyLocationEnabled(true);
                        }
                    } catch (SecurityException err) {
                    }
                }
                return;
        }
    }

    /**
     * Binds to ScanTaxiService and starts it, then reopens the trip screen when OrderDatabase
     * holds an order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On connection the service receives 65530 with replyMessenger as replyTo; after that
            // ScanServiceHandler gets its location messages.
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    serviceMessenger = new Messenger(service);
                    try {
                        Message msg = new Message();
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("iTaxi", e.getMessage());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };
            // With flags 0 the binding does not create the service. When bindService succeeds, the
            // service is started explicitly, as a foreground service from Android 8.0, and the
            // binding then connects.
            boolean bound = bindService(new Intent(this, ScanTaxiService.class).setPackage(getPackageName()), connection, 0);
            if (bound) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, ScanTaxiService.class).setPackage(getPackageName()));
                } else {
                    startService(new Intent(this, ScanTaxiService.class).setPackage(getPackageName()));
                }
            }
        } catch (Exception err) {
            Log.e("iTaxi", err.getMessage());
        }
        // onActivityResult runs before onResume. After the trip screen closes, the order is reset
        // there, and this check reopens the trip screen if OrderDatabase still holds an order.
        try {
            // Проверим - вдруг уже есть активный заказ?
            OrderDatabase tmpStore = new OrderDatabase(this);
            // A stored order replaces the current one and the trip screen opens with request code
            // 10.
            Order tmpOrder = tmpStore.loadOrder();
            if (tmpOrder != null) {
                order = tmpOrder;
                Log.d("iTaxi", "Load CarGoesToPassenger");
                Intent intent = new Intent(this, CarGoesToPassenger.class);
                startActivityForResult(intent, 10);
            }
        } catch (Exception err) {
            Toast.makeText(this, "Ошибка1 :" + err.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("iTaxi", err.getMessage());
        }
    }

    /**
     * Requests a new price estimate. Nothing is sent until the pickup house (tariffId) and every
     * stop are resolved. Before sending, every tariff's fixed-price flag is cleared, and a pickup
     * time more than five minutes in the past is reset through resetPickupTime.
     */
    public void recalculateOrder() {
        // Пересчитываем, только если заполнены все адреса
        if (order.tariffId == 0) return;
        for (int i = 0; i < order.stops.size(); i++) {
            if (order.stops.get(i).homeId == 0) {
                return;
            }
        }
        for (int i = 0; i < ((TMainClassApp) MainActivity.this.getApplication()).tariffs.size(); i++) {
            ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).isFixed = false;
        }
        // Сбрасываем время подачи, если оно уже прошло
        Date tmpDate = new Date();
        // Example: at 14:00 the cutoff is 13:55, so a pickup time of 13:50 is reset and 13:57 is
        // kept.
        tmpDate.setMinutes(tmpDate.getMinutes() - 5);
        if (order.pickupTime.before(tmpDate)) {
            order.resetPickupTime();
        }
        // The views refresh right after sending, so until the reply arrives the button shows the
        // per-km caption for the selected tariff.
        sendOrderRequest("PreCalcOrderN1");
        // Обновляем инфу по заказу
        updateOrderViews();
    }

    /**
     * Asks whichever map fragment sits at R.id.map, support or framework, for the map through
     * getMapAsync, waits 200 ms on the calling thread and returns googleMap as it stands. The map
     * arrives in onMapReady, so the result can be null if that callback has not run yet.
     */
    public GoogleMap initMap() {
        SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);
        }
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        try {
            Thread.sleep(200);
        } catch (Exception err) {
        }
        return googleMap;
    }

    /**
     * Refreshes the bottom sheet from the order: pickup time, requirement count, payment label,
     * the address and tariff lists, and the create button caption. In auction mode the caption is
     * Auction_money_button; otherwise it comes from the selected tariff, whose isVisible also
     * enables or disables the amount field.
     */
    public void updateOrderViews() {
        TextView txtTimePodach = (TextView) findViewById(R.id.time_podachi);
        TextView txtEquipments = (TextView) findViewById(R.id.equipments);
        TextView txtTypePay = (TextView) findViewById(R.id.type_pay);
        final EditText auction_money = (EditText) findViewById(R.id.auction_money);
        txtTimePodach.setText(formatPickupTime());
        // Shows the number of chosen requirements in brackets, such as "(2)".
        txtEquipments.setText("(" + order.history.size() + ")");
        // Only the four known payment types change the label; any other type leaves the previous
        // text.
        if (order.paymentType.equals("card")) {
            String cardNum = order.cardCaption;
            if (cardNum.indexOf("[") > 0) {
                cardNum = order.cardCaption.substring(0, order.cardCaption.indexOf("["));
            }
            txtTypePay.setText(getResources().getString(R.string.TypePayCard));
        }
        if (order.paymentType.equals("cash")) {
            txtTypePay.setText(getResources().getString(R.string.TypePayCash));
        }
        if (order.paymentType.equals("cashless")) {
            txtTypePay.setText(getResources().getString(R.string.TypePayCashless));
        }
        if (order.paymentType.equals("points")) {
            txtTypePay.setText(getResources().getString(R.string.TypePayPoints));
        }
        ListView lv = (ListView) findViewById(R.id.addr_order);
        AddressListAdapter adapter = (AddressListAdapter) lv.getAdapter();
        adapter.notifyDataSetChanged();
        RecyclerView rv = (RecyclerView) findViewById(R.id.class_car);
        CarClassAdapter adapter_car = (CarClassAdapter) rv.getAdapter();
        adapter_car.notifyDataSetChanged();
        Button tmpButton = (Button) findViewById(R.id.create_order);
        if (order.auctionEnabled == true) {
            tmpButton.setText(R.string.Auction_money_button);
        } else {
            // For a selected tariff with a fixed price, Taxo_money_button gets minPrice in @P1
            // (for example "250.0"), the title in @P2 and AppConfig.currency in @P3. Without a
            // fixed price the caption switches to Taxo_money_button_min with pricePerKm in @P1 and
            // the title in @P2.
            String buttonCaption = getString(R.string.Taxo_money_button);
            buttonCaption = buttonCaption.replace("@P3", AppConfig.currency);
            for (int i = 0; i < ((TMainClassApp) MainActivity.this.getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).selected == 1) {
                    if (((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).isFixed) {
                        buttonCaption = buttonCaption.replace("@P1", ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).minPrice + "");
                    } else {
                        buttonCaption = getString(R.string.Taxo_money_button_min);
                        buttonCaption = buttonCaption.replace("@P1", ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).pricePerKm + "");
                    }
                    buttonCaption = buttonCaption.replace("@P2", ((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).title);
                    if (((TMainClassApp) MainActivity.this.getApplication()).tariffs.get(i).isVisible) {
                        auction_money.setEnabled(true);
                    } else {
                        auction_money.setEnabled(false);
                    }
                }
            }
            // fromHtml renders any markup contained in the string templates.
            tmpButton.setText(Html.fromHtml(buttonCaption));
        }
    }

    /**
     * Handles messages from ScanTaxiService and acts only when AppConfig.appMode is 0. IP-based
     * positions go to ip_lat/ip_lon; all others go to last_lat/last_lon. The coordinate key is
     * spelled Longtitude, and no other spelling is read.
     */
    private class ScanServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle tmpBundle = msg.getData();
            try {
                // Only messages with arg1 3 named ScanLocationMsg are read; others are ignored.
                if (msg.arg1 == 3) {
                    if ((AppConfig.appMode == 0) && tmpBundle.getString("ActionName").equals("ScanLocationMsg")) {
                        Log.d("iTaxi", "Сервис=>" + tmpBundle.getString("Type")+" "+tmpBundle.getString("Altitude")+" "+tmpBundle.getString("Latitude")+" "+tmpBundle.getString("Longtitude")+" "+tmpBundle.getString("Precision"));
                        if (tmpBundle.getString("Type").equals("ip")) {
                            savePreference("ip_lat", tmpBundle.getString("Latitude"));
                            savePreference("ip_lon", tmpBundle.getString("Longtitude"));
                        } else {
                            savePreference("last_lat", tmpBundle.getString("Latitude"));
                            savePreference("last_lon", tmpBundle.getString("Longtitude"));
                            // Если улица не определена - ищем ближайшую
                            if (order.endHouse.equals("")) {
                                // Runs only while the pickup street is empty; the nearest-street
                                // lookup posts its result to replyMessenger.
                                new FindStreetTask(MainActivity.this,replyMessenger).execute(new String[]{"FindNearStreetN1", tmpBundle.getString("Latitude"), tmpBundle.getString("Longtitude")});
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }
    }

    /**
     * Loads the client photo for the drawer header off the main thread and sets it on the given
     * view when done.
     */
    private class BitmapLoadTask extends AsyncTask {
        ImageView imageView;

        public BitmapLoadTask(ImageView pic,Context con) {
            this.imageView = pic;
        }

        protected Bitmap loadBitmap(String... args) {
            String Addr = args[0];
            // An address with neither http: nor https: gets AppConfig.urlScheme + "//" in front,
            // and spaces become %20: "host/a b.png" turns into urlScheme + "//host/a%20b.png". Any
            // failure returns null, which showBitmap ignores, so the current image stays.
            if ((Addr.indexOf("http:") == -1) && (Addr.indexOf("https:") == -1)) {
                Addr = AppConfig.urlScheme + "//" + Addr;
            }
            URL imageUrl = null;
            Bitmap bitmap = null;
            try {
                Addr = Addr.replace(" ","%20");
                Log.d("iTaxi", "StartLoad: " + Addr);
                imageUrl = new URL(Addr);
                // The stream is opened and decoded on the background thread; an image that fails
                // to decode comes back as null.
                InputStream in = imageUrl.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    Log.d("iTaxi", "FinishLoad: " + Addr);
                } else {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception err) {
                Log.e("iTaxi", err.getMessage());
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                try {
                    imageView.setImageBitmap(bitmap);
                } catch (Exception err) {
                    Log.e("iTaxi", err.getMessage());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            // refreshHeader passes a String[] to execute, so the Object[] received here is that
            // same String array and the cast holds.
            return loadBitmap((String[]) strings);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }
    }

    /**
     * Applies OK in the date-time dialog: the day index is added to today's date, the hour is set
     * directly and the minute index is multiplied by five, with seconds zeroed. Example: day 2,
     * hour 9 and minute index 3 give 09:15:00 two days from now. sendNow is taken from the
     * checkbox, and pickupTime is set either way.
     */
    final DialogInterface.OnClickListener dateTimeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Dialog dialogEx = (Dialog) dialog;
                NumberPicker dayNumberPicker = (NumberPicker) dialogEx.getWindow().findViewById(R.id.DayBookingTime);
                Date dt = new java.util.Date();
                Calendar cal = Calendar.getInstance();
                dt.setDate(dt.getDate() + dayNumberPicker.getValue());
                dt.setSeconds(0);
                // И теперь время
                NumberPicker hourTimePicker = (NumberPicker) dialogEx.getWindow().findViewById(R.id.HourBookingTime);
                dt.setHours(hourTimePicker.getValue());
                NumberPicker minuteTimePicker = (NumberPicker) dialogEx.getWindow().findViewById(R.id.MinuteBookingTime);
                dt.setMinutes(minuteTimePicker.getValue() * 5);
                order.pickupTime = dt;
                // Проверим, вдруг указано ближайшее время
                CheckBox NearestLabelBookingTime = (CheckBox) dialogEx.getWindow().findViewById(R.id.NearestTime);
                order.sendNow = NearestLabelBookingTime.isChecked();
                // Обновляем данные
                updateOrderViews();
                recalculateOrder();
            }
        }
    };
    final DialogInterface.OnClickListener phoneListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Dialog dialogEx = (Dialog) dialog;
                final EditText activate_phone_text = (EditText) dialogEx.getWindow().findViewById(R.id.activate_phone_text);
                final EditText name_passengers = (EditText) dialogEx.getWindow().findViewById(R.id.name_passengers);
                final EditText region_phone = (EditText) dialogEx.getWindow().findViewById(R.id.region_phone);
                // The code field and number are joined, so "+7" and "9001234567" are sent as
                // "+79001234567" along with the name; the PIN dialog opens without waiting for the
                // reply.
                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"ActivateClientPhone", region_phone.getText().toString() + activate_phone_text.getText().toString(), name_passengers.getText().toString()});
                showDialog(pinDialogId);
            } else {
                // Cancel removes the dialog and, with requirePhoneActivation 1, stops
                // ScanTaxiService and kills the process.
                removeDialog(phoneDialogId);
                if (AppConfig.requirePhoneActivation == 1) { // Без телефона работать нельзя - завершаем процесс
                    try {
                        Intent stopIntent = new Intent(MainActivity.this, ScanTaxiService.class);
                        MainActivity.this.stopService(stopIntent);
                    } catch (Exception err) {
                        Log.d("iTaxi", "JSON :" + err.getMessage());
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    };
    final DialogInterface.OnClickListener pinListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Dialog dialogEx = (Dialog) dialog;
                final EditText activate_pin_text = (EditText) dialogEx.getWindow().findViewById(R.id.activate_pin_text);
                // Sends the typed PIN as ActivateClientPIN; cancel removes the dialog and, with
                // requirePhoneActivation 1, reopens the phone dialog.
                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"ActivateClientPIN", activate_pin_text.getText().toString()});
            } else {
                removeDialog(pinDialogId);
                if (AppConfig.requirePhoneActivation == 1) { // Без телефона работать нельзя - снова спрашиваем номер
                    showDialog(phoneDialogId);
                }
            }
        }
    };
    final DialogInterface.OnClickListener authOrgListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Dialog dialogEx = (Dialog) dialog;
                final EditText login_user = (EditText) dialogEx.getWindow().findViewById(R.id.login_user);
                final EditText password_user = (EditText) dialogEx.getWindow().findViewById(R.id.password_user);
                // Sends the login and password as AuthOrgClient and shows the progress dialog,
                // which the reply removes.
                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"AuthOrgClient", login_user.getText().toString(), password_user.getText().toString()});
                showDialog(authProgressDialogId);
            } else {
                removeDialog(authDialogId);
            }
        }
    };
    final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                // Sends ExitAuth and shows progress until the reply; the negative button only
                // removes the dialog.
                new TaxiApiTask(MainActivity.this, messageHandler).execute(new String[]{"ExitAuth"});
                showDialog(exitProgressDialogId);
            } else {
                removeDialog(exitConfirmDialogId);
            }
        }
    };
}
