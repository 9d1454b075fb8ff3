/*
 * Lets the user switch extra equipment on or off for one tariff and returns the chosen titles.
 * onCreate reads the already requested titles and the tariff uuid from the intent, takes the
 * extras list of the application tariff whose name equals that uuid, marks the requested items
 * enabled and shows them in a switch list. A tap flips an item's flag; the close button returns
 * the enabled titles and the uuid with result code 4, while the up button only finishes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import itaxi.felix.az.R;

import java.util.ArrayList;

public class mAddOptEquip extends android.support.v7.app.AppCompatActivity {

    EquipmentSwitchAdapter equipAdapter;
    String tariffUuid = "";
    EditText searchField;
    /**
     * Replaced in onCreate by a reference to the tariff's own extras list, so flags set here
     * change those Equipment objects directly.
     */
    ArrayList<Equipment> equipList = new ArrayList<Equipment>();
    ArrayList<String> requirements = null;

    // Marks the equipment items that were already requested
    private void checkRequirements() {
        for (int i = 0; i < requirements.size(); i++) {
            Equipment equip = findEquipByName(requirements.get(i));
            if (!(equip == null)) {
                equip.enabled = true;
            }
        }
    }

    /**
     * Returns the first equipment whose title is exactly equal, or null.
     */
    Equipment findEquipByName(String name) {
        for (int i = 0; i < equipList.size(); i++) {
            Equipment equip = equipList.get(i);
            if (equip.title.equals(name)) {
                return equip;
            }
        }
        return null;
    }

    /**
     * Sends back titles in list order under the same keys the intent supplied, Requirements and
     * uuid_tarif.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent data = new Intent();
            Bundle extras = new Bundle();

            ArrayList<String> list = new ArrayList<String>();
            Equipment equip;
            for (int i = 0; i < equipList.size(); i++) {
                equip = equipList.get(i);
                if (equip.enabled) {
                    Log.d("iTaxi", "EQUIP ADD:" + equip.subtitle);
                    list.add(equip.title);
                }
            }
            extras.putStringArrayList("Requirements", list);
            extras.putString("uuid_tarif", tariffUuid);
            data.putExtras(extras);
            setResult(4, data);
            mAddOptEquip.this.finish();

        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Equipment equip = equipList.get(position);
            // Flipping the flag alone does not redraw the row, so the adapter is notified.
            equip.enabled = !equip.enabled;
            Log.d("iTaxi", "Equip: " + equip.subtitle + " " + equip.enabled);
            equipAdapter.notifyDataSetChanged();
        }
    };
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the screen follows the locale LocaleContextWrapper chooses.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    public void setupActionBar() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_equipment);
        setTitle(R.string.wishes);
        Intent intent = getIntent();
        if (!(intent == null)) {
            Bundle bundle = intent.getExtras();
            requirements = bundle.getStringArrayList("Requirements");
            tariffUuid = bundle.getString("uuid_tarif");
            // The loop does not stop at a match, so the last tariff with that name wins; with no
            // match equipList stays empty.
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) getApplication()).tariffs.get(i).name.equals(tariffUuid)) {
                    equipList = ((TMainClassApp) getApplication()).tariffs.get(i).extras;
                }
            }
            equipAdapter = new EquipmentSwitchAdapter(mAddOptEquip.this, equipList);
            ListView listView = (ListView) findViewById(R.id.listView_equip);
            listView.setAdapter(equipAdapter);
            listView.setOnItemClickListener(itemClickListener);
            // The requested items are marked after the adapter is attached, so the following
            // notify is needed to draw their switches on.
            checkRequirements();
            equipAdapter.notifyDataSetChanged();
            Log.d("iTaxi", "Start3");

        }
        Button closeButton = (Button) findViewById(R.id.CloseButton);
        closeButton.setOnClickListener(closeClickListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is set up here, so its up button only appears once the options menu is
        // created.
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes without setResult, so the caller gets no equipment list back.
        if (id == android.R.id.home) {

            mAddOptEquip.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    final int option1 = 1, option2 = 2, option3 = 3;
    String[] ageOptions = new String[]{"Не нужно", "0-1 года", "1-4 лет", "4-7 лет", "7-10 лет"};

}
