/*
 * Lets the user pick a pickup point on a map, looks up the address under the map centre, and shows
 * nearby cars with the shortest arrival time. onResume starts a 15-second timer that posts
 * "GetNearCar" to replyMessenger, and binds to ScanTaxiService, which is handed the same
 * messenger. ServiceReplyHandler dispatches on ActionName: a location fix centres the camera and
 * starts a street lookup, a FindNearStreetN1 reply fills the labels and possibly the order, and
 * GetNearCar starts a TaxiApiTask whose result reaches carHandler, which redraws the markers
 * through updateCarMarkers. Each camera idle starts a new lookup under a fresh requestId, so only
 * the latest reply is applied, while the static lastRequestTime throttles car requests across all
 * these paths.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import itaxi.felix.az.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartFindStreetFragment extends Fragment   implements OnMapReadyCallback {
    private static long searchStartTime = System.currentTimeMillis() + 100*1000;
    /**
     * Time of the last car request in ms, static and so shared by every instance;
     * UpdateInternetStatus only sends a new GetNearCar once this is more than 15 s old.
     */
    private static long  lastRequestTime =0;
    /**
     * Set in onMapReady; startFindStreet, animateMarker and the car-request branches all
     * dereference it.
     */
    private GoogleMap map = null;
    private com.google.android.gms.maps.model.Marker userMarker = null;
    private com.google.android.gms.maps.model.Marker centerMarker = null;
    private CameraPosition cameraPosition = null;
    /**
     * The layout this instance inflated; its handlers write into it.
     */
    View layoutView;
    /**
     * Stored in onAttach and cast to MainActivity by nearly every handler.
     */
    Activity activity = null;
    /**
     * startFindStreet writes the camera target into it, and each accepted street reply replaces
     * it.
     */
    private Address currentAddress = new Address();
    /**
     * startFindStreet cancels and clears any task held here before starting a new lookup.
     */
    FindStreetTask findTask = null;
    /**
     * Id of the newest street lookup; a FindNearStreetN1 reply whose uuid differs is ignored.
     */
    String requestId = "";
    /**
     * Starts at STATE_EXPANDED. Until a user gesture overwrites it with behavior.getState(), the other
     * camera listener expands the bottom sheet.
     */
    int sheetState = BottomSheetBehavior.STATE_EXPANDED;
    /**
     * Created in onResume and cancelled and cleared in onPause, so at most one poll runs while the
     * fragment is resumed.
     */
    Timer pollTimer = null;
    /**
     * Once mapClicked is true, location fixes from the service stop moving the camera and stop
     * starting lookups; a failing cast is only logged.
     */
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener()
    {
        @Override
        public void onMapClick(LatLng latLng) {
            try {
                ((MainActivity) activity).mapClicked = true;
            }
            catch (Exception e){
                Log.e("iTaxi","Ошибка "+e.getMessage());
            }


        }
    };

    /**
     * Linear search by uuid that returns the first match or null, so each updateCarMarkers pass
     * costs old count times new count comparisons.
     */
    private MapPoint findCar(String uuid,ArrayList<MapPoint> list){
        for (int i =0;i<list.size();i++)
            if (list.get(i).uuid.equals(uuid))
                return list.get(i);
        return null;
    }
    /**
     * commit() writes to storage before returning; onMapReady reads these keys back as the
     * fallback start position.
     */
    private void saveSetting(String key,String value){
        SharedPreferences.Editor sPref =  PreferenceManager.getDefaultSharedPreferences(activity).edit();
        sPref.putString(key,value);
        sPref.commit();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {


        }
    };

    // Moves the marker to the target position over 500 ms
    public void animateMarker(final com.google.android.gms.maps.model.Marker marker, final LatLng target,   final boolean hideOnFinish) {
        // The Handler binds to the calling thread's looper, so every animation frame runs on that
        // thread.
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Projection proj = map.getProjection();
        // Projecting to a screen point and back snaps the start to the nearest screen pixel.
        final LatLng startPosition = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // The linear interpolator passes the fraction through unchanged; after 250 ms t is
                // 0.5, so the marker sits halfway between start and target.
                float t = interpolator.getInterpolation((float) elapsed / 500);
                double lng = t * target.longitude + (1 - t) * startPosition.longitude;
                double lat = t * target.latitude + (1 - t) * startPosition.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // About 16 ms between frames gives roughly 60 updates per second until t
                    // reaches 1.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(!hideOnFinish);
                }
            }
        });
    }
    /**
     * Reconciles the kept list this.cars with a fresh list by uuid: an unknown uuid gets a new
     * rotated marker, a known one is rotated and animated to its new spot, and a kept car missing
     * from the fresh list loses its marker. The parameter shadows the field, so this.cars always
     * means the kept list.
     */
    private void updateCarMarkers(ArrayList<MapPoint> cars)
    {
        MapPoint car;
        // One options object is reused for every new car. Position, direction and icon are all set
        // again before each map.addMarker(options), so no value carries over from the previous car.
        com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
        Bitmap smallMarker;
        for (int i=0;i<cars.size();i++)
        {
            car = findCar(cars.get(i).uuid,this.cars);
            // The icon is 25 by 40 dp, converted to pixels through dpToPx.
            int height = dpToPx(40);
            int width = dpToPx(25);
            if (car==null)
            {
                car = new MapPoint();
                car.uuid = cars.get(i).uuid;
                car.lat = cars.get(i).lat;
                car.lon = cars.get(i).lon;
                options.position(new LatLng(car.lat,car.lon));

                Bitmap bitmapCar = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
                smallMarker = Bitmap.createScaledBitmap( bitmapCar,width,height, false);
                options.rotation(cars.get(i).direction);
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(smallMarker));
                car.marker = map.addMarker(options);
                this.cars.add(car);
                continue;
            }
            Bitmap bitmapCar = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
            smallMarker = Bitmap.createScaledBitmap( bitmapCar,width,height, false);
            car.marker.setRotation(cars.get(i).direction);
            LatLng ll = new LatLng(cars.get(i).lat,cars.get(i).lon);
            animateMarker(car.marker, ll,false);

            // The stored coordinates are updated only after the animation starts; the animation
            // takes its target from ll, not from these fields.
            car.lat = cars.get(i).lat;
            car.lon = cars.get(i).lon;

        }
        // Remove markers of cars that are no longer in the list
        MapPoint m;
        // The index advances only when nothing was removed, because remove(i) shifts the next car
        // into slot i.
        for (int i=0;i<this.cars.size();)
        {
            m = findCar(this.cars.get(i).uuid,cars);
            if (m==null) {
                this.cars.get(i).marker.remove();
                this.cars.remove(i);
            }
            else i++;
        }
    }
    /**
     * Set in onServiceConnected; onPause sends on it and swallows the exception if it is still
     * null.
     */
    Messenger serviceMessenger=null;
    ServiceConnection sConn = null;
    /**
     * Reply target handed to the service, FindStreetTask and StreetRequester; the poll timer also
     * posts its GetNearCar messages here.
     */
    final Messenger replyMessenger = new Messenger(new ServiceReplyHandler());
    /**
     * Receives GetNearCar results from TaxiApiTask, rebuilds the car list from list_car and shows
     * the smallest time_n other than -1. For time_n values -1, 7 and 4 it shows 4; if every value
     * is -1, or the list is empty, the text is cleared and time_min is hidden.
     */
    private final Handler carHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with arg1 equal to 3 carry results; anything else is dropped.
            if (msg.arg1 != 3)
                return;
            Bundle data = msg.getData();
            if (data == null) return;
            // A missing ActionName makes getString return null, and the resulting exception lands
            // in the outer catch.
            try { if (data.getString("ActionName").equals("GetNearCar")) {
                    try {
                        JSONObject object = new JSONObject(data.getString("MessageText"));
                        JSONArray carArray = object.getJSONArray("list_car");
                        ArrayList<MapPoint> cars = new ArrayList<MapPoint>();
                        MapPoint car;
                        // -1 means no arrival time has been seen yet, which is why the first real
                        // time_n is always taken.
                        int min_time=-1;
                        for (int i=0;i<carArray.length();i++) {
                            car = new MapPoint();
                            car.uuid = carArray.getJSONObject(i).getString("uuid");
                            car.lat = (float)carArray.getJSONObject(i).getDouble("lat");
                            car.lon = (float)carArray.getJSONObject(i).getDouble("lon");
                            car.direction = (float)carArray.getJSONObject(i).getDouble("direction");
                            if (carArray.getJSONObject(i).getInt("time_n")!=-1) {
                                if ((min_time==-1)||(min_time>carArray.getJSONObject(i).getInt("time_n"))) {
                                    min_time = carArray.getJSONObject(i).getInt("time_n");
                                }
                            }
                            cars.add(car);
                        }
                        updateCarMarkers(cars);
                        TextView time_txt = (TextView)layoutView.findViewById(R.id.time_near_car);
                        TextView min_time_txt = (TextView)layoutView.findViewById(R.id.time_min);
                        if ((cars.size()==0)||(min_time==-1)) {
                            time_txt.setText("");
                            min_time_txt.setVisibility(View.INVISIBLE);
                        }
                        else {
                            time_txt.setText(""+min_time);
                            min_time_txt.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }

                }

            }
            catch (Exception e)
            {
                Log.d("iTaxi", "JSON :" + e.getMessage());
            }
        }
    };

    ArrayList<MapPoint> cars = new ArrayList<MapPoint>();

    /**
     * Dispatches every message with arg1 equal to 3 by its ActionName; all other messages are
     * ignored, and any exception is only logged.
     */
    class ServiceReplyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle data = msg.getData();
                if (msg.arg1==3) {
                    // A location fix centres the camera at zoom 17 and starts a FindStreetTask
                    // under a new requestId, unless the user has tapped the map; the coordinates
                    // are saved in either case.
                    if (data.getString("ActionName").equals("ScanLocationMsg")) {
                        Log.d("iTaxi", "Сервис=>" + data.getString("Type") + " " + data.getString("Altitude") + " " + data.getString("Latitude") + " " + data.getString("Longtitude") + " " + data.getString("Precision"));
                        if (!((MainActivity) activity).mapClicked) {
                            ProgressBar progressBar = (ProgressBar) layoutView.findViewById(R.id.FindProgressBar);
                            progressBar.setVisibility(View.VISIBLE);
                            FindStreetTask fst = new FindStreetTask(activity, replyMessenger);
                            requestId = generateRequestId();
                            fst.execute(new String[]{"FindNearStreetN1", "" + data.getString("Latitude"), "" + data.getString("Longtitude"), requestId});
                            cameraPosition = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(data.getString("Latitude")), Double.parseDouble(data.getString("Longtitude")))).zoom(17).build();
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                        // Fixes of Type "ip" go to the ip_ keys and all others to the last_ keys;
                        // onMapReady prefers last_ over ip_.
                        if (data.getString("Type").equals("ip")) {
                            saveSetting("ip_lat", data.getString("Latitude"));
                            saveSetting("ip_lon", data.getString("Longtitude"));
                        } else {
                            saveSetting("last_lat", data.getString("Latitude"));
                            saveSetting("last_lon", data.getString("Longtitude"));
                        }
                    }
                // Only the reply to the latest request is shown; one for an earlier camera
                // position is dropped.
                if (data.getString("ActionName").equals("FindNearStreetN1") && requestId.equals(data.getString("uuid")))
                {

                    String jsonDataString = data.getString("MessageText");
                    Log.d("iTaxi", "Пришел ответ по ближайшим объектам NEW");
                    Address address = new Address();
                    try {
                        JSONObject jsonData = new JSONObject(jsonDataString);
                        // When result is not "done", the fields keep the values new Address() gave
                        // them, and the labels are still set from those.
                        if (jsonData.getString("result").equals("done")) {
                            // A non-numeric ID throws NumberFormatException, which this inner
                            // catch does not handle; the outer catch takes it, so the labels and
                            // progress bar are left unchanged.
                            address.id  = Integer.parseInt(jsonData.getString("ID"));
                            address.homeId = Integer.parseInt(jsonData.getString("ID"));
                            address.comment = "";
                            address.adminRegion = jsonData.getString("City");
                            address.localityName = jsonData.getString("Street");
                            address.countryName = jsonData.getString("Country");
                            address.lat = Float.parseFloat(jsonData.getString("lat"));
                            address.lon = Float.parseFloat(jsonData.getString("lon"));
                            address.premiseNumber = jsonData.getString("Home");
                            address.thoroughfareName = jsonData.getString("Street");
                        }
                    } catch (JSONException e) {
                        Log.d("iTaxi", "Ошибка " + e.getMessage());
                        Log.e("iTaxi", jsonDataString);
                    }
                    TextView mainStreet = (TextView) layoutView.findViewById(R.id.main_street);
                    TextView regionStreet = (TextView) layoutView.findViewById(R.id.region_street);
                    // A non-zero id marks a resolved address; only then is the order considered.
                    if (address.id != 0) {
                        Log.d("iTaxi", "FindNearFinish:");
                        // The order is filled only while its tariffId is still 0. The first
                        // resolved address wins; later ones update only the labels.
                        if (((MainActivity)activity).order.tariffId == 0) {

                            (( MainActivity) activity).order.tariffId = address.id;
                            ((MainActivity) activity).order.startHouse = address.adminRegion;
                            ((MainActivity) activity).order.startStreet = address.countryName;
                            ((MainActivity) activity).order.endDistrict = address.localityName;
                            ((MainActivity) activity).order.endHouse = address.thoroughfareName;
                            ((MainActivity) activity).order.pickupLatitude = (float) address.lat;
                            ((MainActivity) activity).order.pickupLongitude = (float)address.lon;
                            ((MainActivity) activity).order.endFloor = address.premiseNumber;
                            ((MainActivity) activity).updateOrderViews();
                        }
                    }
                    // mainStreet is null-checked here, but regionStreet and the progress bar are
                    // used directly.
                    if (!(mainStreet==null)) mainStreet.setText(address.thoroughfareName + " " + address.premiseNumber);
                    regionStreet.setText(address.countryName + " " + address.adminRegion);
                    currentAddress = address;
                    ProgressBar progressBar = (ProgressBar) (layoutView.findViewById(R.id.FindProgressBar));
                    progressBar.setVisibility(View.INVISIBLE);
                    ((MainActivity) activity).onAddressSuggested(address);
                    // Backdating by 15 s makes the next UpdateInternetStatus request cars at once:
                    // lastRequestTime + 15000 then equals the reply time, which is already in the
                    // past.
                    lastRequestTime = System.currentTimeMillis()-15*1000;
                }
                // Asks for cars around the current camera target; the result goes to carHandler,
                // not to this handler.
                if (data.getString("ActionName").equals("GetNearCar")) {
                    TaxiApiTask taxiApiTask = new TaxiApiTask(activity,carHandler);
                    taxiApiTask.execute("GetNearCar", "" + map.getCameraPosition().target.latitude , "" + map.getCameraPosition().target.longitude);
                    lastRequestTime = System.currentTimeMillis();
                }
                // Polls only when the last request is over 15 s old: after a request at 100 s, a
                // status message at 110 s is skipped and one at 116 s sends a new request.
                if (data.getString("ActionName").equals("UpdateInternetStatus"))
                if (lastRequestTime + 15*1000<System.currentTimeMillis())
                {

                    TaxiApiTask taxiApiTask = new TaxiApiTask(activity,carHandler);
                    taxiApiTask.execute("GetNearCar", "" + map.getCameraPosition().target.latitude , "" + map.getCameraPosition().target.longitude);
                    lastRequestTime = System.currentTimeMillis();
                }
                }
            }
            catch (Exception e) {
                Log.e("iTaxi",e.getMessage());
            }

        }
    }

    /**
     * Runs on every camera idle. Stamping lastRequestTime here holds off status-triggered car
     * polling for 15 s after each move, and the fresh requestId makes any reply still in flight
     * for an earlier position fail the uuid check.
     */
    private void startFindStreet() {
        lastRequestTime = System.currentTimeMillis();
        currentAddress.lat = map.getCameraPosition().target.latitude;
        currentAddress.lon = map.getCameraPosition().target.longitude;
        Log.d("iTaxi", "Start onCamera3");
        if (!(findTask==null))
        {
            findTask.cancel(true);
            findTask = null;
        }
        StreetRequester streetRequester;
        searchStartTime = System.currentTimeMillis();
        requestId = generateRequestId();
        streetRequester = new StreetRequester(activity,replyMessenger);
        streetRequester.startRequest(""+map.getCameraPosition().target.latitude,""+map.getCameraPosition().target.longitude,requestId);
        TextView mainStreet = (TextView) layoutView.findViewById(R.id.main_street);
        TextView regionStreet = (TextView) layoutView.findViewById(R.id.region_street);
        ProgressBar progressBar = (ProgressBar) (layoutView.findViewById(R.id.FindProgressBar));
        progressBar.setVisibility(View.VISIBLE);
        mainStreet.setText(activity.getResources().getString(R.string.InfoMessage11));
        regionStreet.setText("");
    }
    /**
     * Scales by the physical horizontal dpi rather than the density bucket: with xdpi 320, 25 dp
     * becomes 50 px.
     */
    public int dpToPx(int dp) {
        float px = dp * (activity.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
    // Random UUID without dashes
    public String generateRequestId() {

        // UUID.toString gives 36 characters with four dashes, leaving 32 hex digits; index 0 is
        // never a dash, so the > 0 test removes every dash.
        StringBuilder uuid = new StringBuilder(UUID.randomUUID().toString());
        int idx=0;
        while ((idx = uuid.indexOf("-"))>0)
            uuid.deleteCharAt(idx);
        return uuid.toString();
    }

    /**
     * Hands the map to MainActivity, turns off the built-in controls, centres the camera on the
     * order's pickup point or a saved fallback, and installs the camera and click listeners that
     * drive the lookups.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        ((MainActivity) activity).googleMap = map;
        if (map == null) {
            Log.d("iTaxi", "Sorry! unable to create maps");
        } else {
            try {
                // Without location permission this throws SecurityException, which is swallowed;
                // the map then works without the location layer.
                map.setMyLocationEnabled(true);
            }
            catch (SecurityException se) {
                ;
            }
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            double longitude =   ((MainActivity) activity).order.pickupLongitude;
            double latitude =  ((MainActivity) activity).order.pickupLatitude;
            // The false term has no effect, so only a zero pickup latitude selects the fallback
            // chain last_, then ip_, then AppConfig defaults; if parsing fails, the values parsed
            // so far stay.
            if ((false)||(latitude==0)) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity );
                    latitude = Float.parseFloat(prefs.getString("last_lat", prefs.getString("ip_lat", AppConfig.defaultLat)));
                    longitude = Float.parseFloat(prefs.getString("last_lon", prefs.getString("ip_lon", AppConfig.defaultLon)));
                }
                catch (Exception e){
                    Log.e("iTaxi",e.getMessage());
                }
            }

            Log.d("iTaxi","2.latitude:"+latitude+" longitude:"+longitude);
            cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).build();
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Collapse the bottom sheet when the user starts moving the map
            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // Only user gestures collapse the sheet; camera moves started from code leave
                    // it alone.
                    if (i==GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                {
                    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.bottom_sheet);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View)ll);
                    // The value is saved before collapsing, which also disables the later
                    // automatic expansion unless it returned STATE_EXPANDED.
                    sheetState = behavior.getState();
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } }
            });
            map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                }
            });

            // Fires after every camera move, including the moveCamera calls in this method and in
            // the location handler, so each one starts a street lookup.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    startFindStreet();
                    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.bottom_sheet);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View)ll);
                    // The sheet is re-expanded only while sheetState still holds STATE_EXPANDED.
                    if (sheetState==BottomSheetBehavior.STATE_EXPANDED)

                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                }
            });
            map.setOnMapClickListener(mapClickListener);
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                }
            });
        }
    }
    /**
     * Stores the activity before any handler or listener dereferences it, then reports status 0 to
     * MainActivity.
     */
    @Override
    public void onAttach(Activity myActivity) {
        super.onAttach(myActivity);
        this.activity = myActivity;
        ((MainActivity) myActivity).onStatusChanged(0);
    }

    /**
     * Inflates start_find_street and asks the child MapFragment for its map, which later arrives
     * in onMapReady. Any exception is logged and whatever layoutView holds is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {
        try {
            // The view may still hang in the container from an earlier onCreateView, so it is
            // detached before a new one is inflated.
            if (layoutView != null) {

                ViewGroup parent = (ViewGroup) layoutView.getParent();
                if (parent != null) {
                    parent.removeView(layoutView);
                }

            }

            layoutView = inflater.inflate(R.layout.start_find_street, container, false);

            // If no child fragment has the map id, getMapAsync is never called and onMapReady
            // never runs from here.
            MapFragment fragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                fragment.getMapAsync(this);

            }

            ((MainActivity) activity).initMap();

        } catch (Exception e) {
            Log.d("iTaxi", "Ошибка MAP " + e.getMessage());
        }
        return layoutView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("iTaxi", "onDestroy 1");
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            pollTimer.cancel();
            pollTimer = null;
        }
        catch (Exception e){}
        try {
            // Leaves the service's clients and drops the binding; onResume binds again.
            activity.unbindService(sConn);
            Message msg = new Message();
            msg.what = 65531;
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        }
        catch (Exception e){}
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The first poll runs at once (delay 0) and then every 15 s, on the Timer's own
            // thread; Messenger.send queues each message on the handler's thread.
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    // arg1 is set to 3 so that ServiceReplyHandler's arg1 check accepts the
                    // message.
                    msg.what = 2;
                    msg.arg1 = 3;
                    Bundle data = new Bundle();
                    data.putString("ActionName", "GetNearCar");

                    msg.setData(data);
                    try {
                        replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 15 * 1000);
        } catch (Exception e) {
            Log.e("iTaxi",e.getMessage());
        };
        try {
            sConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Registers replyMessenger with the service through msg.replyTo.
                    serviceMessenger = new Messenger(service);
                    Message msg = new Message();
                    try {
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("iTaxi",e.getMessage());
                    }
                }
            };
            // With flags 0, binding does not create the service; startService is called only when
            // the bind succeeds, and it creates the service, which then delivers
            // onServiceConnected.
            if (activity.bindService(new Intent(activity, ScanTaxiService.class).setPackage(activity.getPackageName()), sConn, 0))
                activity.startService(new Intent(activity, ScanTaxiService.class).setPackage(activity.getPackageName()));

        }
        catch (Exception e){
            Log.e("iTaxi",e.getMessage());
        }
    }
}
