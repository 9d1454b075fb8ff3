/*
 * Tracks one taxi order on a map and switches the screen's panels as the order status reported by
 * the server changes. onCreate loads the stored order, wires the four status panels and starts a
 * 10 s ChkOrderN1 poll. messageHandler is handed to every TaxiApiTask, dispatches replies by
 * ActionName and passes order JSON to applyOrderUpdate. applyOrderUpdate copies the reply into the
 * shared order object and saves it, then shows the sheet, chat button, timers and markers for the
 * current status and hides the rest, or closes the screen for ended orders. onMapReady adds the
 * pickup, stop and driver car markers once the map arrives, and refreshViews rewrites every label
 * from order after each change.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import itaxi.felix.az.R;

/**
 * Implements OnMapReadyCallback so onCreate can request the map without blocking. Until onMapReady
 * runs, map stays null; fitCameraToRoute and the radar setup in applyOrderUpdate check for that
 * before drawing, and the radar circles are then added on a later update.
 */
public class CarGoesToPassenger extends AppCompatActivity
                                implements OnMapReadyCallback {

    /**
     * Static, so the two-press exit window in onBackPressed spans every instance of this activity;
     * the initial 0 makes the first press after launch only show the hint.
     */
    private static long lastBackPressTime = 0;

    /**
     * Static wall-clock time of the last sound started by playAlarm; it is written there whenever
     * a sound plays.
     */
    private static long lastAlarmTime = 0;

    /**
     * Set once in onMapReady and null before that, so every marker, circle and camera call depends
     * on that callback having run.
     */
    private GoogleMap map = null;

    /**
     * Nearby cars drawn while the order is Published, one entry per car uuid holding its map
     * marker. updateCarMarkers reconciles it with each GetNearCar reply, and leaving Published
     * removes every marker and empties the list together with stopping the timers.
     */
    ArrayList<MapPoint> carMarkers = new ArrayList<>();

    /**
     * Value placed in the close button's tag in onCreate.
     */
    final int initialState = 1;

    long lastRefresh = 0;

    /**
     * The single order this screen shows, loaded in onCreate. Listeners, timers, adapters, dialogs
     * and map markers all read and write this same object, so it has to be loaded before any of
     * them runs; onCreate finishes early when it cannot be.
     */
    private Order order = null;

    /**
     * Storage for the order: loadOrder in onCreate, saveOrder after each applied reply,
     * updateOrderConfirm for the finish-screen flag and deleteOrder when the order is cancelled,
     * expired or cancelled on the server.
     */
    private OrderDatabase orderStore = null;

    /**
     * Options object used by onMapReady for the pickup marker, then replaced by a new one for each
     * stop marker.
     */
    private MarkerOptions markerOptions = null;

    private Marker selectedMarker = null;

    /**
     * Last camera position built for a direct jump, either the initial view in onMapReady or one
     * of the single-point cases of fitCameraToRoute.
     */
    private CameraPosition cameraPosition = null;

    /**
     * Created with the activity and scheduled in onCreate to ask for the order status every 10 s.
     * It is cancelled once the order is Completed and in onDestroy; a cancelled Timer cannot be
     * scheduled again, so polling does not resume in this instance.
     */
    Timer pollTimer = new Timer();

    /**
     * Exists only while the order is Published, requesting nearby cars every 15 s, and is set back
     * to null when that state is left; null therefore also means the car search is not running.
     */
    Timer nearCarTimer = null;

    /**
     * Created and cancelled together with nearCarTimer, which is why the code cancels it whenever
     * nearCarTimer is non-null. It posts a radar tick, arg1 4, to messageHandler every 40 ms so
     * the circle changes run on the main thread.
     */
    Timer animationTimer = null;

    /**
     * Shared by the dial buttons of the three driver panels. When driverPhone holds exactly the
     * string call_through_ats the call is requested through the server with DialDriver; any other
     * value is dialled directly as a phone number.
     */
    View.OnClickListener dialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( order.driverPhone.equals("call_through_ats") ) {

                // Both wait progress bars are shown because the same listener serves several
                // panels; the DialDriver branch of messageHandler hides both again when the reply
                // arrives.
                ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_wait_pass);
                bar.setVisibility(View.VISIBLE);
                bar = (ProgressBar)findViewById(R.id.progressBar_wait_car);
                bar.setVisibility(View.VISIBLE);

                // Request body shape:
                // {"local_id":"<order.localId>","order_status":"<order.status>"}, the same body
                // the status poll and the exit button send.
                String requestBody = "";
                requestBody += "{";
                requestBody += "\"local_id\":\"" + order.localId + "\",";
                requestBody += "\"order_status\":\"" + order.status + "\"";
                requestBody += "}";

                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"DialDriver", requestBody});
            }   //if
            else {
                // ACTION_VIEW with a tel: URI opens the phone dialer with the number filled in;
                // the user still starts the call there.
                Uri data = Uri.parse(String.format("tel:" + order.driverPhone));
                Intent callIntent = new Intent(Intent.ACTION_VIEW, data);
                startActivity(callIntent);
            }   //else
        }
    };

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // showDialog builds the time dialog once through onCreateDialog and keeps it, and
            // onPrepareDialog refills its pickers from order before every showing.
            CarGoesToPassenger.this.showDialog(timeDialogId);
        }
    };

    private View.OnClickListener equipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 6, not the finish screen's 4, so onActivityResult leaves this activity
            // open when the screen returns.
            Intent intent = new Intent(CarGoesToPassenger.this, mAddOptEquip.class);
            intent.putExtra("uuid_tarif", order.tariffName);
            intent.putExtra("Requirements", order.history);
            startActivityForResult(intent, 6);
        }
    };

    private View.OnClickListener payTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(CarGoesToPassenger.this, FormEditOrder.class));
        }
    };

    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 5; onActivityResult reacts only to code 4, so coming back from the chat
            // screen leaves this screen and its order untouched.
            Intent intent = new Intent(CarGoesToPassenger.this, FormChatDriver.class);
            startActivityForResult(intent, 5);
        }
    };

    /**
     * Row 0 is the pickup point and row n is order.stops[n-1]. The pickup is passed as
     * (pickupLatitude, pickupLongitude), the same order onMapReady uses.
     */
    AdapterView.OnItemClickListener addressClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Any failure, for example a tap before onMapReady has set map or a position beyond
            // the stop list, is logged and the tap does nothing.
            try {
                if ( position == 0 ) {
                    CarGoesToPassenger.this.moveCameraTo(order.pickupLatitude, order.pickupLongitude);
                }
                else {
                    // Stop coordinates are narrowed to float for moveCameraTo. Example: a tap on
                    // row 2 centres the map on order.stops.get(1).
                    CarGoesToPassenger.this.moveCameraTo((float)order.stops.get(position-1).lat, (float)order.stops.get(position-1).lon);
                }
            }
            catch (Exception exOrderCurr) {
                Log.e("iTaxi", exOrderCurr.getMessage());
            }
        }
    };

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     * showDialog keeps one dialog object per id, so the ids 1, 2, 3, 4, 22 and 23 must stay
     * distinct or one dialog would be reused for another.
     */
    final int confOrderDialogId = 1;

    final int cancelOrderDialogId = 2;

    final int causeDialogId = 22;

    final int chatDialogId = 23;

    final int timeDialogId = 3;

    public int payDialogId = 4;

    /**
     * Rebuilt each time the pay dialog is created, from the services of the order's tariff and the
     * saved cards. The item click reads it by position, so its order must match what the adapter
     * shows.
     */
    public ArrayList<PayOption> payOptions = new ArrayList<PayOption>();

    /**
     * Filled from orderStore's saved cards while building the pay dialog; firstValue becomes the
     * card id, and thirdValue followed by secondValue in brackets becomes the caption.
     */
    public ArrayList<TariffInfo> creditCards = new ArrayList<TariffInfo>();

    /**
     * These three pickers are set when onCreateDialog builds the time dialog and read by
     * restorePickupTime from onPrepareDialog. The framework prepares a dialog only after creating
     * it, so they are set by the time they are read.
     */
    NumberPicker dayPicker = null;

    NumberPicker hourPicker = null;

    NumberPicker minutePicker = null;

    /**
     * Turns picker values into order.pickupTime: today plus the day offset, the chosen hour, and
     * the minute index times 5, with seconds cleared. Example: day 2, hour 9 and minute index 3
     * give two days from today at 09:15:00. It then copies the nearest-time checkbox into sendNow
     * and redraws the labels.
     */
    DialogInterface.OnClickListener timeDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if ( which == DialogInterface.BUTTON_POSITIVE ) {
                Dialog dialogTD = (Dialog)dialog;
                NumberPicker dayNP = (NumberPicker)dialogTD.getWindow().findViewById(R.id.DayBookingTime);
                Date dtRef = new Date();
                Calendar.getInstance();
                // Date.setDate is lenient, so a day past the end of the month rolls into the next
                // month; an offset of 2 on the 30th of a 31-day month lands on the 1st.
                dtRef.setDate(dtRef.getDate()+dayNP.getValue());
                dtRef.setSeconds(0);
                NumberPicker hourNP = (NumberPicker)dialogTD.getWindow().findViewById(R.id.HourBookingTime);
                dtRef.setHours(hourNP.getValue());
                NumberPicker minuteNP = (NumberPicker)dialogTD.getWindow().findViewById(R.id.MinuteBookingTime);
                dtRef.setMinutes(minuteNP.getValue()*5);

                order.pickupTime = dtRef;

                CheckBox cbNow = (CheckBox)dialogTD.getWindow().findViewById(R.id.NearestTime);
                order.sendNow = cbNow.isChecked();

                CarGoesToPassenger.this.refreshViews();
            }   //if
        }   //onClick
    };          //timeDialogListener

    /**
     * Acts only on the positive button, asking the server to confirm the order by orderUuid with
     * the ConfOrder action.
     */
    DialogInterface.OnClickListener confirmOrderListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if ( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"ConfOrder", order.orderUuid});
            }   //if
        }
    };

    /**
     * Attached to both buttons of the cancel dialog, so it checks which one was pressed; only the
     * positive one sends CancelOrder with orderUuid. The CancelOrder branch of messageHandler
     * deletes the order and closes the screen once the reply's result is done.
     */
    DialogInterface.OnClickListener cancelOrderListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if ( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"CancelOrder", order.orderUuid});
            }   //if
        }
    };          //cancelOrderListener

    //Сохранённая высота свёрнутых панелей
    int findCarPeekHeight = 0;

    /**
     * Each field holds the peek height its sheet had when it was last hidden. Hiding saves the
     * height and sets the peek to 0, and showing restores the saved value, which is 0 until a
     * first hide has stored one.
     */
    int waitCarPeekHeight = 0;

    int waitPassPeekHeight = 0;

    int inCabPeekHeight = 0;

    /**
     * Sets a ListView's height to the summed height of its rows. Each row is fetched from the
     * adapter and measured at the list's width with an unspecified height, then the divider
     * heights and 100 extra pixels are added. The adapter must already be set, and with no adapter
     * the list is left as it is.
     */
    public static void sizeListToContent( ListView listView ) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;
        int i = 0;

        // The previous row view is passed back as convertView, so an adapter that recycles can
        // reuse one view for measuring every row.
        for (; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }   //if
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }   //for
        totalHeight += listView.getDividerHeight()*i;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1))+100;
        listView.setLayoutParams(params);
    }   //sizeListToContent

    /**
     * Animates the camera to the point and keeps the current zoom; map has to be set already,
     * which the address click relies on its catch for.
     */
    private void moveCameraTo(float latitude, float longitude)
    {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        this.map.animateCamera(cameraUpdate);
    }

    /**
     * Frames two points on the map and returns at once while map is null. A latitude of exactly 0
     * marks a missing point: with both missing the camera jumps to the AppConfig default, with one
     * missing it centres on the other at zoom 15, and with both present it animates to bounds
     * around both with 100 px padding.
     */
    private void fitCameraToRoute(float startLat, float startLon, float endLat, float endLon)
    {
        CameraUpdate cameraUpdate = null;

        Boolean bErrorFound = false;

        if ( map == null )
            return;

        // Only the latitudes are tested, so a point whose latitude is 0 counts as missing whatever
        // its longitude.
        if ( (startLat == 0.0F) && (endLat == 0.0F) ) {
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(new Double(AppConfig.defaultLat).doubleValue(), new Double(AppConfig.defaultLon).doubleValue())).zoom(15.0F)
                    .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            return;
        }

        if ( (startLat == 0.0F) || (endLat == 0.0F) ) {
            if ( startLat == 0.0F )
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(new Double(endLat), new Double(endLon)))
                        .zoom(15.0F)
                        .build();
            else
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(new Double(startLat), new Double(startLon)))
                        .zoom(15.0F)
                        .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            return;
        }   //if

        // LatLngBounds takes the south-west corner first and rejects a south-west latitude above
        // the north-east one, so both axes are sorted. Example: (10.5, 20.2) and (10.1, 20.6)
        // become south-west (10.1, 20.2) and north-east (10.5, 20.6).
        if ( startLat > endLat ) {
            float tmpFlt = endLat;
            endLat = startLat;
            startLat = tmpFlt;
        }   //if

        if ( startLon > endLon ) {
            float tmpFlt = endLon;
            endLon = startLon;
            startLon = tmpFlt;
        }   //if

        try {
            LatLngBounds bound = new LatLngBounds(
                    new LatLng(startLat, startLon),
                    new LatLng(endLat, endLon));
            int padding = 100;
            // A bounds update built without a map size can only be applied once the map view has
            // been laid out; if applying fails, the second try logs it and the update does
            // nothing.
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bound, padding);
        }       //Try
        catch (Exception exOrderCurr) {
            Log.d("iTaxi", "JSON :" + exOrderCurr.getMessage()); bErrorFound = true;
        }

        try {
            this.map.animateCamera(cameraUpdate);
        }       //Try
        catch (Exception exOrderCurr) {
            Log.d("iTaxi", "JSON :" + exOrderCurr.getMessage());
        }    //catch
    }   //fitCameraToRoute


    /**
     * Linear search by uuid that returns the first match or null. updateCarMarkers uses it both
     * ways: a fresh car against the shown markers, and a shown marker against the fresh list.
     */
    private MapPoint findCarById( String carId, ArrayList<MapPoint> carMarkers)
    {
        for ( int markerIndex = 0; markerIndex < carMarkers.size(); markerIndex++ ) {
            if ( carMarkers.get(markerIndex).uuid.equals(carId) )
                return carMarkers.get(markerIndex);
        }   //for

        return null;
    }   //findCarById

    //Обновление меток авто на карте
    private void updateCarMarkers( ArrayList<MapPoint> loadedPoints )
    {
        // Reconciles carMarkers with the latest nearby-car list by uuid. A car not shown yet gets
        // a new rotated car marker, a known car takes the new direction and slides to its new
        // position, and a shown car missing from the list loses its marker. Example: shown a and
        // b, reply b and c: b is moved, c added, then a removed.
        MarkerOptions carOptions = new MarkerOptions();
        int index = 0;

        for ( int i = 0; i < loadedPoints.size(); i++ ) {
            MapPoint carPoint = findCarById(loadedPoints.get(i).uuid, carMarkers);
            // The car icon is 25 by 40 dp, converted to pixels by dpToPx for the scaled bitmap.
            int heightPx = dpToPx(40);
            int widthPx = dpToPx(25);

            if ( carPoint == null ) {
                MapPoint newPoint = new MapPoint();
                newPoint.uuid = loadedPoints.get(i).uuid;
                newPoint.lat = loadedPoints.get(i).lat;
                newPoint.lon = loadedPoints.get(i).lon;

                carOptions.position(new LatLng(newPoint.lat, newPoint.lon));
                Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap(), widthPx, heightPx, false);
                carOptions.rotation(loadedPoints.get(i).direction);
                carOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                newPoint.marker = map.addMarker(carOptions);

                carMarkers.add(newPoint);
            }   //if
            else {
                Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap(), widthPx, heightPx, false);
                carPoint.marker.setRotation(loadedPoints.get(i).direction);

                LatLng latLng = new LatLng(loadedPoints.get(i).lat, loadedPoints.get(i).lon);
                // Exact comparison of the marker's position with the reply: any change in either
                // coordinate starts a 500 ms slide, while an identical position leaves the marker
                // still.
                if ( (carPoint.marker.getPosition().latitude != loadedPoints.get(i).lat) || (carPoint.marker.getPosition().longitude != loadedPoints.get(i).lon) )
                    animateMarker(carPoint.marker, latLng, false);

                carPoint.lat = loadedPoints.get(i).lat;
                carPoint.lon = loadedPoints.get(i).lon;
            }   //else
        }   //for

        //Удалить метки авто, которых больше нет в списке
        while ( index < carMarkers.size() ) {
            // After a removal the next entry shifts into the same index, so index advances only
            // past kept entries. Example: [a, b, c] checked against [b] removes a at 0, keeps b at
            // 0, then removes c at 1.
            if ( findCarById(carMarkers.get(index).uuid, loadedPoints) == null ) {
                carMarkers.get(index).marker.remove();
                carMarkers.remove(index);
                continue;
            }   //if
            index++;
        }   //while
    }   //updateCarMarkers

    /**
     * Puts a stored pickup time back into the pickers. The day value is the number of days from
     * today until the weekday matches, so today Friday and a Sunday pickup give 2. The hour is set
     * as it is, and the minute as its 5-minute index, so 37 gives 7, shown as 35.
     */
    private void restorePickupTime( Date dtTime ) {
        Date dtNow = new Date();

        int daysAhead = 0;
        while ( dtNow.getDay() != dtTime.getDay() ) {
            dtNow.setDate(dtNow.getDate()+1);
            daysAhead++;
        }   //while

        dayPicker.setValue(daysAhead);
        hourPicker.setValue(dtTime.getHours());
        minutePicker.setValue(dtTime.getMinutes()/5);
    }   //restorePickupTime

    /**
     * Main state step, called with a server reply or with null to rerun the screen logic for the
     * stored order. A reply is copied field by field into order and saved; then each status shows
     * or hides its sheet, chat button, timers and car marker, refits the camera on change, and
     * ended orders are deleted and the screen closed. It finishes with refreshViews.
     */
    private void applyOrderUpdate(JSONObject jOrderCurr)
    {
        Boolean bStatusChange = false;

        try {
            if ( jOrderCurr != null ) {
                // The status is compared before it is overwritten so a change is noticed; that
                // flag later drives the alarm and the camera refit.
                if ( !order.status.equals(jOrderCurr.getString("status")) ) {
                    bStatusChange = true;
                    order.status = jOrderCurr.getString("status");
                }   //if

                // getString and the other getters throw JSONException for a missing key, which
                // skips the rest of this try, including saveOrder and the Published and
                // non-Published handling, while the status sections after the catch still run.
                order.driverFullName = jOrderCurr.getString("pname");

                order.driverCarModel = jOrderCurr.getString("tmodel");
                order.driverCarMake = jOrderCurr.getString("tmarka");

                order.driverCarNumber = jOrderCurr.getString("gos_num");
                order.driverPhotoUrl = jOrderCurr.getString("url_photo");

                order.driverCarColor = jOrderCurr.getString("car_color");
                order.dialOrder = jOrderCurr.getInt("is_dial_order");

                // carLat and carLon receive the reply's lat and lon and serve as the
                // driver car position for the car marker and the camera fit. A latitude of exactly
                // 0 is read as "no position".
                order.carLat = (float) jOrderCurr.getDouble("lat");
                order.carLon = (float) jOrderCurr.getDouble("lon");

                order.driverPhone = jOrderCurr.getString("phone_dial");
                order.tripRoute = jOrderCurr.getString("route");

                // carDirection takes the server's direction value and is later passed to the car
                // marker the same way a nearby car's direction is. refreshViews shows the other
                // values.
                order.carDirection = (float)jOrderCurr.getDouble("direction");
                order.carDistance = jOrderCurr.getDouble("dist");
                order.carTime = jOrderCurr.getDouble("time");

                order.orderMoney = (float)jOrderCurr.getDouble("money_order");
                order.orderDistance = (float)jOrderCurr.getDouble("distance_order");

                order.extra = jOrderCurr.getString("extra");
                order.statusComment = jOrderCurr.getString("statuscomment");

                order.paymentType = jOrderCurr.getString("typepay");

                // cause_order refills order.options, the cancel reasons; each id goes to priority,
                // which the reason dialog later sends as cause_id. An empty array makes the close
                // button open the plain cancel dialog instead of the reason list.
                JSONArray causes = jOrderCurr.getJSONArray("cause_order");
                order.options.clear();

                for ( int i = 0; i < causes.length(); i++ ) {
                    OptionItem optionItem = new OptionItem();
                    optionItem.priority = causes.getJSONObject(i).getInt("id");
                    optionItem.name = causes.getJSONObject(i).getString("name");

                    order.options.add(optionItem);
                }   //for

                // Saved only when a reply was passed in; a call with null changes nothing stored.
                orderStore.saveOrder(order);
            }   //if

            // The alarm plays once for each applied reply that brings a new status.
            if ( bStatusChange )
                playAlarm();

            // driverPhotoState tracks the driver photo: 0 means not requested, 1 means loading and 2
            // means loaded into driverPhotoBitmap. The task starts only from state 0, so each photo URL
            // is fetched once until the Published branch resets the state.
            if ( !order.driverPhotoUrl.equals("") && order.driverPhotoState == 0 ) {
                new CarGoesToPassenger.PhotoLoadTask(1).execute(new String[]{order.driverPhotoUrl});
                order.driverPhotoState = 1;
            }   //if

            // Published: the driver photo and car position are cleared and the car marker hidden,
            // all chat buttons are hidden, the auction list and search sheet are shown with the
            // saved peek height, and the nearby-car poll, the radar ticks and the radar circles
            // are started when not already present.
            if ( order.status.equals("Published") ) {
                order.driverPhotoUrl = "";
                order.driverPhotoState = 0;
                order.driverPhotoBitmap = null;

                if ( order.carMarker != null )
                    order.carMarker.setVisible(false);

                order.carLat = 0.0F;
                order.carLon = 0.0F;

                FloatingActionButton chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_driver);
                chatButton.setVisibility(View.INVISIBLE);

                chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_pass);
                chatButton.setVisibility(View.INVISIBLE);

                chatButton = (FloatingActionButton)findViewById(R.id.chat_in_cab);
                chatButton.setVisibility(View.INVISIBLE);

                View viewCurr = findViewById(R.id.find_car_main);
                ListView listView = (ListView)findViewById(R.id.driver_auction_list);
                if ( listView.getVisibility() == View.INVISIBLE ) {
                    listView.setVisibility(View.VISIBLE);
                }   //if

                if ( viewCurr.getVisibility() == View.INVISIBLE ) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);
                    behavior.setPeekHeight(findCarPeekHeight);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    viewCurr.setVisibility(View.VISIBLE);
                }   //if

                // First request goes out at once, then every 15 s, sending the pickup coordinates
                // read from order at each run.
                if ( nearCarTimer == null ) {
                    nearCarTimer = new Timer();

                    nearCarTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new TaxiApiTask(CarGoesToPassenger.this, messageHandler)
                                    .execute(new String[]{"GetNearCar", "" + order.pickupLatitude, "" + order.pickupLongitude});
                        }
                    }, 0L, 15000L);
                }   //if

                if ( animationTimer == null ) {
                    animationTimer = new Timer();

                    // Only posts a message from the timer thread; the radius change itself happens
                    // in messageHandler on the main thread, where map objects may be changed.
                    animationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message m = new Message();
                            m.arg1 = 4;
                            m.setData(new Bundle());
                            CarGoesToPassenger.this.messageHandler.sendMessage(m);
                        }
                    }, 0L, 40L);
                }   //if

                // The three circles share a centre and start at radarRadius, two thirds of it and
                // one third of it. For 300 that gives 300, 200 and 100. They are drawn only once
                // the map exists, so if the map is not yet ready they appear on a later update.
                if ( (map != null) && (order.outerRadarCircle == null) ) {
                    int radarColor = getResources().getColor(R.color.white_transparent);

                    CircleOptions circleOpt = new CircleOptions();
                    circleOpt.center(new LatLng(order.pickupLatitude, order.pickupLongitude));
                    circleOpt.radius((double) order.radarRadius);
                    circleOpt.fillColor(radarColor);
                    circleOpt.strokeColor(Color.TRANSPARENT);
                    order.outerRadarCircle = map.addCircle(circleOpt);

                    circleOpt = new CircleOptions();
                    circleOpt.center(new LatLng(order.pickupLatitude, order.pickupLongitude));
                    circleOpt.radius((double) (order.radarRadius/3*2));
                    circleOpt.fillColor(radarColor);
                    circleOpt.strokeColor(Color.TRANSPARENT);
                    order.middleRadarCircle = map.addCircle(circleOpt);

                    circleOpt = new CircleOptions();
                    circleOpt.center(new LatLng(order.pickupLatitude, order.pickupLongitude));
                    circleOpt.radius((double) (order.radarRadius/3));
                    circleOpt.fillColor(radarColor);
                    circleOpt.strokeColor(Color.TRANSPARENT);
                    order.innerRadarCircle = map.addCircle(circleOpt);
                }   //if

                // In auction mode offer_drivers replaces order.drivers. Each offer inherits the
                // photo and photo state of the previous offer with the same pers_uuid, so a photo
                // loaded once is kept across polls, and any pers_uuid not seen before collapses
                // the sheet and plays the alarm.
                if ( order.auctionEnabled && (jOrderCurr != null) ) {
                    Boolean bAddNewDriver = false;
                    ArrayList<DriverOffer> newDrivers = new ArrayList<>();
                    JSONArray jsonArray = jOrderCurr.getJSONArray("offer_drivers");
                    for ( int i = 0; i < jsonArray.length(); i++ ) {
                        DriverOffer driverItem = new DriverOffer();
                        driverItem.persUuid = jsonArray.getJSONObject(i).getString("pers_uuid");
                        driverItem.rating = jsonArray.getJSONObject(i).getString("rating");
                        driverItem.photoUrl = jsonArray.getJSONObject(i).getString("url_photo");
                        driverItem.blocked = jsonArray.getJSONObject(i).getInt("is_block");
                        driverItem.driverName = jsonArray.getJSONObject(i).getString("fio");
                        driverItem.carModel = jsonArray.getJSONObject(i).getString("car_info");
                        driverItem.distance = jsonArray.getJSONObject(i).getString("distance");
                        driverItem.offerMoney = jsonArray.getJSONObject(i).getString("offer_money");

                        //Поиск в кэше
                        DriverOffer cacheDriver = findOfferDriver(driverItem.persUuid);
                        if ( cacheDriver != null ) {
                            driverItem.photo = cacheDriver.photo;
                            driverItem.photoState = cacheDriver.photoState;
                        }   //if
                        else
                            bAddNewDriver = true;

                        newDrivers.add(driverItem);
                    }   //for

                    // The existing list is cleared and refilled, then the adapter is notified and
                    // the list height measured again for the new rows.
                    order.drivers.clear();
                    order.drivers.addAll(newDrivers);
                    ((DriverListAdapter) listView.getAdapter()).notifyDataSetChanged();
                    CarGoesToPassenger.sizeListToContent(listView);

                    if ( bAddNewDriver ) {
                        viewCurr = findViewById(R.id.find_car_main);
                        BottomSheetBehavior.from(viewCurr).setState(BottomSheetBehavior.STATE_COLLAPSED);
                        playAlarm();
                    }   //if
                }   //if
            }   //if
            else {
                // Any status other than Published: the auction list and search sheet are hidden,
                // the sheet's peek height saved for a later return, both search timers stopped,
                // the nearby-car markers removed and the radar circles taken off the map.
                ListView listView = (ListView)findViewById(R.id.driver_auction_list);
                View viewCurr = findViewById(R.id.find_car_main);
                if ( listView.getVisibility() == View.VISIBLE )
                    listView.setVisibility(View.INVISIBLE);
                if ( viewCurr.getVisibility() == View.VISIBLE ) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);
                    findCarPeekHeight = behavior.getPeekHeight();
                    behavior.setPeekHeight(0);
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    viewCurr.setVisibility(View.INVISIBLE);
                }   //if

                if ( nearCarTimer != null ) {
                    nearCarTimer.cancel();
                    nearCarTimer = null;
                    animationTimer.cancel();
                    animationTimer = null;

                    for ( int index = 0; index < carMarkers.size(); index++ ) {
                        carMarkers.get(index).marker.remove();
                    }   //for

                    carMarkers.clear();
                }   //if

                // The three circles are created together, so checking outerRadarCircle alone is enough to
                // know the other two exist.
                if ( order.outerRadarCircle != null  ) {
                    order.outerRadarCircle.remove();
                    order.outerRadarCircle = null;
                    order.middleRadarCircle.remove();
                    order.middleRadarCircle = null;
                    order.innerRadarCircle.remove();
                    order.innerRadarCircle = null;
                }   //if
            }   //else
        }   //try
        catch ( JSONException e ) {
            e.printStackTrace();
        }

        // CarOnTheWayToPassenger: only the first chat button and the wait-car sheet are shown, the
        // driver car marker is shown and slid to the new position when carLat is non-zero, the
        // camera frames pickup and car on a status or comment change, and any car search still
        // running is stopped.
        if ( order.status.equals("CarOnTheWayToPassenger") ) {
            FloatingActionButton chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_driver);
            chatButton.setVisibility(View.VISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_pass);
            chatButton.setVisibility(View.INVISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_in_cab);
            chatButton.setVisibility(View.INVISIBLE);

            View viewCurr = findViewById(R.id.wait_car_main);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);

            if ( viewCurr.getVisibility() == View.INVISIBLE ) {
                behavior.setPeekHeight(waitCarPeekHeight);
                viewCurr.setVisibility(View.VISIBLE);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }   //if

            // carMarker exists only after onMapReady; before that the car is not drawn, and the
            // first update after the map arrives draws it.
            if ( order.carMarker != null ) {
                if ( order.carLat != 0.0F ) {
                    order.carMarker.setVisible(true);
                    order.carMarker.setRotation(order.carDirection);

                    //Анимация перемещения маркера на карте к новой позиции
                    LatLng latLng = new LatLng(order.carLat, order.carLon);
                    animateMarker(order.carMarker, latLng, false);
                }   //if
                else {
                    order.carMarker.setVisible(false);
                }   //else
            }   //if

            // A statusComment that differs from what startMarker.getTitle() returns also counts as a change,
            // so a new status comment refits the camera just like a status change does.
            if ( order.startMarker != null ) {
                if ( !order.statusComment.equals(order.startMarker.getTitle()) )
                    bStatusChange = true;
                order.startMarker.setTitle(order.statusComment);
            }   //if

            if ( bStatusChange ) {
                // Fits the pickup point and the car position.
                fitCameraToRoute(order.pickupLatitude, order.pickupLongitude, order.carLat, order.carLon);
            }   //if

            // The non-Published branch above normally stops the search already, but it sits inside
            // the try and is skipped when a reply lacks a key, so the same cleanup is repeated
            // here.
            if (nearCarTimer != null ) {
                nearCarTimer.cancel();
                nearCarTimer = null;
                animationTimer.cancel();
                animationTimer = null;

                for ( int index = 0; index < carMarkers.size(); index++ ) {
                    carMarkers.get(index).marker.remove();
                }   //for

                carMarkers.clear();
            }   //if
        }   //if
        else {
            // Leaving this status hides its sheet after saving its peek height; a sheet that is
            // already hidden keeps the value saved earlier.
            View viewCurr = findViewById(R.id.wait_car_main);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);
            if ( viewCurr.getVisibility() == View.VISIBLE ) {
                waitCarPeekHeight = behavior.getPeekHeight();
                behavior.setPeekHeight(0);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                viewCurr.setVisibility(View.INVISIBLE);
            }   //if
        }   //else

        // CabWaitingForPassenger works like the previous block with the wait-pass sheet and the
        // second chat button.
        if ( order.status.equals("CabWaitingForPassenger") ) {
            FloatingActionButton chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_driver);
            chatButton.setVisibility(View.INVISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_pass);
            chatButton.setVisibility(View.VISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_in_cab);
            chatButton.setVisibility(View.INVISIBLE);

            View viewCurr = findViewById(R.id.wait_pass_main);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);

            if ( (viewCurr != null) && (viewCurr.getVisibility() == View.INVISIBLE) ) {
                    behavior.setPeekHeight(waitPassPeekHeight);
                    viewCurr.setVisibility(View.VISIBLE);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }   //if

            if ( order.carMarker != null ) {
                if ( order.carLat != 0.0F ) {
                    order.carMarker.setVisible(true);
                    order.carMarker.setRotation(order.carDirection);

                    //Анимация перемещения маркера на карте к новой позиции
                    LatLng latLng = new LatLng(order.carLat, order.carLon);
                    animateMarker(order.carMarker, latLng, false);
                }   //if
                else
                    order.carMarker.setVisible(false);
            }   //if

            if ( order.startMarker != null ) {
                if ( !order.statusComment.equals(order.startMarker.getTitle()) )
                    bStatusChange = true;
                order.startMarker.setTitle(order.statusComment);
            }   //if

            if ( bStatusChange ) {
                fitCameraToRoute(order.pickupLatitude, order.pickupLongitude, order.carLat, order.carLon);
            }   //if

            if (nearCarTimer != null ) {
                nearCarTimer.cancel();
                nearCarTimer = null;
                animationTimer.cancel();
                animationTimer = null;

                for ( int index = 0; index < carMarkers.size(); index++ ) {
                    carMarkers.get(index).marker.remove();
                }   //for

                carMarkers.clear();
            }   //if
        }   //if
        else {
            View viewCurr = findViewById(R.id.wait_pass_main);
            if ( (viewCurr != null) && (viewCurr.getVisibility() == View.VISIBLE) ) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);
                waitPassPeekHeight = behavior.getPeekHeight();
                behavior.setPeekHeight(0);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                viewCurr.setVisibility(View.INVISIBLE);
            }   //if
        }   //else

        // PassengerInCab: the third chat button and the in-cab sheet are shown, and the car marker
        // and car search are handled as in the other driver statuses.
        if ( order.status.equals("PassengerInCab") ) {
            FloatingActionButton chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_driver);
            chatButton.setVisibility(View.INVISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_pass);
            chatButton.setVisibility(View.INVISIBLE);

            chatButton = (FloatingActionButton)findViewById(R.id.chat_in_cab);
            chatButton.setVisibility(View.VISIBLE);

            View viewCurr = findViewById(R.id.in_cab_main);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);

            if ( (viewCurr != null) && (viewCurr.getVisibility() == View.INVISIBLE) ) {
                    behavior.setPeekHeight(inCabPeekHeight);
                    viewCurr.setVisibility(View.VISIBLE);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }   //if

            if ( order.carMarker != null ) {
                if ( order.carLat != 0.0F ) {
                    order.carMarker.setVisible(true);
                    order.carMarker.setRotation(order.carDirection);

                    //Анимация перемещения маркера на карте к новой позиции
                    LatLng latLng = new LatLng(order.carLat, order.carLon);
                    animateMarker(order.carMarker, latLng, false);
                }   //if
                else
                    order.carMarker.setVisible(false);
            }   //if

            if ( order.startMarker != null ) {
                if ( !order.statusComment.equals(order.startMarker.getTitle()) )
                    bStatusChange = true;
                order.startMarker.setTitle(order.statusComment);
            }   //if

            if ( bStatusChange ) {
                // Here the camera frames the first stop and the car rather than the pickup, so
                // order.stops must hold at least one entry when this status changes or get(0)
                // throws.
                fitCameraToRoute((float) order.stops.get(0).lat, (float) order.stops.get(0).lon, order.carLat, order.carLon);
            }   //if

            if (nearCarTimer != null ) {
                nearCarTimer.cancel();
                nearCarTimer = null;
                animationTimer.cancel();
                animationTimer = null;

                for ( int index = 0; index < carMarkers.size(); index++ ) {
                    carMarkers.get(index).marker.remove();
                }   //for

                carMarkers.clear();
            }   //if
        }   //if
        else {
            View viewCurr = findViewById(R.id.in_cab_main);
            if ( (viewCurr != null) && (viewCurr.getVisibility() == View.VISIBLE) ) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(viewCurr);
                inCabPeekHeight = behavior.getPeekHeight();
                behavior.setPeekHeight(0);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                viewCurr.setVisibility(View.INVISIBLE);
            }   //if
        }   //else

        // Ended orders: the stored order is deleted and the activity finishes. finish only
        // schedules the close, so the later checks and refreshViews still run in this call.
        if ( order.status.equals("CanceledByUser") ) {
            setTitle("Снять");
            orderStore.deleteOrder(order.orderUuid);
            finish();
        }   //if

        if ( order.status.equals("CanceledByTaxistation") ) {
            setTitle("Снять");
            orderStore.deleteOrder(order.orderUuid);
            finish();
        }   //if

        if ( order.status.equals("Expired") ) {
            setTitle("Срыв заказа");
            orderStore.deleteOrder(order.orderUuid);
            finish();
        }   //if

        // Completed: status polling stops, then the finish screen opens at most once per stored
        // order. Its result under request code 4 closes this screen through onActivityResult.
        if ( order.status.equals("Completed") ) {
            setTitle(getString(R.string.InfoMessage52));

            //Останов таймера
            pollTimer.cancel();

            // confOrder 2 marks that the finish screen was opened. It is stored through
            // updateOrderConfirm, so later Completed replies, or a reopened screen, do not open it
            // again.
            if ( order.confOrder != 2 ) {
                order.confOrder = 2;
                orderStore.updateOrderConfirm(order.orderUuid, 2);

                Intent intent = new Intent(this, mFinishOrder.class);
                intent.putExtra("StatusComment", order.statusComment);
                intent.putExtra("puuid", order.driverUuid);
                intent.putExtra("dci", order.comment);
                intent.putExtra("route", order.tripRoute);
                intent.putExtra("pname", order.driverFullName);
                intent.putExtra("tmodel", order.driverCarModel);
                intent.putExtra("tmarka", order.driverCarMake);
                intent.putExtra("numzakaz", order.orderNumber);
                intent.putExtra("extra", order.extra);
                intent.putExtra("typepay", order.paymentType);
                intent.putExtra("UUID_ID", order.orderUuid);

                CarGoesToPassenger.this.startActivityForResult(intent, 4);
            }   //if
        }   //if

        refreshViews();
    }   //applyOrderUpdate


    /**
     * Looks up the previous auction offer by pers_uuid in order.drivers. It is called before that
     * list is replaced, so old photos can be carried over, and returns null for a driver who made
     * no offer before.
     */
    private DriverOffer findOfferDriver( String persUuid) {
        for ( int i = 0; i < order.drivers.size(); i++) {
            if ( persUuid.equals(order.drivers.get(i).persUuid) )
                return order.drivers.get(i);
        }   //for

        return null;
    }

    /**
     * Same measurement as sizeListToContent but without the 100 extra pixels; onCreate uses it for
     * the address lists and the driver list.
     */
    public static void sizeListToContentCompact( ListView listView ) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;
        int i = 0;

        for (; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }   //if
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }   //for
        totalHeight += listView.getDividerHeight()*i;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }   //sizeListToContentCompact

    /**
     * With sendNow set the nearest-time string is shown. Otherwise the time is formatted as HH:mm,
     * with the day of the month in front when the weekday differs from today's. Example: today
     * Monday and a pickup on Tuesday the 14th at 09:05 gives 14 09:05.
     */
    private String formatPickupTime() {
        if ( order.sendNow )
            return getString(R.string.NearestTime);
        else {
            String sTemplate = "HH:mm";
            Date dtNow = new Date();
            if ( order.pickupTime.getDay() != dtNow.getDay() )
                sTemplate = "dd HH:mm";
            return (new SimpleDateFormat(sTemplate).format(order.pickupTime));
        }
    }

    /**
     * Signals an order event as the preferences say. AlarmVibro, default true, vibrates for 200
     * ms. AlarmSound selects the sound: default means the system notification sound, Silent means
     * none, and any other value is parsed as a ringtone URI. A sound still playing is stopped
     * before the new one starts.
     */
    private void playAlarm()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CarGoesToPassenger.this);
        Boolean bAlarmSwitch = settings.getBoolean("AlarmVibro", true);
        String sSoundName = settings.getString("AlarmSound", "default");

        if ( bAlarmSwitch ) {
            Vibrator v = (Vibrator) CarGoesToPassenger.this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        }   //if

        Log.e("iTaxi", "AlarmSound:" + sSoundName);
        if ( !sSoundName.equals("Silent") ) {
            if (alarmRingtone != null) {
                alarmRingtone.stop();
            }   //if

            alarmRingtone = RingtoneManager.getRingtone(CarGoesToPassenger.this, (sSoundName.equals("default")) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sSoundName));
            alarmRingtone.play();
            lastAlarmTime = System.currentTimeMillis();

            Log.e("iTaxi", "StartPlay");
            // A helper thread stops this ringtone after 2 s, so each sound is cut to about two
            // seconds; it leaves alarmRingtone, which a later alarm may already hold, alone.
            final Ringtone ringtone = alarmRingtone;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ringtone.stop();
                }   //run
            }).start();
        }   //if

    }   //playAlarm

    /**
     * Fills the map once it is ready: it turns off the toolbar and controls, draws the pickup
     * marker lettered A and stop markers lettered B to G, sets the pickup title by auction mode,
     * and adds the hidden driver car marker before centring on the pickup. When a lettered icon
     * cannot be made, the error goes to a snackbar and the plain car icon is used.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // setMyLocationEnabled is declared to throw SecurityException without location permission,
        // so the call is guarded even though it turns the layer off; the exception is ignored.
        try {
            map.setMyLocationEnabled(false);
        }
        catch ( SecurityException exSecurity ) {
        }

        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        //Метка точки подачи
        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(order.pickupLatitude, order.pickupLongitude));

        // The find_point image is rendered into its drawing cache, whose bitmap then serves as the
        // canvas for the letter; measure and layout give it a size even before it is laid out on
        // screen.
        ImageView findPoint = (ImageView) findViewById(R.id.find_point);
        try {
            findPoint.setDrawingCacheEnabled(true);
            findPoint.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            findPoint.layout(0, 0, findPoint.getMeasuredWidth(), findPoint.getMeasuredHeight());
            findPoint.buildDrawingCache();
            Bitmap drawingCache = findPoint.getDrawingCache();

            Canvas canvas = new Canvas(drawingCache);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setTextSize(getResources().getDisplayMetrics().density * 20.0F);
            // The text is centred horizontally with its baseline at 3.3/7 of the height, and the
            // division by 7 is done on integers first: a 140 px high image gives 140 / 7 = 20, and
            // 20 × 3.3 = 66.
            int textX = canvas.getWidth() / 2;
            int textY = (int) ((double) (canvas.getHeight() / 7) * 3.3);

            paint.getTextBounds("A", 0, 1, new Rect());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("A", textX, textY, paint);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawingCache));
            order.startMarker = map.addMarker(markerOptions);
        }
        catch ( Exception exMarker ) {
            showSnackbar(exMarker.getMessage());
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
            order.startMarker = map.addMarker(markerOptions);
        }

        //Метки промежуточных адресов
        String pointLetter = "A";
        for ( int i = 0; i < order.stops.size(); i++ ) {
            try {
                // The cache is switched off and on before each stop so buildDrawingCache produces
                // the image anew before this stop's letter is drawn.
                findPoint.setDrawingCacheEnabled(false);
                findPoint.setDrawingCacheEnabled(true);
                findPoint.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                findPoint.layout(0, 0, findPoint.getMeasuredWidth(), findPoint.getMeasuredHeight());
                findPoint.buildDrawingCache();
                Bitmap drawingCache = findPoint.getDrawingCache();

                markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(order.stops.get(i).lat, order.stops.get(i).lon));

                // Letters follow the stop index, B for the first stop through G for the sixth; a
                // seventh stop or later matches none of the checks and keeps G.
                if ( i == 0 )
                    pointLetter = "B";
                if ( i == 1 )
                    pointLetter = "C";
                if ( i == 2 )
                    pointLetter = "D";
                if ( i == 3 )
                    pointLetter = "E";
                if ( i == 4 )
                    pointLetter = "F";
                if ( i == 5 )
                    pointLetter = "G";

                Canvas canvas = new Canvas(drawingCache);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setTextSize(getResources().getDisplayMetrics().density * 20.0F);
                int textX = canvas.getWidth() / 2;
                int textY = (int) ((double) (canvas.getHeight() / 7) * 3.3);

                Rect textBounds = new Rect();
                paint.getTextBounds(pointLetter, 0, pointLetter.length(), textBounds);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(pointLetter, textX, textY, paint);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawingCache));
                order.stops.get(i).marker = map.addMarker(markerOptions);
            }
            catch ( Exception exMarker ) {
                showSnackbar(exMarker.getMessage());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
                order.stops.get(i).marker = map.addMarker(markerOptions);
            }
        }   //for

        // startMarker is set by either the normal or the fallback path above, so its title can be
        // set here.
        if ( order.auctionEnabled )
            order.startMarker.setTitle(getString(R.string.InfoMessage2_1));
        else
            order.startMarker.setTitle(getString(R.string.InfoMessage2));

        map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

        //Метка авто водителя
        MarkerOptions carOptions = new MarkerOptions();
        int heightPx = dpToPx(40);
        int widthPx = dpToPx(25);
        // Placed at the stored car position and hidden; applyOrderUpdate shows it only in the
        // driver statuses and only while carLat is non-zero.
        carOptions.position(new LatLng(order.carLat, order.carLon));
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap(), widthPx, heightPx, false);
        // The car marker starts at the stored car position with carDirection as its direction. It is
        // passed false right away and used again from applyOrderUpdate.
        carOptions.rotation(order.carDirection);
        carOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        order.carMarker = map.addMarker(carOptions);
        order.carMarker.setVisible(false);

        CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
        LatLng latLng;
        // A zero pickupLatitude means no pickup latitude, so the AppConfig default is used instead.
        if ( order.pickupLatitude != 0.0F )
            latLng = new LatLng(new Double(order.pickupLatitude), new Double(order.pickupLongitude));
        else
            latLng = new LatLng(new Double(AppConfig.defaultLat), new Double(AppConfig.defaultLon));

        // moveCamera jumps without animation for the first view, at zoom 15.
        cameraPosition = positionBuilder.target(latLng).zoom(15.0F).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Only the labels are refreshed here; the radar circles and the car position wait for the
        // next applyOrderUpdate, which then finds map set.
        refreshViews();
    }   //onMapReady

    /**
     * Downloads the driver photo off the main thread. Back on the main thread it stores the bitmap
     * in order, sets driverPhotoState to 2 and reruns applyOrderUpdate with null, whose
     * refreshViews puts the photo into the three driver panels.
     */
    private class PhotoLoadTask extends AsyncTask {

        int photoSlot = 0;

        public PhotoLoadTask(int slot) {
            this.photoSlot = slot;
        }

        protected Bitmap loadBitmap(String... urls) {

            String photoUrl = urls[0];

            // A URL with neither http: nor https: anywhere in it is taken as relative to
            // AppConfig.photoSite, and spaces are then encoded as %20. Example: drivers/a b.jpg
            // becomes photoSite followed by //drivers/a%20b.jpg.
            if ( (photoUrl.indexOf("http:") == -1) && (photoUrl.indexOf("https:") == -1) )
                photoUrl = AppConfig.photoSite + "//" + photoUrl;

            try {
                //Открытие потока
                String loadUrl = photoUrl.replace( " ", "%20" );
                Log.d("iTaxi", "StartLoad: " + loadUrl);
                InputStream photoStream = new URL(loadUrl).openStream();
                // decodeStream returns null for data it cannot decode; that null is returned like
                // a bitmap and reaches applyPhoto.
                Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
                photoStream.close();
                if ( bitmap != null )
                    Log.d("iTaxi", "FinishLoad: " + loadUrl);
                else
                    Log.d("iTaxi", "FinishLoad ERROR ");
                return bitmap;
            }
            catch (Exception e) {
                //Вывод сообщения
                Log.e("iTaxi", e.getMessage());
                return null;
            }
        }    //loadBitmap

        protected void applyPhoto (Bitmap bitmap) {
            try {
                order.driverPhotoBitmap = bitmap;
                // State 2 is set even when the bitmap is null, so a failed download is not started
                // again for the same order state.
                order.driverPhotoState = 2;

                applyOrderUpdate(null);
            }       //try
            catch ( Exception exOrderCurr ) {
                Log.e("iTaxi", exOrderCurr.getMessage());
            }
        }    //applyPhoto

        /**
         * doInBackground runs on a worker thread; onPostExecute then hands its result to
         * applyPhoto on the main thread, where views and map markers may be changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            applyPhoto((Bitmap)bitmap);
        }
    }   //PhotoLoadTask

    /**
     * Slides a marker in a straight line from where it is to toPosition over 500 ms, stepping
     * every 16 ms on the main thread. Each step mixes the two points by t = elapsed / 500, so at
     * 250 ms the marker is halfway: from (10, 20) to (12, 24) it sits at (11, 22).
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        // new Handler() binds to the calling thread's looper, so callers must be on the main
        // thread; both callers here run from messageHandler or lifecycle code.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        // The start point is taken from the marker through the map projection to screen pixels and
        // back, which needs map to be set.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // The last step passes !hideMarker to marker.setVisible. Every caller here passes
                    // false.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }   //animateMarker


    /**
     * Shows a message at the bottom of the content view for 4 s, since setDuration overrides
     * LENGTH_LONG, in yellow 12 sp text on a dark grey bar.
     */
    public void showSnackbar(String message ) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(4000);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        TextView snackText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.YELLOW);
        snackText.setTextSize(12);
        snackbar.show();
    }   //showSnackbar

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleContextWrapper.wrap before the activity
        // attaches it, so resources and strings resolve through whatever context that returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }   //attachBaseContext

    /**
     * Converts dp to pixels using the screen's horizontal dpi over the 160 dpi baseline, rounded
     * to the nearest pixel: on a 320 xdpi screen 40 dp gives 80 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Rewrites the labels of all four panels from order: driver photo or placeholder, status text
     * as HTML, trip price and distance, car distance, driver and car details, pickup time, auction
     * step and price, requirement count and payment type, and then redraws the main address list.
     * It reads only order, so it can follow any change to it.
     */
    public void refreshViews() {
        TextView timePodachi = (TextView)findViewById(R.id.time_podachi);
        TextView timePodachiWaitCar = (TextView)findViewById(R.id.time_podachi_wait_car);
        TextView timePodachiWaitPass = (TextView)findViewById(R.id.time_podachi_wait_pass);
        TextView timePodachiInCab = (TextView)findViewById(R.id.time_podachi_in_cab);

        TextView equipments = (TextView)findViewById(R.id.equipments);
        TextView equipmentsWaitCar = (TextView)findViewById(R.id.equipments_wait_car);
        TextView equipmentsWaitPass = (TextView)findViewById(R.id.equipments_wait_pass);
        TextView equipmentsInCab = (TextView)findViewById(R.id.equipments_in_cab);

        TextView typePay = (TextView)findViewById(R.id.type_pay);
        TextView typePayWaitCar = (TextView)findViewById(R.id.type_pay_wait_car);
        TextView typePayWaitPass = (TextView)findViewById(R.id.type_pay_wait_pass);
        TextView typePayInCab = (TextView)findViewById(R.id.type_pay_in_cab);

        TextView textStatusOrder = (TextView)findViewById(R.id.text_status_order);

        TextView textIncMoney = (TextView)findViewById(R.id.text_inc_money);
        TextView textMoney = (TextView)findViewById(R.id.text_money);
        TextView textAddMoney = (TextView)findViewById(R.id.text_add_money);
        TextView textDecMoney = (TextView)findViewById(R.id.text_dec_money);

        TextView fioDriverWaitCar = (TextView)findViewById(R.id.fio_driver_wait_car);
        TextView carMarkaWaitCar = (TextView)findViewById(R.id.car_marka_wait_car);
        TextView carColorWaitCar = (TextView)findViewById(R.id.car_color_wait_car);

        TextView fioDriverWaitPass = (TextView)findViewById(R.id.fio_driver_wait_pass);
        TextView carMarkaWaitPass = (TextView)findViewById(R.id.car_marka_wait_pass);
        TextView carColorWaitPass = (TextView)findViewById(R.id.car_color_wait_pass);

        TextView fioDriverInCab = (TextView)findViewById(R.id.fio_driver_in_cab);
        TextView carMarkaInCab = (TextView)findViewById(R.id.car_marka_in_cab);
        TextView carColorInCab = (TextView)findViewById(R.id.car_color_in_cab);
        TextView moneyInCab = (TextView)findViewById(R.id.money_in_cab);
        TextView distanceInCab = (TextView)findViewById(R.id.distance_in_cab);

        TextView carDistanceWaitCar = (TextView)findViewById(R.id.car_distance_wait_car);
        TextView carDistanceWaitPass = (TextView)findViewById(R.id.car_distance_wait_pass);
        TextView carDistanceInCab = (TextView)findViewById(R.id.car_distance_in_cab);

        RoundedImageView driverPhotoWaitCar = (RoundedImageView)findViewById(R.id.driver_photo_wait_car);
        RoundedImageView driverPhotoWaitPass = (RoundedImageView)findViewById(R.id.driver_photo_wait_pass);
        RoundedImageView driverPhotoInCab = (RoundedImageView)findViewById(R.id.driver_photo_in_cab);

        Button exitPass = (Button)findViewById(R.id.exit_pass);

        //Заполнить фото водителя
        if ( order.driverPhotoState == 2 ) {
            driverPhotoWaitCar.setImageBitmap(order.driverPhotoBitmap);
            driverPhotoWaitPass.setImageBitmap(order.driverPhotoBitmap);
            driverPhotoInCab.setImageBitmap(order.driverPhotoBitmap);
        }   //if
        else {
            driverPhotoWaitCar.setImageResource(R.drawable.profile);
            driverPhotoWaitPass.setImageResource(R.drawable.profile);
            driverPhotoInCab.setImageResource(R.drawable.profile);
        }   //else

        //Статус заказа
        textStatusOrder.setText(Html.fromHtml(order.statusComment));

        //Стоимость
        moneyInCab.setText(getString(R.string.PreCalcTrf).replace("@P1", ""+order.orderMoney)+AppConfig.currency);
        distanceInCab.setText(order.orderDistance + " km");

        //Расстояние
        if ( order.carDistance > 0.0 ) {
            carDistanceWaitCar.setText(order.carDistance + " km");
            carDistanceWaitPass.setText(order.carDistance + " km");
            carDistanceInCab.setText(order.carDistance + " km");
        }   //if
        else {
            carDistanceWaitCar.setText("");
            carDistanceWaitPass.setText("");
            carDistanceInCab.setText("");
        }   //else

        // dialOrder 1 turns the exit button light grey; other values leave its background
        // unchanged.
        if ( order.dialOrder == 1 )
            exitPass.setBackgroundColor(Color.LTGRAY);

        fioDriverWaitCar.setText(order.driverFullName);
        carMarkaWaitCar.setText(order.driverCarMake + " " + order.driverCarModel + " " + order.driverCarNumber);
        carColorWaitCar.setText(order.driverCarColor);

        fioDriverWaitPass.setText(order.driverFullName);
        carMarkaWaitPass.setText(order.driverCarMake + " " + order.driverCarModel + " " + order.driverCarNumber);
        carColorWaitPass.setText(order.driverCarColor);

        fioDriverInCab.setText(order.driverFullName);
        carMarkaInCab.setText(order.driverCarMake + " " + order.driverCarModel + " " + order.driverCarNumber);
        carColorInCab.setText(order.driverCarColor);

        timePodachi.setText(formatPickupTime());
        timePodachiWaitCar.setText(formatPickupTime());
        timePodachiWaitPass.setText(formatPickupTime());
        timePodachiInCab.setText(formatPickupTime());

        textIncMoney.setText("+"+order.auctionStep);
        textDecMoney.setText("-"+order.auctionStep);

        // With auctionEnabled set, auctionMoney is the price on offer. Otherwise basePrice is the
        // base price and auctionMoney the extra, shown with a plus sign.
        if ( order.auctionEnabled ) {
            textMoney.setText((getString(R.string.TradeAuctionMoney)+AppConfig.currency).replace("@P1", ""+order.auctionMoney));
            textAddMoney.setVisibility(View.INVISIBLE);
        }   //if
        else {
            textMoney.setText((getString(R.string.PreCalcTrf)+AppConfig.currency).replace("@P1", ""+order.basePrice));
            textAddMoney.setText("+" + order.auctionMoney);
            textAddMoney.setVisibility(View.VISIBLE);
        }

        // Requirements are shown as a count in brackets, for example (3) for three entries in
        // order.history.
        equipments.setText("("+order.history.size()+")");
        equipmentsWaitCar.setText("("+order.history.size()+")");
        equipmentsWaitPass.setText("("+order.history.size()+")");
        equipmentsInCab.setText("("+order.history.size()+")");

        // Each known payment type sets the main label and the other three panels copy its text; an
        // unknown type leaves the previous text in all four.
        if ( order.paymentType.equals("card") ) {
            String cardName = order.cardCaption;
            if ( cardName.indexOf("[") > 0 )
                cardName = cardName.substring(0, cardName.indexOf("["));
            typePay.setText(getResources().getString(R.string.TypePayCard));
        }   //if
        if ( order.paymentType.equals("cash") )
            typePay.setText(getResources().getString(R.string.TypePayCash));
        if ( order.paymentType.equals("cashless") )
            typePay.setText(getResources().getString(R.string.TypePayCashless));
        if ( order.paymentType.equals("points") )
            typePay.setText(getResources().getString(R.string.TypePayPoints));

        typePayWaitCar.setText(typePay.getText().toString());
        typePayWaitPass.setText(typePay.getText().toString());
        typePayInCab.setText(typePay.getText().toString());

        ((AddressListReadOnlyAdapter) ((ListView) CarGoesToPassenger.this.findViewById(R.id.addr_order)).getAdapter()).notifyDataSetChanged();
    }   //refreshViews

    /**
     * Only request code 4, the finish screen, is handled: this screen returns result 10 to its
     * caller and closes. Results from the chat (5) and requirements (6) screens are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 4 ) {
            Intent intentData = new Intent();
            Bundle bundleData = new Bundle();

            intentData.putExtras(bundleData);
            setResult(10, intentData);
            finish();
        }   //if
    }

    /**
     * A second back press within 2 s stops ScanTaxiService, finishes and moves the task to the
     * back; otherwise a hint is shown. Every press stores its time, so presses at 0, 2.5 and 3 s
     * show the hint twice and exit on the third.
     */
    @Override
    public void onBackPressed() {
        if ( lastBackPressTime + 2000 > System.currentTimeMillis() ) {
            super.onBackPressed();
            try {
                stopService(new Intent(this, ScanTaxiService.class));
            }
            catch ( Exception exCurr ) {
                Log.d("iTaxi", "JSON :" + exCurr.getMessage());
            }
            finish();
            moveTaskToBack(true);
        }   //if
        else
            CarGoesToPassenger.this.showSnackbar(getString(R.string.InfoMessage1));

        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Loads the order and finishes at once when none is stored, before any view, map request or
     * timer is set up. Otherwise it requests the map, wires the listeners shared by the four
     * panels, sizes the lists, expands every sheet, starts polling and runs applyOrderUpdate with
     * null so the sheet for the stored status appears before the first reply.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderStore = new OrderDatabase(this);

        setContentView(R.layout.form_car_to_pass_main);

        setTitle(R.string.InfoMessage59);

        order = orderStore.loadOrder();
        if ( order == null ) {
            finish();
            return;
        }   //if

        //Отобразить карту
        SupportMapFragment supportMapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync returns at once; onMapReady runs later on the main thread, after the rest of
        // onCreate.
        supportMapFragment.getMapAsync(this);

        FloatingActionButton closeButton = (FloatingActionButton)findViewById(R.id.CloseButton);
        closeButton.setTag(Integer.valueOf(initialState));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // With no cancel reasons loaded the plain confirm dialog is shown; otherwise the
                // user has to pick a reason from the list.
                if ( order.options.size() == 0 )
                    CarGoesToPassenger.this.showDialog(cancelOrderDialogId);
                else
                    CarGoesToPassenger.this.showDialog(causeDialogId);
            }
        });

        //Чат с водителем
        FloatingActionButton chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_driver);
        chatButton.setOnClickListener(chatClickListener);

        //Чат с водителем 2
        chatButton = (FloatingActionButton)findViewById(R.id.chat_wait_pass);
        chatButton.setOnClickListener(chatClickListener);

        //Чат с водителем 3
        chatButton = (FloatingActionButton)findViewById(R.id.chat_in_cab);
        chatButton.setOnClickListener(chatClickListener);

        //Обработчик телефона
        ImageButton imageButton = (ImageButton)findViewById(R.id.dial_driver_wait_pass);
        imageButton.setOnClickListener(dialClickListener);

        imageButton = (ImageButton)findViewById(R.id.dial_wait_car);
        imageButton.setOnClickListener(dialClickListener);

        imageButton = (ImageButton)findViewById(R.id.dial_in_car);
        imageButton.setOnClickListener(dialClickListener);

        //Адреса
        ListView listPropCtrl = (ListView) findViewById(R.id.addr_order);
        listPropCtrl.setAdapter(new AddressListReadOnlyAdapter(this, this.order));
        listPropCtrl.setOnItemClickListener(addressClickListener);

        //Высота listView по содержимому
        CarGoesToPassenger.sizeListToContentCompact(listPropCtrl);

        //Адреса 1
        listPropCtrl = (ListView) findViewById(R.id.addr_order_wait_car);
        // The three per-status address lists are null-checked, and each one gets its own adapter
        // over the same order plus the shared click listener.
        if ( listPropCtrl != null ) {
            listPropCtrl.setAdapter(new AddressListReadOnlyAdapter(this, this.order));
            listPropCtrl.setOnItemClickListener(addressClickListener);
            CarGoesToPassenger.sizeListToContentCompact(listPropCtrl);
        }   //if

        //Адреса 2
        listPropCtrl = (ListView) findViewById(R.id.addr_order_wait_pass);
        if ( listPropCtrl != null ) {
            listPropCtrl.setAdapter(new AddressListReadOnlyAdapter(this, this.order));
            listPropCtrl.setOnItemClickListener(addressClickListener);
            CarGoesToPassenger.sizeListToContentCompact(listPropCtrl);
        }   //if

        //Адреса 3
        listPropCtrl = (ListView) findViewById(R.id.addr_order_in_cab);
        if ( listPropCtrl != null ) {
            listPropCtrl.setAdapter(new AddressListReadOnlyAdapter(this, this.order));
            listPropCtrl.setOnItemClickListener(addressClickListener);
            CarGoesToPassenger.sizeListToContentCompact(listPropCtrl);
        }   //if

        //Водители
        listPropCtrl = (ListView) findViewById(R.id.driver_auction_list);
        listPropCtrl.setAdapter(new DriverListAdapter(this, this.order));
        CarGoesToPassenger.sizeListToContentCompact(listPropCtrl);

        // Every sheet starts expanded; applyOrderUpdate at the end of onCreate then hides those
        // that do not match the status.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.find_car_main));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        View sheet = findViewById(R.id.wait_car_main);
        if ( sheet != null ) {
            behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }   //if

        sheet = findViewById(R.id.wait_pass_main);
        if ( sheet != null ) {
            behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }   //if

        sheet = findViewById(R.id.in_cab_main);
        if ( sheet != null ) {
            behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }   //if

        //Нажатие на время подачи
        LinearLayout lin = (LinearLayout)findViewById(R.id.ButtonTimePodachi);
        lin.setOnClickListener(timeClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonTimePodachi_wait_car);
        lin.setOnClickListener(timeClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonTimePodachi_wait_pass);
        lin.setOnClickListener(timeClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonTimePodachi_in_cab);
        lin.setOnClickListener(timeClickListener);

        //Нажатие на требования к заказу
        lin = (LinearLayout)findViewById(R.id.ButtonEquip);
        lin.setOnClickListener(equipClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonEquip_wait_pass);
        lin.setOnClickListener(equipClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonEquip__wait_car);
        lin.setOnClickListener(equipClickListener);

        lin = (LinearLayout)findViewById(R.id.ButtonEquip__in_cab);
        lin.setOnClickListener(equipClickListener);

        //Нажатие на тип оплаты
        lin = (LinearLayout)findViewById(R.id.ButtonTypePay);
        lin.setOnClickListener(payTypeClickListener);

        //Нажатие на тип оплаты 2
        lin = (LinearLayout)findViewById(R.id.ButtonTypePay_wait_pass);
        lin.setOnClickListener(payTypeClickListener);

        //Нажатие на тип оплаты 1
        lin = (LinearLayout)findViewById(R.id.ButtonTypePay_wait_car);
        lin.setOnClickListener(payTypeClickListener);

        //Нажатие на тип оплаты 3
        lin = (LinearLayout)findViewById(R.id.ButtonTypePay_in_cab);
        lin.setOnClickListener(payTypeClickListener);

        //Поднять стоимость выбери водителя
        lin = (LinearLayout)findViewById(R.id.ButtonIncMoney);
        lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons only change the local value by auctionStep. Nothing
                // is sent until up_money_order is pressed.
                order.auctionMoney += order.auctionStep;
                CarGoesToPassenger.this.refreshViews();
            }
        });

        //Снизить стоимость выбери водителя
        lin = (LinearLayout)findViewById(R.id.ButtonDecMoney);
        lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowering never goes below 0: a price of 50 with a step of 100 becomes 0, while
                // 250 becomes 150.
                if ( order.auctionMoney-order.auctionStep < 0.0 )
                    order.auctionMoney = 0.0;
                else
                    order.auctionMoney -= order.auctionStep;

                CarGoesToPassenger.this.refreshViews();
            }
        });

        //Запросить текущую стоимость заказа
        lin = (LinearLayout)findViewById(R.id.ButtonMoney);
        // Asks for the current price with GetCurrentMoney; the reply sets auctionStep and the
        // price fields, and the progress bar is hidden when it arrives.
        lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                bar.setVisibility(View.VISIBLE);

                String requestBody = "";
                requestBody += "{";
                requestBody += "\"local_id\":\"" + order.localId + "\"";
                requestBody += "}";

                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"GetCurrentMoney", requestBody});
            }   //onClick
        });

        //Установить текущую стоимость заказа
        Button button = (Button)findViewById(R.id.up_money_order);
        // Sends the locally adjusted auctionMoney with SetCurrentMoney; the reply carries the same
        // price fields as GetCurrentMoney and overwrites the local value.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick( View view ) {
                ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                bar.setVisibility(View.VISIBLE);

                String requestBody = "";
                requestBody += "{";
                requestBody += "\"local_id\":\"" + order.localId + "\",";
                requestBody += "\"auction_money\":\"" + order.auctionMoney + "\"";
                requestBody += "}";

                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"SetCurrentMoney", requestBody});
            }
        });

        //Выйти из кабины
        button = (Button)findViewById(R.id.exit_pass);
        // Sends ConfOrderN1 with the current status; a done reply goes through applyOrderUpdate
        // like a status poll.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick( View view ) {
                ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_wait_pass);
                bar.setVisibility(View.VISIBLE);

                String requestBody = "";
                requestBody += "{";
                requestBody += "\"local_id\":\"" + order.localId + "\",";
                requestBody += "\"order_status\":\"" + order.status + "\"";
                requestBody += "}";

                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"ConfOrderN1", requestBody});
            }
        });

        //Запрос текущего статуса заказа
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs at once and then every 10 s; order.status is read at each run, so the
                // server receives the status last applied on this screen.
                String requestBody = "";
                requestBody += "{";
                requestBody += "\"local_id\":\"" + order.localId + "\",";
                requestBody += "\"order_status\":\"" + order.status + "\"";
                requestBody += "}";

                new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"ChkOrderN1", requestBody});
            }
        }, 0L, 10000L);

        applyOrderUpdate(null);
    }   //onCreate

    /**
     * Builds a dialog the first time its id is shown; the framework keeps it, so content that
     * changes between showings is set in onPrepareDialog. The cause and pay dialogs are removed
     * after use so they are rebuilt from current data next time.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog ret = null;

        if ( id == this.confOrderDialogId ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.InfoMessage46));
            LinearLayout viewLO = (LinearLayout)getLayoutInflater().inflate(R.layout.item_conf_order, null);
            TextView textMessage = (TextView)viewLO.findViewById(R.id.text_conf_order);
            // The status comment HTML is reduced to plain text for the message.
            textMessage.setText(Html.fromHtml(order.statusComment).toString());
            builder.setView(viewLO);
            builder.setPositiveButton(getString(R.string.InfoMessage47), confirmOrderListener);

            ret = builder.create();
        }   //if

        if ( id == this.cancelOrderDialogId ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LabelButton3);
            LinearLayout viewLO = (LinearLayout)getLayoutInflater().inflate(R.layout.item_conf_order, null);
            TextView textMessage = (TextView)viewLO.findViewById(R.id.text_conf_order);
            textMessage.setText(R.string.ConfCancelOrder);
            builder.setView(viewLO);
            builder.setPositiveButton(R.string.Button3CreditCardDialog, cancelOrderListener);
            builder.setNegativeButton(R.string.Button1CreditCardDialog, cancelOrderListener);

            ret = builder.create();
        }   //if

        if ( id == causeDialogId ) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            View viewLO = getLayoutInflater().inflate(R.layout.dialog_cause_break_order, (ViewGroup) findViewById(R.id.listView_cause_cancel_order));
            ListView listView = (ListView)viewLO.findViewById(R.id.listView_cause_cancel_order);
            builder.setView(viewLO);
            listView.setAdapter(new CancelCauseAdapter(this, order.options));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // removeDialog drops the kept dialog so the next opening builds the reason
                    // list from the options current at that time.
                    CarGoesToPassenger.this.removeDialog(causeDialogId);

                    String requestBody = "";
                    requestBody += "{";
                    requestBody += "\"local_id\":\"" + order.localId + "\",";
                    // cause_id is sent unquoted as a number: the priority of the chosen option,
                    // which holds the reason's id from cause_order.
                    requestBody += "\"cause_id\":" + order.options.get(position).priority;
                    requestBody += "}";

                    new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"CancelOrderN1", requestBody});
                    CarGoesToPassenger.this.refreshViews();

                }
            });
            builder.setNegativeButton(getString(R.string.LabelButton7), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CarGoesToPassenger.this.removeDialog(causeDialogId);
                }
            });

            ret = builder.create();
        }   //if

        if ( id == this.timeDialogId ) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle((CharSequence)null);
            LinearLayout viewLO = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_datetime, null);
            dayPicker = (NumberPicker) viewLO.findViewById(R.id.DayBookingTime);
            hourPicker = (NumberPicker) viewLO.findViewById(R.id.HourBookingTime);
            minutePicker = (NumberPicker) viewLO.findViewById(R.id.MinuteBookingTime);
            TextView textCaption = (TextView)viewLO.findViewById(R.id.time_dialog_caption);
            textCaption.setText(getString(R.string.SelTime));
            builder.setView(viewLO);
            builder.setNegativeButton(getString(R.string.LabelButton7), timeDialogListener);

            ret = builder.create();
        }   //if

        if ( id == this.payDialogId ) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.MainMenuTypePay);
            View viewLO = getLayoutInflater().inflate(R.layout.list_type_pays, (ViewGroup) findViewById(R.id.listView_type_pay));
            ListView listView = (ListView)viewLO.findViewById(R.id.listView_type_pay);
            builder.setView(viewLO);

            String bonusSum = PreferenceManager.getDefaultSharedPreferences(this).getString("bonus", "0");

            // Both lists are cleared first because this builder runs again each time after
            // removeDialog.
            payOptions.clear();
            creditCards.clear();
            OrderDatabase cardStore = new OrderDatabase(this);
            cardStore.loadClientCards(creditCards);

            // Only the services of the tariff whose name equals order.tariffName become options,
            // in service order.
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {
                if ( ((TMainClassApp) getApplication()).tariffs.get(i).name.equals(order.tariffName) ) {
                    for ( int j = 0; j < ((TMainClassApp) getApplication()).tariffs.get(i).services.size(); j++ ) {
                        PayOption payOption = new PayOption();
                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).name;
                        payOption.type = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).type;
                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).id;

                        // A card service with saved cards becomes one option per card. With three
                        // cards the first is added, the loop adds the second and third, the last
                        // is removed, and the common add below puts the third back, giving first,
                        // second, third. With one card its caption and id are set and the common
                        // add lists it.
                        if ( ( payOption.type.equals("card") ) && (creditCards.size() > 0) ) {
                            if ( creditCards.size() == 0 )
                                payOption.caption = getString(R.string.AddCreditCardButton);
                            else {
                                payOption.caption = creditCards.get(0).thirdValue + " [" + creditCards.get(0).secondValue + "]";
                                payOption.cardId = creditCards.get(0).firstValue;
                                if (creditCards.size() > 1) {
                                    payOptions.add(payOption);

                                    //Цикл по картам
                                    for (int k = 1; k < creditCards.size(); k++) {
                                        payOption = new PayOption();

                                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).name;
                                        payOption.type = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).type;
                                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).services.get(j).id;

                                        payOption.caption = creditCards.get(k).thirdValue + " [" + creditCards.get(k).secondValue + "]";
                                        payOption.cardId = creditCards.get(k).firstValue;
                                        payOptions.add(payOption);
                                    }

                                    //Удаляем последнюю запись
                                    payOptions.remove(payOptions.size() - 1);
                                }   //if
                            }   //else
                        }   //if

                        // A points option shows the bonus preference before the name, for example
                        // 120 followed by a space and the name; the preference defaults to 0.
                        if ( payOption.type.equals("points") )
                            payOption.caption = bonusSum + " " + payOption.name;

                        payOptions.add(payOption);
                    }   //for
                }   //if
            }   //for

            listView.setAdapter(new PayTypeAdapter(this, payOptions));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    CarGoesToPassenger.this.removeDialog(payDialogId);
                    // A card option with an empty cardId opens the card list screen and leaves the
                    // payment unchanged; any other choice is written to order and shown.
                    if ( payOptions.get(position).type.equals("card") ) {
                        if ( payOptions.get(position).cardId.equals("") ) {
                            Intent intent = new Intent(CarGoesToPassenger.this, FormListCreditCard.class);
                            startActivity(intent);
                        }   //if
                        else {
                            // The card caption goes to order.cardCaption and the card id to
                            // order.cardId. Non-card choices clear both to "".
                            order.paymentType = payOptions.get(position).type;
                            order.cardCaption = payOptions.get(position).caption;
                            order.cardId = payOptions.get(position).cardId;
                        }   //else
                    }   //if
                    else {
                        order.paymentType = payOptions.get(position).type;
                        order.cardCaption = "";
                        order.cardId = "";
                    }   //else

                    refreshViews();
                }   //onItemClick
            });
            builder.setNegativeButton(getString(R.string.LabelButton7), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CarGoesToPassenger.this.removeDialog(payDialogId);
                }
            });

            ret = builder.create();
        }   //if

        // Shows one chat message with the sender as title, or no title when it is empty, and
        // cannot be dismissed by back or an outside tap. The positive button asks for pending
        // messages with ChatGetMsgDriver; the negative one opens the chat screen.
        if ( id == chatDialogId ) {
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
            if ( !args.getString("Title").equals("") )
                builderDialog.setTitle(Html.fromHtml(args.getString("Title")));
            else
                builderDialog.setTitle(null);
            builderDialog.setMessage(Html.fromHtml(args.getString("Message")));
            builderDialog.setCancelable(false);
            builderDialog.setPositiveButton(Html.fromHtml("<b>"+getString(R.string.Close).toUpperCase()+"</b>"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel(); dialog.dismiss();

                            String requestBody = "";
                            requestBody += "{";
                            requestBody += "\"local_id\":\"" + order.localId + "\",";
                            requestBody += "\"order_status\":\"" + order.status + "\"";
                            requestBody += "}";

                            new TaxiApiTask(CarGoesToPassenger.this, messageHandler).execute(new String[]{"ChatGetMsgDriver", requestBody});
                        }
                    });
            builderDialog.setNegativeButton(getString(R.string.BackMsgSend).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel(); dialog.dismiss();

                            try {
                                Intent intent = new Intent(CarGoesToPassenger.this, FormChatDriver.class);
                                startActivityForResult(intent, 5);
                            } catch (Exception exOrderCurr) {
                            }
                        }
                    });
            // chat_order_new_msg chooses whether the reply button shows; Bundle.getInt returns 0
            // for a missing key, so a missing value counts as 0.
            int iControlCloseButton = 0;
            try {
                iControlCloseButton = args.getInt("chat_order_new_msg");
            }   //try
            catch ( Exception exCurr ) {
            }
            AlertDialog alert = builderDialog.create();

            if ( iControlCloseButton == 0 ) {
                Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if ( button != null )
                    button.setVisibility(View.INVISIBLE);
            }   //if

            ret = alert;
        }   //if

        return ret;
    }   //onCreateDialog

    /**
     * Adds one always-visible phone action with id 1, handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { menu.add(Menu.NONE, 1, 1, R.string.call_taxi).setIcon(android.R.drawable.stat_sys_phone_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); return true; }      //onCreateOptionsMenu

    /**
     * Stops status polling, and the car search with its radar pulse, so no more requests or ticks
     * reach a destroyed activity.
     */
    @Override
    protected void onDestroy() { super.onDestroy();
        if ( this.pollTimer != null ) {
            pollTimer.cancel();
        }
        if ( nearCarTimer != null ) {
            nearCarTimer.cancel();
            animationTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the dialer with AppConfig.phoneDial filled in.
        if (id == 1) {
            Uri data = Uri.parse(String.format("tel:" + AppConfig.phoneDial));
            Intent callIntent = new Intent(Intent.ACTION_VIEW, data);
            startActivity(callIntent);
        }   //if

        return super.onOptionsItemSelected(item);
    }   //onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before every showing of a dialog already created. For the time dialog it sets picker
     * ranges and labels and restores the stored pickup; for the chat dialog it swaps in the new
     * message, title and reply-button visibility, since the same dialog object is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog( id, dialog);
        if ( id == this.timeDialogId) {

            String arrHour[] = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
                    "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };

            String arrMinute[] = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

            //Дата заказа
            NumberPicker numberPicker = (NumberPicker)dialog.getWindow().findViewById(R.id.DayBookingTime);
            // Day values 0 to 6 are offsets from today; setDisplayedValues needs at least as many
            // labels as values, 7 here.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(6);

            String dateTemplate = "EE dd MMMM";
            SimpleDateFormat sdf = new SimpleDateFormat(dateTemplate);
            Date dtCurr = new Date();

            // Index 0 is the today string and indexes 1 to 6 the following dates as weekday, day
            // and month name in the default locale.
            String arrDay[] = new String[7];
            arrDay[0] = getString(R.string.InfoMessage64);  //сегодня
            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[1] = sdf.format(dtCurr);

            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[2] = sdf.format(dtCurr);

            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[3] = sdf.format(dtCurr);

            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[4] = sdf.format(dtCurr);

            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[5] = sdf.format(dtCurr);

            dtCurr.setDate(dtCurr.getDate()+1);
            arrDay[6] = sdf.format(dtCurr);

            numberPicker.setDisplayedValues(arrDay);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            //Часы заказа
            numberPicker = (NumberPicker)dialog.getWindow().findViewById(R.id.HourBookingTime);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(23);
            numberPicker.setDisplayedValues(arrHour);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            //Минуты заказа
            numberPicker = (NumberPicker)dialog.getWindow().findViewById(R.id.MinuteBookingTime);
            numberPicker.setMinValue(0);
            // Minute values 0 to 11 stand for 00 to 55 in steps of 5, matching the multiplication
            // by 5 in timeDialogListener.
            numberPicker.setMaxValue(11);
            numberPicker.setDisplayedValues(arrMinute);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            CheckBox cb = (CheckBox)dialog.getWindow().findViewById(R.id.NearestTime);
            cb.setChecked(order.sendNow);

            // The pickers are ranged before restorePickupTime sets their values, because
            // NumberPicker.setValue keeps a value inside the current range.
            restorePickupTime(order.pickupTime);
        }   //if

        if ( ( id == chatDialogId ) && (args != null) ) {
            AlertDialog alert = (AlertDialog)dialog;
            alert.setMessage(Html.fromHtml(args.getString("Message")));
            // An empty title shows three dots here, while the first creation leaves the title
            // empty.
            alert.setTitle( !args.getString("Title").equals("") ?  Html.fromHtml(args.getString("Title")) : "...");

            int iControlCloseButton = 0;
            try {
                iControlCloseButton = args.getInt("chat_order_new_msg");
            }   //try
            catch ( Exception exCurr ) {
            }

            Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            if ( iControlCloseButton == 0 ) {
                if ( button != null )
                    button.setVisibility(View.INVISIBLE);
            }   //if
            else {
                if ( button != null )
                    button.setVisibility(View.VISIBLE);
            }   //if
        }   //if
    }   //onPrepareDialog

    @Override
    protected void onResume() { super.onResume();
    }   //onResume

    /**
     * Handles replies and ticks on the main thread. arg1 3 is a server reply whose Bundle holds
     * ActionName and MessageText; arg2 10 marks a reply to parse, and any other value a failed
     * request. arg1 4 is the radar tick. Most reply branches hide their progress bar, apply the
     * JSON when result is done and show err_txt when it is not empty.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {       //Сообщения из потоков
            Bundle data;

            if ( msg.arg1 == 3 ) {
                Log.d("iTaxi", "Вх...CarGoesToPassenger");
                String errTxt = "";
                String resTxt = "";

                data = msg.getData();

                if ( data == null )
                    return;

                Log.e("iTaxi", "=>" + data.getString("ActionName"));

                // AcceptDriverAuction and the BreakDriverAuction branch below apply a done reply
                // through applyOrderUpdate, just as a status poll does.
                if ( data.getString("ActionName").equals("AcceptDriverAuction") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") )
                                applyOrderUpdate(jOrderCurr);

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                // DialDriver only hides the two progress bars and reports err_txt; the order is
                // not changed.
                if ( data.getString("ActionName").equals("DialDriver") ) {

                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_wait_pass);
                    bar.setVisibility(View.INVISIBLE);

                    bar = (ProgressBar)findViewById(R.id.progressBar_wait_car);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);
                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                // Reply to the exit button's ConfOrderN1 request; a done reply updates the order
                // like a poll.
                if ( data.getString("ActionName").equals("ConfOrderN1") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_wait_pass);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") )
                                applyOrderUpdate(jOrderCurr);

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                if ( data.getString("ActionName").equals("BreakDriverAuction") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") )
                                applyOrderUpdate(jOrderCurr);

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                // Status poll reply. After the order is applied, each entry of list_message opens
                // the chat dialog and plays the alarm. The dialog is kept by id, so several
                // messages in one reply update the same dialog in turn and the last one stays on
                // screen; a reply without list_message skips this part.
                if ( data.getString("ActionName").equals("ChkOrderN1") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") ) {
                                applyOrderUpdate(jOrderCurr);

                                //Если пришли новые сообщения - показать их
                                try {
                                    JSONArray chatMessages = jOrderCurr.getJSONArray("list_message");

                                    for ( int msgIndex = 0; msgIndex < chatMessages.length(); msgIndex++ ) {
                                        Bundle chatArgs = new Bundle();
                                        chatArgs.putString("Message", chatMessages.getJSONObject(msgIndex).getString("msg"));
                                        chatArgs.putString("Title", chatMessages.getJSONObject(msgIndex).getString("user_name"));
                                        chatArgs.putInt("ControlCloseButton", 1);
                                        chatArgs.putInt("chat_order_new_msg", 1);
                                        CarGoesToPassenger.this.showDialog(chatDialogId, chatArgs);
                                        CarGoesToPassenger.this.playAlarm();
                                    }   //for
                                }   //try
                                catch ( Exception exOrderCurr ) {

                                }   //catch
                            }   //if

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                // Both cancel requests end the same way: on done the order is deleted, result 4
                // returned to the caller and the screen closed. resTxt stays empty when parsing
                // fails, so nothing is deleted then. A failed request shows the raw MessageText.
                if ( data.getString("ActionName").equals("CancelOrder") || data.getString("ActionName").equals("CancelOrderN1") ) {
                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }

                        if ( resTxt.equals("done") ) {
                            orderStore.deleteOrder(order.orderUuid);

                            Intent intentData = new Intent();
                            Bundle bundleData = new Bundle();

                            intentData.putExtras(bundleData);
                            setResult(4, intentData);
                            finish();
                        }   //if

                        //Отображение сообщения от сервера из поля errText
                        CarGoesToPassenger.this.showSnackbar(errTxt);
                    }   //if
                    else {
                        //Отобразить текст ошибки
                        CarGoesToPassenger.this.showSnackbar(data.getString("MessageText"));
                    }
                }   //if

                // Reply to the price request from ButtonMoney; the parsed values reach the labels
                // through refreshViews.
                if ( data.getString("ActionName").equals("GetCurrentMoney") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") ) {
                                // step_auction becomes the step used by the plus and minus
                                // buttons. money_taxo is the price itself when auctionEnabled is set.
                                // Otherwise it is the base price, and add_disp_money is the extra.
                                order.auctionStep = jOrderCurr.getDouble("step_auction");

                                if ( order.auctionEnabled ) {
                                    order.auctionMoney = jOrderCurr.getDouble("money_taxo");
                                }   //if
                                else {
                                    order.basePrice = jOrderCurr.getDouble("money_taxo");
                                    order.auctionMoney = jOrderCurr.getDouble("add_disp_money");
                                }   //else

                                refreshViews();
                            }   //if

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                // Handled like GetCurrentMoney, so the price shown afterwards is the one returned
                // in the reply.
                if ( data.getString("ActionName").equals("SetCurrentMoney") ) {
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar_find_loc);
                    bar.setVisibility(View.INVISIBLE);

                    if ( msg.arg2 == 10 ) {
                        JSONObject jOrderCurr = null;
                        try {
                            jOrderCurr = new JSONObject(data.getString("MessageText"));
                            errTxt = (String)jOrderCurr.get("err_txt");
                            resTxt = (String)jOrderCurr.get("result");
                            if ( resTxt.equals("done") ) {
                                order.auctionStep = jOrderCurr.getDouble("step_auction");

                                if ( order.auctionEnabled ) {
                                    order.auctionMoney = jOrderCurr.getDouble("money_taxo");
                                }   //if
                                else {
                                    order.basePrice = jOrderCurr.getDouble("money_taxo");
                                    order.auctionMoney = jOrderCurr.getDouble("add_disp_money");
                                }   //else

                                refreshViews();
                            }   //if

                            //Отображение сообщения от сервера из поля errText
                            if ( !errTxt.equals("") )
                                CarGoesToPassenger.this.showSnackbar(errTxt);

                        }   //try
                        catch ( JSONException e ) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                    }   //if
                    else {
                        //Отобразить сообщение об ошибке
                        CarGoesToPassenger.this.showSnackbar(getString(R.string.ErrorConnectServer));
                    }
                }   //if

                //Запрос окружающих авто
                if ( data.getString("ActionName").equals("GetNearCar") ) {
                    // list_car entries become MapPoints holding uuid, position and direction, and
                    // updateCarMarkers redraws them. A reply arriving after the order has left
                    // Published is dropped, so car markers do not come back after the cleanup.
                    try {
                        //Если уже другой статус заказа - выйти
                        if ( !order.status.equals("Published") )
                            return;

                        //Получить список авто в качестве JSONArray
                        JSONArray cars = new JSONObject(data.getString("MessageText")).getJSONArray("list_car");
                        ArrayList<MapPoint> loadedPoints = new ArrayList<MapPoint>();
                        int minTime = -1;
                        for ( int i = 0; i < cars.length(); i++ ) {
                            MapPoint carItem = new MapPoint();

                            carItem.uuid = cars.getJSONObject(i).getString("uuid");
                            carItem.lat = (float)cars.getJSONObject(i).getDouble("lat");
                            carItem.lon = (float)cars.getJSONObject(i).getDouble("lon");
                            carItem.direction = (float) cars.getJSONObject(i).getDouble("direction");
                            if ( (cars.getJSONObject(i).getInt("time_n") != -1)
                                    && ((minTime == -1) || (minTime > cars.getJSONObject(i).getInt("time_n"))) )
                                minTime = cars.getJSONObject(i).getInt("time_n");

                            Log.d("iTaxi", "uuid:" + carItem.uuid + " lat:" + carItem.lat + " lon:" + carItem.lon + " dir:" + carItem.direction);

                            loadedPoints.add(carItem);
                        }   //for

                        //Обновить метки на экране
                        updateCarMarkers( loadedPoints );
                    }   //try
                    catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }   //catch

                }   //if
            }   //if

            // arg1 4 is the radar tick from animationTimer. Each tick adds 2 to the value read
            // from getRadius() and restarts it at 1 once it exceeds radarRadius. With 300, a circle
            // starting at 100 restarts on its 102nd tick, about 4 s.
            if ( msg.arg1 == 4 ) {
                //Анимировать пульсацию кругов радаров
                if ( order.outerRadarCircle != null ) {
                    if ( order.outerRadarCircle.getRadius() > order.radarRadius )
                        order.outerRadarCircle.setRadius(1.0);
                    else
                        order.outerRadarCircle.setRadius(order.outerRadarCircle.getRadius()+2.0);
                }   //if

                if ( order.middleRadarCircle != null ) {
                    if ( order.middleRadarCircle.getRadius() > order.radarRadius )
                        order.middleRadarCircle.setRadius(1.0);
                    else
                        order.middleRadarCircle.setRadius(order.middleRadarCircle.getRadius()+2.0);
                }   //if

                if ( order.innerRadarCircle != null ) {
                    if ( order.innerRadarCircle.getRadius() > order.radarRadius )
                        order.innerRadarCircle.setRadius(1.0);
                    else
                        order.innerRadarCircle.setRadius(order.innerRadarCircle.getRadius()+2.0);
                }   //if

            }   //if
        }   //handleMessage
    };      //messageHandler

    /**
     * Last ringtone started by playAlarm. It is stopped before the next sound starts, and each
     * sound is also stopped after 2 s by its own helper thread.
     */
    Ringtone alarmRingtone = null;

}
