/*
 * Lets the user pick an address by panning a map. Every camera move sends the centre coordinates
 * to StreetRequester with a fresh request id, and ResponseHandler fills the shared address field
 * from the JSON reply whose uuid matches requestId. The starting point comes from the Lat and Lon
 * extras, falling back to saved preferences and then AppConfig defaults. The floating button runs
 * a location-settings check through a short-lived GoogleApiClient and animates to the device's
 * location. The find button returns the current address in a Bundle with result code 1 and
 * finishes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import itaxi.felix.az.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressOnMap extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then, so any code that runs earlier has to cope with a
     * missing map.
     */
    private GoogleMap map;

    LocationRequest locationRequest;
    GoogleApiClient apiClient;
    PendingResult<LocationSettingsResult> pendingLocation;

    private CameraPosition cameraPosition = null;
    /**
     * The address shown on screen and returned by the find button. Camera moves update only its
     * lat and lon; each matching reply replaces the whole object.
     */
    private Address address = new Address();
    FindStreetTask geocodeTask = null;
    /**
     * Id of the latest street lookup; replies carrying any other uuid are ignored.
     */
    String requestId = "";
    long lastLookupTime = 0;
    long lastMoveTime = 0;
    /**
     * Start position. A lat of 0 is read as no position, which makes onMapReady load the fallback
     * coordinates.
     */
    double lat = 0;
    double lon = 0;
    /**
     * Set when reading the extras throws, forcing the preference fallback in onMapReady.
     */
    Boolean needsLocationLookup = false;
    @Override
    public void onConnected(Bundle bundle) {
        // High accuracy, updates every 30 s and no faster than every 5 s. The request is used only
        // to build the settings check below; no location updates are requested here.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks Play services to always show the resolution dialog when settings need changing.
        builder.setAlwaysShow(true);
        pendingLocation = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        pendingLocation.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                Status status = result.getStatus();
                int statusCode = status.getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    // Location is off but can be switched on: the system dialog opens with request
                    // code 199, and a failed send is ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(AddressOnMap.this,
                                    199);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
                // The client was built for this one check; the next tap builds a new one.
                apiClient.disconnect();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    @SuppressLint("ResourceType")
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if(map==null) {
            Toast.makeText(AddressOnMap.this.getApplicationContext(),
                    "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                    .show();
        }
        else{
            Log.d("iTaxi","Карта проинициализированна");

            try{
                // Needs location permission; without it the SecurityException is swallowed and the
                // my-location layer stays off.
                map.setMyLocationEnabled(true);
            }
            catch(SecurityException e) {

            }
            // All built-in map controls are hidden; moving to the user's position is left to the
            // screen's floating button.
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);

            // Fallback order is last_lat/last_lon, then ip_lat/ip_lon, then AppConfig defaults.
            // Values pass through Float, so they keep only float precision. Lat and lon parse
            // separately: if lat parses and lon throws, lat changes while lon keeps its old value.
            if(needsLocationLookup || lat==0)
            {
                try {
                    SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    lat = Float.parseFloat(getPrefs.getString("last_lat", getPrefs.getString("ip_lat", AppConfig.defaultLat)));
                    lon = Float.parseFloat(getPrefs.getString("last_lon", getPrefs.getString("ip_lon", AppConfig.defaultLon)));

                }
                catch(Exception e) {
                    Log.e("iTaxi", e.getMessage());
                }
            }
            // setting the camera zoom to an appropriate level for viewing the users
            // close proximity
            if (lat!=0 )
            {
                // Runs only when a position exists; otherwise the map keeps its starting camera.
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon)) .zoom(17).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // Also fires after the moveCamera above, so a first lookup starts as soon as the map
            // opens.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Every camera change starts a fresh lookup: any earlier task is cancelled,
                    // and the new request id is kept in requestId.
                    lastMoveTime = System.currentTimeMillis();
                    // Only the coordinates change here; the street fields keep the previous result
                    // until a reply arrives.
                    address.lat = map.getCameraPosition().target.latitude;
                    address.lon = map.getCameraPosition().target.longitude;

                    Log.d("iTaxi","Start onCamera3");
                    if(geocodeTask!=null)
                    {
                        geocodeTask.cancel(true);
                        geocodeTask=null;
                    }
                    lastLookupTime = System.currentTimeMillis();
                    // Replacing requestId before the request starts makes ResponseHandler drop
                    // replies to earlier moves.
                    requestId = newRequestId();
                    // StreetRequester answers through replyMessenger, so the reply is handled by
                    // ResponseHandler on the thread that built it.
                    StreetRequester requester = new StreetRequester(AddressOnMap.this, replyMessenger);
                    requester.startRequest( ""+map.getCameraPosition().target.latitude, ""+map.getCameraPosition().target.longitude, requestId);

                    TextView txt1 = (TextView) findViewById(R.id.main_street);
                    TextView txt2 = (TextView) findViewById(R.id.region_street);
                    ProgressBar pb1 = (ProgressBar) findViewById(R.id.FindProgressBar);
                    // The spinner shows until a reply arrives.
                    pb1.setVisibility(View.VISIBLE);
                    // A placeholder message and an empty second line stay until the matching reply
                    // replaces them.
                    txt1.setText(getResources().getString(R.string.InfoMessage11));
                    txt2.setText("");


                }
            });

        }

    }

    /**
     * Handles only messages with arg1 3 and ActionName "FindNearStreetN1" that answer the latest
     * request id, so a reply for an earlier camera position is dropped. If the JSON fails to parse
     * or result is not "done", an Address with only the camera's coordinates is shown and stored as
     * the current address.
     */
    class ResponseHandler extends Handler {
        public void handleMessage(Message message) {
            Bundle params = message.getData();
            if(message.arg1 == 3 && params.getString("ActionName").equals("FindNearStreetN1") && requestId.equals(params.getString("uuid"))) {
                Log.d("iTaxi", "Пришел ответ по ближайшим объектам NEW");
                String response = params.getString("MessageText");
                JSONObject jsonObj = null;
                // Seeded with the camera coordinates, so a failed or not-done reply still yields a
                // usable position.
                Address addr = new Address();
                addr.lat = address.lat;
                addr.lon = address.lon;
                try {
                    jsonObj = new JSONObject(response);
                    if(jsonObj.getString("result").equals("done"))
                    {
                        // ID fills both id and homeId, and Street fills both localityName and
                        // thoroughfareName.
                        addr.id = Integer.parseInt(jsonObj.getString("ID"));
                        addr.homeId = Integer.parseInt(jsonObj.getString("ID"));
                        addr.comment = "";
                        addr.adminRegion = jsonObj.getString("City");
                        addr.localityName = jsonObj.getString("Street");
                        addr.countryName = jsonObj.getString("Country");
                        // The server's coordinates replace the camera's, parsed through Float.
                        addr.lat = Float.parseFloat(jsonObj.getString("lat"));
                        addr.lon = Float.parseFloat(jsonObj.getString("lon"));
                        addr.premiseNumber = jsonObj.getString("Home");
                        addr.thoroughfareName = jsonObj.getString("Street");

                    }


                } catch (JSONException e) {
                    Log.d("iTaxi","Ошибка " +e.getMessage());
                    Log.e("iTaxi",response);
                }
                TextView  txt1 = (TextView)findViewById(R.id.main_street);
                TextView  txt2 = (TextView)findViewById(R.id.region_street);
                address = addr;
                if(txt1!=null){
                    // Street then house number, e.g. Street "Main" and Home "12" show as "Main
                    // 12".
                    txt1.setText(addr.thoroughfareName + " " + addr.premiseNumber);
                }
                txt2.setText(addr.countryName + " " +addr.adminRegion);

                address = addr;

                ProgressBar pb1 = (ProgressBar)findViewById(R.id.FindProgressBar);
                // Hidden only when a reply for the latest request has been handled.
                pb1.setVisibility(View.INVISIBLE);
                // Stores a time 15 s in the past, e.g. at 100000 ms it stores 85000.
                lastMoveTime = System.currentTimeMillis()- 15000L;
            }
        }
    }
    /**
     * Created together with the activity, so its Handler is bound to the looper of the thread that
     * constructs the activity. A new StreetRequester receives it on every camera move.
     */
    final Messenger replyMessenger = new Messenger( new ResponseHandler());

    private void moveMapTo(float lat, float lon)
    {
        // Animates only the target and keeps the current zoom. Callers must make sure map is
        // already set.
        CameraUpdate loc = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
        map.animateCamera(loc);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
    public String newRequestId() {
        // A random UUID with its hyphens removed: 36 characters become 32 hex digits. The loop
        // ends when indexOf returns -1; index 0 never holds a hyphen in a UUID string.
        StringBuilder sb = new StringBuilder(UUID.randomUUID().toString());

        // Removes all the hyphens:

        for(int hyphenPos; (hyphenPos = sb.indexOf("-")) > 0; ) {
            sb.deleteCharAt(hyphenPos);
        }

        return sb.toString();
    }
    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);

        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Does nothing unless the GPS provider is off and API is 23+. Each call builds and connects a
     * new client, and onConnected then runs the settings check and disconnects it.
     */
    private void connectLocationClient() {
        // Only the GPS provider is checked, so with network location on but GPS off the settings
        // check still runs.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER);

        // Below API 23, or with GPS on, nothing happens here, and the caller still tries to move
        // the camera.
        if( (!gpsEnabled) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            apiClient = new GoogleApiClient.Builder( this )
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this ).build();
            // connect is asynchronous: onConnected runs the settings check later, and the caller's
            // camera move does not wait for it.
            apiClient.connect();
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addrr_on_map);
        Bundle b = getIntent().getExtras();

        try{
            // getDouble returns 0 for a missing key, so extras without Lat leave lat at 0 and
            // onMapReady falls back. A null extras bundle throws instead and sets
            // needsLocationLookup.
            lat = b.getDouble("Lat");
            lon = b.getDouble("Lon");
        }catch(Exception e)
        {
            Log.e("iTaxi",e.getMessage());
            needsLocationLookup = true;
        }


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, once the map is ready.
        mapFragment.getMapAsync(this);

        Button b1 = (Button) findViewById(R.id.apple_street_find);
        b1.setOnClickListener(findButtonListener);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.find_location);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectLocationClient();
                try {
                    // getMyLocation is null before the first fix or without permission, and map is
                    // null before onMapReady. The resulting exception is swallowed and the camera
                    // stays where it is.
                    moveMapTo((float) map.getMyLocation().getLatitude(), (float) map.getMyLocation().getLongitude());
                }
                catch (Exception e) {}
            }
        });

    }
    View.OnClickListener findButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent returnIntent = new Intent();
            // создаем адрес
            Bundle bundle = new Bundle();
            // Copies the fields into a Bundle under the keys below; if address is null, an empty
            // bundle is returned.
            if (address != null) {
                bundle.putString("AdminRegion", address.adminRegion);
                bundle.putString("CountryName", address.countryName);
                bundle.putInt("Home_ID", address.homeId);
                bundle.putString("FullName", address.fullName);
                bundle.putDouble("Lat", address.lat);
                bundle.putDouble("Lon", address.lon);
                bundle.putString("LocalityName", address.localityName);
                bundle.putString("PremiseNumber", address.premiseNumber);
                bundle.putString("ShortName", address.shortName);
                bundle.putString("ThoroughfareName", address.thoroughfareName);
                Log.e("iTaxi", "MAP=>" + address.lat);
            }

            returnIntent.putExtras(bundle);
            // Finishes with result code 1 whether or not a street reply has arrived, so the
            // coordinates may be the only filled fields.
            AddressOnMap.this.setResult(1, returnIntent);
            AddressOnMap.this.finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
