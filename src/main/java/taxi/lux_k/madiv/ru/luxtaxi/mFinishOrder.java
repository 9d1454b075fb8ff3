package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

/**
 * Trip-finished screen. CarGoesToPassenger opens it once (request 4) when the order becomes
 * Completed and shows the extras it sends, with the driver's photo. However this screen is closed,
 * CarGoesToPassenger then closes as well.
 */
public class mFinishOrder extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_order);
        setTitle(getString(R.string.InfoMessage52));

        // Extras that the order never filled arrive as null; getString with a default shows "".
        Bundle b = getIntent().getExtras();
        // The status comment is the server's HTML status text.
        ((TextView) findViewById(R.id.finish_status)).setText(Html.fromHtml(b.getString("StatusComment", "")));
        ((TextView) findViewById(R.id.finish_number)).setText(getString(R.string.InfoMessage70).replace("@P1", b.getString("numzakaz", "")));
        ((TextView) findViewById(R.id.finish_pname)).setText(b.getString("pname", ""));
        ((TextView) findViewById(R.id.finish_car)).setText(b.getString("tmarka", "") + " " + b.getString("tmodel", ""));
        ((TextView) findViewById(R.id.finish_typepay)).setText(b.getString("typepay", ""));
        ((TextView) findViewById(R.id.finish_extra)).setText(b.getString("extra", ""));
        ((TextView) findViewById(R.id.finish_dci)).setText(b.getString("dci", ""));
        // The trip is over: its stored order (UUID_ID) goes, or the main screen would open the trip screen again.
        new OrderDatabase(this).deleteOrder(b.getString("UUID_ID"));

        Button close = (Button) findViewById(R.id.finish_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView photo = (ImageView) findViewById(R.id.driver_photo);
        new FormDetailOrderInfo.DriverPhotoLoader(photo, this).execute(AppConfig.apiSite + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + b.getString("puuid"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
