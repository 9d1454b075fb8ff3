/*
 * Shows past orders in a ListView. The last server reply is cached in the default
 * SharedPreferences under HistroyListOrders. onCreate first renders that cache through loadOrders,
 * then requests GetHistoryOrdersN1 with TaxiApiTask; the handler stores a successful reply and
 * renders it again. Tapping a row opens FormDetailOrderInfo with each field of that Order passed
 * as an extra.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import itaxi.felix.az.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FormHistoryOrders extends android.support.v7.app.AppCompatActivity {
    OrderHistoryAdapter adapter = null;
    /**
     * Handed to OrderHistoryAdapter in onCreate and refilled in place by loadOrders, so
     * notifyDataSetChanged is enough to redraw the rows.
     */
    ArrayList<Object> orders = new ArrayList<>();
    /**
     * Assigned in onCreate before anything reads it; saveString and loadOrders both depend on it.
     */
    SharedPreferences prefs = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }


    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    private void saveString(String key, String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, code);
        // commit blocks until the value is written. Here it runs on the main thread, because the
        // handler calls it.
        editor.commit();
    }

    private void loadOrders() {
        // With the empty default, new JSONArray throws on first launch, so only the catch block
        // runs and no rows are shown. The array is parsed before orders is cleared, so a stored
        // value that is not a JSON array keeps the rows already shown.
        String history = prefs.getString("HistroyListOrders", "");
        try {
            JSONArray jo = new JSONArray(history);
            // The list is cleared before parsing. If an entry lacks any key, only the entries
            // before it remain.
            orders.clear();
            for (int i = 0; i < jo.length(); i++) {
                Order order = new Order();
                // Keys are the short names stored in the cached reply; onItemClick reuses the same
                // names as Intent extra keys.
                order.type = jo.getJSONObject(i).getString("tp");
                order.money = jo.getJSONObject(i).getString("money");
                order.os = jo.getJSONObject(i).getString("os");
                order.typePay = jo.getJSONObject(i).getString("typepay");
                order.start = jo.getJSONObject(i).getString("start");
                order.stop = jo.getJSONObject(i).getString("stop");
                order.numZakaz = jo.getJSONObject(i).getString("numzakaz");

                order.distance = jo.getJSONObject(i).getString("dist");
                order.performerUuid = jo.getJSONObject(i).getString("puuid");
                order.performerName = jo.getJSONObject(i).getString("pname");
                order.carModel = jo.getJSONObject(i).getString("tmodel");
                order.carMake = jo.getJSONObject(i).getString("tmarka");

                order.carUuid = jo.getJSONObject(i).getString("tuuid");

                order.route = jo.getJSONObject(i).getString("route");
                order.dci = jo.getJSONObject(i).getString("dci");


                orders.add(order);
            }
            // The progress bar is hidden only after a full parse; on a JSON error it stays as it
            // was.
            adapter.notifyDataSetChanged();
            ProgressBar prb = (ProgressBar) findViewById(R.id.progressBar_load);
            prb.setVisibility(View.INVISIBLE);

        } catch (JSONException e) {
            // Still notifies because clear may already have run, so the rows parsed before a
            // failing entry are drawn.
            adapter.notifyDataSetChanged();
            Log.e("iTaxi", e.getMessage());
        }
    }

    /**
     * Created as a field during construction, so it is bound to the main looper. Only arg1 3
     * replies for GetHistoryOrdersN1 are handled, with arg2 10 taken as success.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 3) {
                Bundle b = msg.getData();
                if (b == null) return;
                Log.d("iTaxi", "Вх...=>" + b.getString("ActionName"));
                //=============================================================
                if (b.getString("ActionName").equals("GetHistoryOrdersN1")) {
                    if (msg.arg2 == 10) {
                        Log.e("iTaxi", b.getString("MessageText"));
                        // The raw reply is cached before it is parsed, so a later launch shows it
                        // before any network reply arrives.
                        saveString("HistroyListOrders", b.getString("MessageText"));
                        loadOrders();
                    } else {
                        // Any other arg2 shows the raw codes and reply text in a long Toast. The
                        // progress bar stays visible and the cached list stays on screen.
                        Toast.makeText(FormHistoryOrders.this, "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 +
                                " Message:" + b.getString("MessageText"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.form_history_orders);
        this.setTitle(getString(R.string.InfoMessage28));
        adapter = new OrderHistoryAdapter(FormHistoryOrders.this, orders, null);
        ListView historyList = (ListView) findViewById(R.id.history_listView);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes orders directly, which matches because the adapter shows this
                // same list.
                Order order = (Order) orders.get(position);
                Intent intent = new Intent(FormHistoryOrders.this, FormDetailOrderInfo.class);
                intent.putExtra("tp", order.type);
                intent.putExtra("money", order.money);
                intent.putExtra("os", order.os);
                intent.putExtra("typepay", order.typePay);
                intent.putExtra("start", order.start);
                intent.putExtra("stop", order.stop);
                intent.putExtra("numzakaz", order.numZakaz);

                intent.putExtra("dist", order.distance);
                intent.putExtra("puuid", order.performerUuid);
                intent.putExtra("pname", order.performerName);
                intent.putExtra("tmodel", order.carModel);
                intent.putExtra("tmarka", order.carMake);

                intent.putExtra("tuuid", order.carUuid);
                intent.putExtra("route", order.route);
                intent.putExtra("dci", order.dci);

                startActivity(intent);
            }
        });
        // Renders the cached history first. That may hide the progress bar, so the bar is shown
        // again below, before the network request whose reply reaches handler.
        loadOrders();

        ProgressBar prb = (ProgressBar) findViewById(R.id.progressBar_load);
        prb.setVisibility(View.VISIBLE);
        new TaxiApiTask(FormHistoryOrders.this, handler).execute("GetHistoryOrdersN1", "", "");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the screen; the call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
