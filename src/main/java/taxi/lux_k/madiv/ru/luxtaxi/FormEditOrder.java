/*
 * Shows the details of one stored taxi order and lets the user change how it is paid. onCreate
 * loads the order from OrderDatabase, starts a GetOrder TaxiApiTask and shows a progress dialog.
 * The reply reaches messageHandler, which fills the text views through showOrderDetails. Tapping
 * the pay-type icon opens a list built from the order's tariff services and the stored client
 * cards, and picking a row sends an UpdateRequest whose reply refreshes the details the same way.
 * The managed dialogs share the payOptions, cardList and clientData fields, so onCreateDialog and
 * onPrepareDialog must stay in step.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import itaxi.felix.az.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FormEditOrder extends android.support.v7.app.AppCompatActivity {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
     * them, so each value must stay distinct.
     */
    final int dialogProgress = 1;
    final int dialogUpdate = 2;
    final int dialogPayType = 9;
    /**
     * Set in onCreate from OrderDatabase.loadOrder; its orderUuid goes out with both the GetOrder
     * request and the pay-type UpdateRequest.
     */
    Order order = null;
    OrderDatabase orderStore = null;
    /**
     * Client cards read from OrderDatabase; cleared and reloaded each time the pay dialog is built
     * or prepared, so it never holds cards from an earlier load.
     */
    public ArrayList<TariffInfo> cardList = new ArrayList<TariffInfo>();
    public TariffInfo selectedCard = null;
    /**
     * Rows of the pay dialog in display order; the click listener indexes this list by the tapped
     * position, so it must match what the adapter shows.
     */
    public ArrayList<PayOption> payOptions = new ArrayList<PayOption>();
    /**
     * Assigned only in onCreateDialog and read by onPrepareDialog for its tariffName; Android
     * creates a managed dialog before preparing it, so the value is set before the first read.
     */
    public Order clientData = null;
    public PayTypeAdapter payOptionAdapter = null;

    /**
     * Takes the raw JSON reply text, parses it and writes its fields into the layout's text views;
     * every value is cast to String, so the reply must carry these keys as strings.
     */
    private void showOrderDetails(String ordData) {
        JSONObject json = null;
        try {
            json = new JSONObject(ordData);
        } catch (JSONException e) {
            Log.d("iTaxi", "JSON :" + e.getMessage());
        }

        try {
            TextView ordNumber = (TextView) findViewById(R.id.order_number);
            TextView ordTimePodachi = (TextView) findViewById(R.id.TimePodachi);
            TextView ordSource = (TextView) findViewById(R.id.TXTStart);
            TextView ordDestination = (TextView) findViewById(R.id.TXTStop);
            TextView typePay = (TextView) findViewById(R.id.TypePay);
            TextView ordComment = (TextView) findViewById(R.id.Comments);
            TextView ordOptEquip = (TextView) findViewById(R.id.OptEquip);
            TextView tariff = (TextView) findViewById(R.id.Tarrif);

            // Converts booking_time from the server's ISO-like form to a short day.month
            // hour:minute form; a value that does not parse leaves the pickup time empty.
            SimpleDateFormat sdfS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat sdfT = new SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH);
            String fpodDate = "";
            try {
                fpodDate = sdfT.format(new Date(sdfS.parse((String) json.get("booking_time")).getTime()));
            } catch (ParseException e) { }


            // The order number replaces the @P1 placeholder inside the InfoMessage70 string
            // resource.
            ordNumber.setText(getString(R.string.InfoMessage70).replace("@P1", (String) json.get("num")));
            ordTimePodachi.setText(fpodDate);
            ordSource.setText((String) json.get("Source_FullName"));
            ordDestination.setText((String) json.get("Destinations_FullName"));
            ordOptEquip.setText((String) json.get("equip_txt"));
            // The tariff key from the reply is turned into display text by the application
            // object's getTariffName.
            tariff.setText(((TMainClassApp)getApplication()).getTariffName((String) json.get("tariff")));
            // Maps type_pay to a label: cash, cashless, card and points each get their own string,
            // and any other value, such as an unknown code, falls back to the cashless label.
            typePay.setText(
                    ((String) json.get("type_pay")).equals("cash") ?
                        getString(R.string.TypePayCash) :
                            ((String) json.get("type_pay")).equals("cashless") ?
                                    getString(R.string.TypePayCashless) :
                                        ((String) json.get("type_pay")).equals("card") ?
                                                getString(R.string.TypePayCard) :
                                                ((String) json.get("type_pay")).equals("points") ?
                                                        getString(R.string.TypePayPoints) :
                                                        getString(R.string.TypePayCashless)
            );
            ordComment.setText((String) json.get("Source_Comment"));
            Log.d("iTaxi", "=>");
            Log.d("iTaxi", "NUM :" + json.get("num"));
        } catch (JSONException e) {
            Log.d("iTaxi", "JSON :" + e.getMessage());
        }

    }

    public void showMessage(String messageText) {
        Snackbar.make(findViewById(android.R.id.content), messageText, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.InfoMessage69);
        Log.d("iTaxi", "restoreActionBar");
    }

    /**
     * Receives the replies that TaxiApiTask posts for this activity; the ActionName in the message
     * bundle says which request the reply belongs to.
     */
    private final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = "";
            String message = "";
            // Only messages with arg1 equal to 3 are handled; with arg2 equal to 10 the
            // MessageText is parsed as JSON, otherwise it is shown as plain text.
            if(msg.arg1==3){
                Bundle bundle = msg.getData();
                if(bundle==null) return;
                Log.d("iTaxi",bundle.getString("MessageText"));
                // Reply to a card deletion: shows the server's err_txt and asks for the card list
                // again through the same handler.
                if(bundle.getString("ActionName").equals("DelCreditCard")) {
                    if (msg.arg2==10) {
                        try {
                            JSONObject json = new JSONObject(bundle.getString("MessageText"));
                            message = (String) json.get("err_txt");
                            result = (String) json.get("result");
                        } catch (JSONException e) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                        new TaxiApiTask(FormEditOrder.this, messageHandler).execute("ListCreditCard");
                        Toast.makeText(FormEditOrder.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FormEditOrder.this, "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + bundle.getString("MessageText"), Toast.LENGTH_SHORT).show();
                    }
                }
                // GetOrder reply; whatever the outcome, the progress dialog opened in onCreate is
                // removed at the end of this branch.
                if(bundle.getString("ActionName").equals("GetOrder")) {
                    if (msg.arg2==10) {
                        try {
                            JSONObject json = new JSONObject(bundle.getString("MessageText"));
                            message = (String) json.get("err_txt");
                            result = (String) json.get("result");
                        } catch (JSONException e) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                            // result starts empty, so a reply that fails to parse, or lacks
                            // result, takes the else branch and shows whatever err_txt was read,
                            // possibly empty.
                            if(result.equals("done")) {
                                showOrderDetails(bundle.getString("MessageText"));
                            } else {
                                showMessage(message);
                            }
                    } else {
                        showMessage(bundle.getString("MessageText"));
                    }
                    removeDialog(dialogProgress);
                }

                if(bundle.getString("ActionName").equals("UpdateRequest")) {
                    // The update dialog is closed before the outcome is checked. A reply whose
                    // arg2 is not 10 shows its text, as for GetOrder.
                    removeDialog(dialogUpdate);
                    if (msg.arg2==10) {
                        try {
                            JSONObject json = new JSONObject(bundle.getString("MessageText"));
                            message = (String) json.get("err_txt");
                            result = (String) json.get("result");
                        } catch (JSONException e) {
                            Log.d("iTaxi", "JSON :" + e.getMessage());
                        }
                        // On success the UpdateRequest reply itself is passed to showOrderDetails,
                        // so its body is read with the same keys as a GetOrder reply.
                        if(result.equals("done")) {
                            showOrderDetails(bundle.getString("MessageText"));
                        } else {
                            showMessage(message);
                        }
                    } else {
                        showMessage(bundle.getString("MessageText"));
                    }
                }

            }
        }
    };

    /**
     * Loads the stored order and asks the server for its details. orderUuid and status from
     * that order are the request arguments. The progress dialog stays up until the GetOrder reply
     * reaches the handler.
     */
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_order);

        setTitle(R.string.InfoMessage69);

        orderStore = new OrderDatabase(this);
        // The stored order must exist here: its orderUuid and status become the GetOrder arguments
        // right away.
        order = orderStore.loadOrder();
        TaxiApiTask eTask = new TaxiApiTask(FormEditOrder.this, messageHandler);
        eTask.execute("GetOrder",order.orderUuid,order.status);

        // The request is already running when the progress dialog opens; the handler closes it
        // when the GetOrder reply arrives.
        showDialog(dialogProgress);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.CloseButton);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // The pay-type icon opens dialogPayType; the first time Android calls onCreateDialog,
        // later opens only call onPrepareDialog.
        ImageView cTypePay = (ImageView) findViewById(R.id.ChangeTypePay);
        cTypePay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(dialogPayType);
            }
        });

    }

    /**
     * Builds the managed dialogs: two progress dialogs with different messages, and the pay-type
     * list, which is built once per activity until removeDialog drops it.
     */
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        if (id == dialogProgress) {
            ProgressDialog dialog = new ProgressDialog(FormEditOrder.this);
            dialog.setMessage(getString(R.string.InfoMessage68));
            return dialog;
        } else if (id == dialogUpdate) {
            ProgressDialog dialog = new ProgressDialog(FormEditOrder.this);
            dialog.setMessage(getString(R.string.InfoMessage75));
            return dialog;
        }


        if (id == dialogPayType) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.MainMenuTypePay);
            // Inflates the list layout whose ListView holds one row per payment option.
            View dialogLayout = getLayoutInflater().inflate(R.layout.list_type_pays, (ViewGroup)findViewById(R.id.listView_type_pay));
            final ListView typeView = (ListView) dialogLayout.findViewById(R.id.listView_type_pay);
            builder.setView(dialogLayout);
            payOptions.clear();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String bonus = prefs.getString("bonus", "0");
            cardList.clear();
            OrderDatabase orderStore = new OrderDatabase(this);
            // Reloads the stored order into clientData to learn its tariff name; onPrepareDialog
            // later reuses this value without reloading.
            clientData =  orderStore.loadOrder();
            orderStore.loadClientCards(cardList);
            Log.d("iTaxi", "UUID=>" + clientData.orderUuid + " trf:" +  clientData.tariffName);
            // Only tariffs whose name equals the order's tariffName add rows; if none match, the
            // dialog shows an empty list.
            for(int l = 0; l < ((TMainClassApp)getApplication()).tariffs.size(); l++ ) {
                if(((TMainClassApp)getApplication()).tariffs.get(l).name.equals(clientData.tariffName)) {
                    for(int j=0;j<((TMainClassApp)getApplication()).tariffs.get(l).services.size();j++){
                        PayOption sItem = new PayOption();
                        sItem.name = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).name;
                        sItem.type = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).type;
                        sItem.id = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).id;
                        // A card service becomes one row per stored card, or a single add-card row
                        // when there are no cards; other service types give exactly one row.
                        if(sItem.type.equals("card")) {
                            if (cardList.size() == 0) {
                                sItem.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                // The first card fills the row already made; its caption is
                                // thirdValue followed by secondValue in brackets, and firstValue
                                // becomes the cardId sent in the update.
                                sItem.caption = cardList.get(0).thirdValue + " [" + cardList.get(0).secondValue + "]";
                                sItem.cardId = cardList.get(0).firstValue;
                                // With several cards, the first row is added here and one row per
                                // further card inside the loop. Example with 3 cards: rows for
                                // cards 0, 1 and 2 are added, the last is removed below, and the
                                // shared add further down puts card 2 back, so each card appears
                                // once.
                                if (cardList.size() > 1) {
                                    payOptions.add(sItem);
                                    Log.e("iTaxi", "ItemClientCardList.size():" + cardList.size());
                                    for (int k = 1; k < cardList.size(); k++) {
                                        sItem = new PayOption();
                                        sItem.name = ((TMainClassApp) getApplication()).tariffs.get(l).services.get(j).name;
                                        sItem.type = ((TMainClassApp) getApplication()).tariffs.get(l).services.get(j).type;
                                        sItem.id = ((TMainClassApp) getApplication()).tariffs.get(l).services.get(j).id;
                                        sItem.caption = cardList.get(k).thirdValue + " [" + cardList.get(k).secondValue + "]";
                                        sItem.cardId = cardList.get(k).firstValue;
                                        payOptions.add(sItem);
                                        Log.e("iTaxi", "ADD:" + cardList.get(k).thirdValue);
                                    }
                                    payOptions.remove(payOptions.size() - 1);
                                }
                            }
                        }
                        // A points service shows the stored bonus balance before its name, e.g. a
                        // bonus of 120 and a service named Bonus give the caption "120 Bonus";
                        // with no stored balance it reads 0.
                        if(sItem.type.equals("points")) {
                            sItem.caption = bonus + " " + sItem.name;
                        }
                        payOptions.add(sItem);
                    }
                }
            }

            // The adapter gets the payOptions list; onPrepareDialog refills that same list and
            // calls notifyDataSetChanged rather than making a new adapter.
            payOptionAdapter = new PayTypeAdapter(this, payOptions);
            typeView.setAdapter(payOptionAdapter);
            typeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // position is the index of the tapped row in payOptions, which supplies the new
                // pay type and card id.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The list dialog is removed rather than dismissed, so the next open builds it
                    // again through onCreateDialog.
                    removeDialog(dialogPayType);
                    showDialog(dialogUpdate);
                    // The argument order is action, field name, order orderUuid, new pay type,
                    // card id, and a trailing empty value. The reply arrives in messageHandler as
                    // UpdateRequest.
                    new TaxiApiTask(FormEditOrder.this, messageHandler).execute("UpdateRequest"
                            , "type_pay"
                            , order.orderUuid
                            , payOptions.get(position).type
                            , payOptions.get(position).cardId
                            , ""
                    );
                    showDialog(dialogUpdate);
                    Log.d("iTaxi", "position:" + payOptions.get(position).name);
                }
            });
            // Cancel closes the dialog and removes it, so it is rebuilt on the next open as well.
            builder.setNegativeButton(getString(R.string.LabelButton7), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    removeDialog(dialogPayType);
                }
            });
            AlertDialog alert = builder.create();
            return alert;
        }

        // Any other id gets no dialog.
        return null;
    }


    /**
     * No menu items are inflated here; the call only sets up the action bar, and returning true
     * lets the menu be displayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Turns on the up arrow and title; a tap on the arrow arrives as android.R.id.home in
        // onOptionsItemSelected.
        restoreActionBar();

        return true;
    }



    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes this screen; the call then still falls through to the checks below.
        if (id == android.R.id.home) {
            finish();
        }

        // The AddCreditCard item is consumed with no action, so it never reaches the superclass.
        if (id == R.id.AddCreditCard) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every open of a managed dialog, after onCreateDialog on the first open, so the pay
     * list reflects cards and bonus stored since the dialog was built.
     */
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);

        // RUN THIS CODE EVERY TIME THE DIALOG IS OPENED

        if (id == dialogPayType) {
            // Same row-building steps as onCreateDialog, including the card expansion and points
            // caption, except the stored order is not reloaded and clientData from onCreateDialog
            // is used instead.
            payOptions.clear();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String bonus = prefs.getString("bonus", "0");
            cardList.clear();
            OrderDatabase orderStore = new OrderDatabase(this);
            orderStore.loadClientCards(cardList);
            for (int l = 0; l < ((TMainClassApp)getApplication()).tariffs.size(); l++) {
                if (((TMainClassApp)getApplication()).tariffs.get(l).name.equals(clientData.tariffName)) {
                    for (int j = 0; j < ((TMainClassApp)getApplication()).tariffs.get(l).services.size(); j++) {
                        PayOption sItem = new PayOption();
                        sItem.name = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).name;
                        sItem.type = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).type;
                        sItem.id = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).id;
                        if (sItem.type.equals("card")) {
                            if (cardList.size() == 0) {
                                sItem.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                sItem.caption = cardList.get(0).thirdValue + " [" + cardList.get(0).secondValue + "]";
                                sItem.cardId = cardList.get(0).firstValue;
                                if (cardList.size() > 1) {
                                    payOptions.add(sItem);
                                    Log.e("iTaxi", "ItemClientCardList.size():" + cardList.size());
                                    for (int k = 1; k < cardList.size(); k++) {
                                        sItem = new PayOption();
                                        sItem.name = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).name;
                                        sItem.type = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).type;
                                        sItem.id = ((TMainClassApp)getApplication()).tariffs.get(l).services.get(j).id;
                                        sItem.caption = cardList.get(k).thirdValue + " [" + cardList.get(k).secondValue + "]";
                                        sItem.cardId = cardList.get(k).firstValue;
                                        payOptions.add(sItem);
                                        Log.e("iTaxi", "ADD:" + cardList.get(k).thirdValue);
                                    }
                                    payOptions.remove(payOptions.size() - 1);
                                }
                            }
                        }
                        if (sItem.type.equals("points")) {
                            sItem.caption = bonus + " " + sItem.name;
                        }
                        payOptions.add(sItem);
                    }
                }
            }
            // The list was refilled in place, so the adapter is told to redraw its rows from the
            // new contents.
            payOptionAdapter.notifyDataSetChanged();
        }
    }

}
