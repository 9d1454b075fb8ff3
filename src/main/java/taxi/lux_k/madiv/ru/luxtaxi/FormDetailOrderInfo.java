/*
 * Shows read-only details of one order taken from string extras of the launching intent. Each
 * resume starts two background downloads: a static route map sized to the map view, and the driver
 * photo requested with the puuid extra. Each loader opens its URL, decodes the stream into a
 * Bitmap and sets it on its ImageView in onPostExecute. Failures are only logged.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.io.InputStream;
import java.net.URL;

public class FormDetailOrderInfo extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_order_detail_info);
        // The title is the numzakaz extra. Every line here needs getExtras() to be non-null.
        setTitle(getIntent().getExtras().getString("numzakaz"));
        ((TextView) findViewById(R.id.money)).setText(getIntent().getExtras().getString("money"));
        ((TextView) findViewById(R.id.typepay)).setText(getIntent().getExtras().getString("typepay"));
        ((TextView) findViewById(R.id.marka)).setText(getIntent().getExtras().getString("tmarka"));
        ((TextView) findViewById(R.id.model)).setText(getIntent().getExtras().getString("tmodel"));
        ((TextView) findViewById(R.id.pname)).setText(getIntent().getExtras().getString("pname"));
        ((TextView) findViewById(R.id.tp)).setText(getIntent().getExtras().getString("tp"));
        ((TextView) findViewById(R.id.start)).setText(getIntent().getExtras().getString("start"));
        ((TextView) findViewById(R.id.stop)).setText(getIntent().getExtras().getString("stop"));
        ((TextView) findViewById(R.id.dci)).setText(getIntent().getExtras().getString("dci"));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Because the class is static, it keeps only the ImageView reference and the app id, not the
     * activity.
     */
    static class DriverPhotoLoader extends AsyncTask<String, Integer, Bitmap> {
        String appId = "";
        ImageView photoView = null;

        public DriverPhotoLoader(ImageView iv, Context ctx) {
            this.photoView = iv;
            this.appId = AppConfig.appId;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap loadBitmap(String... params) {
            String hUrl = params[0];
            // A relative path gets the photo site prefixed: "img/a.jpg" becomes photoSite +
            // "//img/a.jpg". Any string containing http: or https: is used as it is.
            if (hUrl.indexOf("http:") == -1 && hUrl.indexOf("https:") == -1) {
                hUrl = AppConfig.photoSite + "//" + hUrl;
            }

            Bitmap img = null;
            try {
                // Only spaces are percent-encoded; every other character reaches URL unchanged.
                String urls = hUrl.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urls);
                InputStream in = new URL(urls).openStream();
                // decodeStream returns null for data it cannot decode, so a non-image response
                // yields null rather than an exception.
                img = BitmapFactory.decodeStream(in);
                in.close();
                if (img != null) {
                    Log.d("iTaxi", "FinishLoad: " + urls);
                } else {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            return img;
        }

        protected void showBitmap(Bitmap result) {
            // A null result keeps whatever image the view already shows.
            if (result != null) {
                try {
                    this.photoView.setImageBitmap(result);
                } catch (Exception e) {
                    Log.e("iTaxi", e.getMessage());
                }
            }
        }
    }

    /**
     * An inner class, so it can read the route extra from the enclosing activity's intent.
     */
    private class RouteMapLoader extends AsyncTask<String, Integer, Bitmap> {
        Context context = null;
        ImageView mapView = null;

        public RouteMapLoader(ImageView iv, Context ctx) {
            this.mapView = iv;
            this.context = ctx;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            return loadMap(params);
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
        protected Bitmap loadMap(String... params) {
            String hUrl = params[0];
            if (hUrl.indexOf("http:") == -1 && hUrl.indexOf("https:") == -1) {
                String str = AppConfig.photoSite + "//" + hUrl;
            }
            // Wait until the view has been laid out so its size is known
            while (this.mapView.getHeight() == 0) {
                try {
                    // Sleeps on the worker thread in half-second steps and continues only once the
                    // view has a height.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The height is scaled to a width of 640 to keep the view's aspect ratio: a 1080x540
            // view gives size=640x320. The route extra is appended right after the path style and
            // supplies the path points.
            String urls = "http://maps.googleapis.com/maps/api/staticmap?size=640x" + ((this.mapView.getHeight() * 640) / this.mapView.getWidth()) + "&path=color:0x0f2DBAE4|weight:5" + FormDetailOrderInfo.this.getIntent().getExtras().getString("route") + "&key=" + this.context.getResources().getString(R.string.google_api_key);
            // The API key is left out of the log output
            Log.d("iTaxi", urls.substring(0, urls.lastIndexOf("&key=")));
            Bitmap img = null;
            try {
                String urlk = urls.replace(" ", "%20");
                String urlkNoKey = urlk.substring(0, urlk.lastIndexOf("&key="));
                Log.d("iTaxi", "StartLoad: " + urlkNoKey);
                InputStream in = new URL(urlk).openStream();
                img = BitmapFactory.decodeStream(in);
                in.close();
                if (img != null) {
                    Log.d("iTaxi", "FinishLoad: " + urlkNoKey);
                } else {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception e2) {
                Log.e("iTaxi", e2.getMessage());
            }
            return img;
        }
        protected void showBitmap(Bitmap result) {
            try {
                // Unlike the photo loader, this sets a null result too, which clears the map view.
                this.mapView.setImageBitmap(result);
            } catch (Exception ex) {
                Log.e("iTaxi", ex.getMessage());
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        ImageView iv = (ImageView) findViewById(R.id.route_map);
        ImageView ivd = (ImageView) findViewById(R.id.driver_photo);
        // The map URL is built from the view size and the route extra, not from this argument.
        new RouteMapLoader(iv, this).execute(new String[]{""});

        // Each resume downloads both images again. The photo URL passes the app id and the puuid
        // extra as query parameters.
        new DriverPhotoLoader(ivd, this).execute(new String[]{AppConfig.apiSite + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + getIntent().getExtras().getString("puuid")});

    }

}
