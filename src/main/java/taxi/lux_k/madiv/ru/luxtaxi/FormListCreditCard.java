/*
 * Shows the client's saved payment cards in a list and keeps them in step with the server through
 * TaxiApiTask, whose replies all come back to one Handler that branches on the reply's action
 * name. On start the list is filled from OrderDatabase, then the current list is requested from
 * the server and stored again when it arrives. Adding a card needs a client UUID in default shared
 * preferences; without one the user goes through a phone dialog, then a PIN dialog whose field
 * SmsReceiver can fill, and a successful PIN reply stores the UUID and opens the add-card screen.
 * Tapping a row asks for confirmation, deletes that card on the server and then fetches the list
 * again.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import itaxi.felix.az.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormListCreditCard extends AppCompatActivity {

    /**
     * IDs for the managed dialogs passed to showDialog; onCreateDialog builds one dialog per ID
     * and returns null for any other value.
     */
    final int ACTIVATE_PHONE_DIALOG = 2;
    final int ACTIVATE_PIN_DIALOG = 3;
    final int DELETE_CARD_DIALOG = 4;
    String clientUuid = "";
    /**
     * The adapter, the database load and save, and the delete dialog all use this one list object;
     * the handler clears and refills it rather than assigning a new list, then calls
     * notifyDataSetChanged.
     */
    ArrayList<TariffInfo> cards = new ArrayList<TariffInfo>();
    OrderDatabase cardStore = null;
    CardAdapter listAdapter = null;
    LinearLayout dialogLayout;
    /**
     * Set only when the PIN dialog is built, so until then a PIN arriving by SMS is dropped by the
     * null check in the handler.
     */
    EditText pinEditText = null;
    private int selectedPosition = 0;
    /**
     * At most one receiver is registered at a time: registerSmsReceiver unregisters the previous
     * one before adding a new one, and onDestroy unregisters the last.
     */
    BroadcastReceiver smsReceiver = null;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity and
     * handleMessage runs there, which is why it can change views and show dialogs directly.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String toastText = "";
            String errorText = "";
            String tmpUUID = "";
            String resResult = "";
            // arg1 4 carries the PIN that SmsReceiver found in an SMS, for the PIN dialog's field.
            if (msg.arg1 == 4 && pinEditText != null) pinEditText.setText(msg.getData().getString("MessageText"));
            // Below, only replies tagged with arg1 == 3 are handled. Every other message, the PIN's
            // arg1 4 included, goes no further.
            if (msg.arg1 != 3) return;
            // Replies carry the action name under ActionName and the server text under
            // MessageText; the four blocks below each match one ActionName.
            Bundle reply = msg.getData();
            if (reply == null) {
                return;
            }
            Log.d("iTaxi", reply.getString("MessageText"));

            if (reply.getString("ActionName").equals("ListCreditCard")) {
                // Only arg2 == 10 replies are parsed. For ListCreditCard any other arg2 is ignored
                // without a toast, while the other three actions toast the raw arg values and
                // text.
                if (msg.arg2 == 10) {
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(reply.getString("MessageText"));
                        // Both keys must be present; a missing one throws, and the method returns
                        // without changing the list or showing a toast.
                        errorText = (String) jObject.get("err_txt");
                        resResult = (String) jObject.get("result");
                    } catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                        return;
                    }

                    // "done" replaces the list; "error_client" opens the phone dialog; any other
                    // result disables the add button. Both non-done cases toast the server's error
                    // text.
                    if (resResult.equals("done")) {
                        JSONArray jsonArray;
                        try {
                            jsonArray = (JSONArray) jObject.get("list_card");
                        } catch (JSONException e) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                            return;
                        }
                        // The list is cleared only after list_card was read, so a reply without
                        // that array keeps the old rows.
                        cards.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TariffInfo item = new TariffInfo();

                            // A row whose fields fail to parse is still added with the values set
                            // before the failure. For example, an entry lacking "type" keeps its
                            // uuid while type and txt_info stay at TariffInfo's defaults.
                            try {
                                item.firstValue = jsonArray.getJSONObject(i).getString("uuid");
                                item.secondValue = jsonArray.getJSONObject(i).getString("type");
                                item.thirdValue = jsonArray.getJSONObject(i).getString("txt_info");
                            } catch (JSONException e) {
                                Log.d("iTaxi", e.getMessage());
                                e.printStackTrace();
                            }
                            cards.add(item); // Add row to adapter
                        }
                        // Persisting the rows lets the next onCreate show them before the server
                        // answers.
                        cardStore.saveClientCards(cards);
                        listAdapter.notifyDataSetChanged();
                    } else {
                        if (resResult.equals("error_client")) {
                            showDialog(ACTIVATE_PHONE_DIALOG);
                        } else {
                            Button bp = (Button) findViewById(R.id.CloseButton);
                            bp.setEnabled(false);
                        }
                        Toast.makeText(FormListCreditCard.this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            if (reply.getString("ActionName").equals("DelCreditCard")) {
                if (msg.arg2 == 10) {
                    try {
                        JSONObject jObject = new JSONObject(reply.getString("MessageText"));
                        errorText = (String) jObject.get("err_txt");
                        resResult = (String) jObject.get("result");
                    } catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }
                    toastText = errorText;
                    // The list is requested again whatever the delete result was. If parsing
                    // fails, errorText stays "" and the toast is empty.
                    new TaxiApiTask(FormListCreditCard.this, handler).execute("ListCreditCard");
                } else {
                    toastText = "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + reply.getString("MessageText");
                }
                Toast.makeText(FormListCreditCard.this, toastText, Toast.LENGTH_LONG).show();
            }

            if (reply.getString("ActionName").equals("ActivateClientPhone")) {
                if (msg.arg2 == 10) {
                    try {
                        JSONObject jObject = new JSONObject(reply.getString("MessageText"));
                        errorText = (String) jObject.get("err_txt");
                        resResult = (String) jObject.get("result");
                        // Keys are read in order, so if UUID_Tmp is absent the exception leaves
                        // result already set and tmpUUID as an empty string, and that empty value
                        // is what gets stored.
                        tmpUUID = (String) jObject.get("UUID_Tmp");
                    } catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }
                    toastText = errorText;
                    if (resResult.equals("done")) {
                        // The SMS receiver is registered before the PIN dialog opens, so an
                        // incoming code can reach this handler. Each successful reply replaces the
                        // receiver registered by an earlier one.
                        savePreference("UUID_Tmp", tmpUUID);
                        registerSmsReceiver();
                        showDialog(ACTIVATE_PIN_DIALOG);
                    } else {
                        // Any result other than "done" reopens the phone dialog so the number can
                        // be entered again.
                        showDialog(ACTIVATE_PHONE_DIALOG);
                    }
                } else {
                    toastText = "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + reply.getString("MessageText");
                }
                Toast.makeText(FormListCreditCard.this, toastText, Toast.LENGTH_LONG).show();
            }

            if (reply.getString("ActionName").equals("ActivateClientPIN")) {
                // "done" stores the returned uuid under UUID_Client, which addCreditCard reads
                // next, so the add-card screen opens; "err_pin" reopens the PIN dialog; any other
                // result only shows the toast.
                if (msg.arg2 == 10) {
                    try {
                        JSONObject jObject = new JSONObject(reply.getString("MessageText"));
                        errorText = (String) jObject.get("err_txt");
                        resResult = (String) jObject.get("result");
                        tmpUUID = (String) jObject.get("uuid");
                    } catch (JSONException e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }
                    toastText = errorText;
                    if (resResult.equals("done")) {
                        savePreference("UUID_Client", tmpUUID);
                        addCreditCard();
                    }
                    if (resResult.equals("err_pin")) {
                        showDialog(ACTIVATE_PIN_DIALOG);
                    }
                } else {
                    toastText = "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + reply.getString("MessageText");
                }
                Toast.makeText(FormListCreditCard.this, toastText, Toast.LENGTH_LONG).show();
            }
        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The delete dialog's confirm button reads this position.
            selectedPosition = position;
            showDialog(DELETE_CARD_DIALOG);
        }
    };

    /**
     * commit writes synchronously, so the value is already stored when addCreditCard reads
     * UUID_Client right after.
     */
    private void savePreference(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The positive button sends the region prefix joined to the local number, for example "+7" and
     * "1234567" giving "+71234567", with the name field as the third argument. The fields are
     * looked up in this dialog's own window.
     */
    DialogInterface.OnClickListener phoneDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Any other button closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                EditText e1 = (EditText) ((Dialog) dialog).getWindow().findViewById(R.id.activate_phone_text);
                EditText e3 = (EditText) ((Dialog) dialog).getWindow().findViewById(R.id.name_passengers);
                EditText e2 = (EditText) ((Dialog) dialog).getWindow().findViewById(R.id.region_phone);
                new TaxiApiTask(FormListCreditCard.this, handler).execute("ActivateClientPhone", e2.getText().toString() + e1.getText().toString(), e3.getText().toString());
                // The PIN dialog opens at once, before the server answers the phone request.
                showDialog(ACTIVATE_PIN_DIALOG);
            } else {
                // removeDialog drops the cached dialog, so the next showDialog calls
                // onCreateDialog again and refills the prefix and number.
                removeDialog(ACTIVATE_PHONE_DIALOG);
            }
        }
    };

    /**
     * An empty UUID_Client means the phone is not activated yet, so activation starts first;
     * otherwise the add-card screen opens with request code 5.
     */
    private void addCreditCard() {
        clientUuid = PreferenceManager.getDefaultSharedPreferences(this).getString("UUID_Client", "");
        if (clientUuid.equals("")) {
            showDialog(ACTIVATE_PHONE_DIALOG);
        } else {
            startActivityForResult(new Intent(this, FormAddCreditCard.class), 5);
        }
    }

    /**
     * The positive button only sends the entered PIN; what happens next depends on the
     * ActivateClientPIN reply in the handler. The negative button removes the dialog, so the next
     * showing builds a new field and pinEditText points to it.
     */
    DialogInterface.OnClickListener pinDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                EditText e1 = (EditText) ((Dialog) dialog).getWindow().findViewById(R.id.activate_pin_text);

                new TaxiApiTask(FormListCreditCard.this, handler).execute("ActivateClientPIN", e1.getText().toString());
            } else {
                removeDialog(ACTIVATE_PIN_DIALOG);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one LocaleContextWrapper.wrap returns before the
        // activity uses it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Called from onCreateOptionsMenu; the up arrow it enables arrives in onOptionsItemSelected as
     * android.R.id.home.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.MainMenu1);
    }

    public void registerSmsReceiver() {
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        smsReceiver = new SmsReceiver(handler);
        IntentFilter filter = new IntentFilter();
        // SMS_RECEIVED is an ordered broadcast, and priority 999 places this receiver ahead of
        // receivers with lower priority.
        filter.setPriority(999);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver registered on this context has to be unregistered before the activity goes
        // away.
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // RESULT_CANCELED means nothing changed and no refresh is needed.
            if (resultCode == RESULT_CANCELED) return;
            new TaxiApiTask(this, handler).execute("ListCreditCard");
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_credit_card);
        setTitle(R.string.MainMenu1);

        // Cached cards fill the list first; the server request at the end of onCreate replaces
        // them when its reply arrives.
        cardStore = new OrderDatabase(this);
        cardStore.loadClientCards(cards);
        clientUuid = PreferenceManager.getDefaultSharedPreferences(this).getString("UUID_Client", "");
        listAdapter = new CardAdapter(this, cards);
        ListView lvequip = (ListView) findViewById(R.id.listView_equip);
        lvequip.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        lvequip.setOnItemClickListener(this.itemClickListener);
        // This button starts adding a card; the handler disables it when the list request returns
        // an unexpected result.
        Button save = (Button) findViewById(R.id.CloseButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCreditCard();
            }
        });
        new TaxiApiTask(this, handler).execute("ListCreditCard");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        if (id == ACTIVATE_PHONE_DIALOG) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            LayoutInflater inflater = getLayoutInflater();
            dialogLayout = (LinearLayout) inflater.inflate(R.layout.activate_phone, null);
            EditText e1 = (EditText) dialogLayout.findViewById(R.id.activate_phone_text);
            EditText e2 = (EditText) dialogLayout.findViewById(R.id.region_phone);
            EditText e3 = (EditText) dialogLayout.findViewById(R.id.name_passengers);
            // The country comes from the network ISO code and falls back to AppConfig.country when
            // there is no TelephonyManager or the code is empty. Only ru, by and tn prefill a
            // prefix; others leave the layout's default.
            String tmpCountry = AppConfig.country;
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) tmpCountry = manager.getNetworkCountryIso();
            if (tmpCountry.isEmpty()) tmpCountry = AppConfig.country;
            if (tmpCountry.equals("ru")) e2.setText("+7");
            if (tmpCountry.equals("by")) e2.setText("+375");
            if (tmpCountry.equals("tn")) e2.setText("+216");

            String tmpStr = "";

            // The line number is read only when the network country is known; a null manager
            // throws here, which the catch turns into an empty string.
            try {
                if (!manager.getNetworkCountryIso().isEmpty()) tmpStr = manager.getLine1Number();
            } catch (java.lang.NullPointerException npe) {
                Log.e("iTaxi", npe.getMessage());
                tmpStr = "";
            }
            // the line number may be unavailable on the device
            if (tmpStr == null || tmpStr.isEmpty()) tmpStr = "";
            // Numbers longer than five characters lose "+" and their leading country digits, one
            // for most countries and two for by. For example, "+71234567890" with ru becomes
            // "71234567890" and then "1234567890", and focus moves to the name field.
            if (tmpStr.length() > 5) {
                tmpStr = tmpStr.replace("+", "");
                e1.setText(tmpStr.substring((tmpCountry.equals("by")) ? 2 : 1));
                e3.requestFocus();
            } else {
                e1.requestFocus();
            }
            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), phoneDialogListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), phoneDialogListener);
        }
        if (id == ACTIVATE_PIN_DIALOG) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            LayoutInflater inflater = getLayoutInflater();
            dialogLayout = (LinearLayout) inflater.inflate(R.layout.activate_pin, null);
            // SMS-delivered PINs are written into this field of the newest PIN dialog.
            pinEditText = (EditText) dialogLayout.findViewById(R.id.activate_pin_text);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), pinDialogListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), pinDialogListener);
        }
        if (id == DELETE_CARD_DIALOG) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.TitleCreditCardDialog);
            builder.setMessage(R.string.LabelCreditCardDialog);
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(R.string.Button1CreditCardDialog, null);
            builder.setPositiveButton(R.string.Button2CreditCardDialog,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int id) {
                            // The position comes from the last row tap, and the card's firstValue,
                            // its uuid, identifies it to the server.
                            TariffInfo ca = cards.get(selectedPosition);
                            new TaxiApiTask(FormListCreditCard.this, handler).execute("DelCreditCard", ca.firstValue);
                        }
                    });
        }
        // IDs not built above give no builder, so null is returned.
        if (builder == null) {
            return null;
        }
        dialog = builder.create();
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated here; the method only sets up the action bar, and returning
        // true lets the menu be shown.
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing does not return, so the call still reaches super below because the home ID
        // does not match AddCreditCard.
        if (id == android.R.id.home) {
            this.finish();
        }

        if (id == R.id.AddCreditCard) {
            addCreditCard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
