/*
 * Shows the driver chat for the order stored in OrderDatabase. While the screen is resumed, a
 * timer asks the server for the message list every ten seconds, and the send button posts the
 * typed text. Both requests go through TaxiApiTask with chatHandler as the callback. chatHandler
 * parses each reply, appends entries not yet in the messages list, refreshes the adapter that
 * shares that list, and shows any err_txt in a snackbar. Both requests read the order's localId
 * and status, so the order must be loaded before onResume starts the timer.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormChatDriver extends android.support.v7.app.AppCompatActivity {
    /**
     * Backing list shared with chatAdapter and holding MenuEntry objects. Only the handler appends
     * to it, so new entries appear once notifyDataSetChanged is called.
     */
    private List messages = new ArrayList();
    ChatAdapter chatAdapter = null;
    private RecyclerView chatList = null;
    Timer refreshTimer = null;
    Order order = null;
    OrderDatabase orderLoader = null;
    /**
     * Linear scan that compares the timestamp field of each stored entry. Each reply checks every
     * received entry against the whole list, so the cost grows with the chat length.
     */
    private Boolean containsMessage(long timestamp) {
        for(int i =0;i<this.messages.size();i++){
            if(((MenuEntry)this.messages.get(i)).timestamp==timestamp)
                return true;
        }
        return false;
    }

    /**
     * Long snackbar anchored to the content root, with yellow text on dark grey. The explicit 4000
     * ms duration replaces LENGTH_LONG.
     */
    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(4000);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.YELLOW);
        tv.setTextSize(12.0f);
        snackbar.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so that resources follow the locale chosen by
        // LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.ChatDriver);
    }




    /**
     * Built with the default constructor on the UI thread, so it runs on the main looper and may
     * touch views. Only messages whose arg1 is 3 and that carry a data bundle are handled.
     */
    public final Handler chatHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.arg1 == 3) {
                Log.d("iTaxi","Вх...CarGoesToPassenger");
                Bundle b =  msg.getData();
                if(b==null) {
                    return;
                }
                Log.e("iTaxi","=>"+b.getString("ActionName"));
                // The spinner shown by the send button is hidden as soon as a send reply arrives,
                // whatever its outcome.
                if(b.getString("ActionName").equals("ChatAddMsgDriver")) {
                    ((ProgressBar) FormChatDriver.this.findViewById(R.id.progressBar_apply)).setVisibility(View.INVISIBLE);
                }
                // Both chat actions share one reply format with result, err_txt and list_message.
                // A send reply can therefore also refresh the list.
                if(b.getString("ActionName").equals("ChatGetMsgDriver") || b.getString("ActionName").equals("ChatAddMsgDriver")) {

                        // An arg2 of 10 marks a reply that carries a MessageText body. If that
                        // body fails to parse, the whole reply is dropped.
                        if(msg.arg2==10) {
                            String messageText = msg.getData().getString("MessageText");
                            Log.d("iTaxi", "MessageText:" + messageText);
                            JSONObject json = null;
                            String err_text = "";
                            String result = "";
                            try {
                                json = new JSONObject(messageText);
                                // Both keys must be present as strings. A missing key throws
                                // JSONException, which returns before any message is merged.
                                result = (String) json.get("result");
                                err_text = (String) json.get("err_txt");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                                return;
                            }
                            if (result.equals("done")) try {
                                JSONArray jArray = json.getJSONArray("list_message");
                                Boolean added = false;
                                for (int i=0; i<jArray.length(); i++) {
                                    // Example: the reply lists entries whose timestamps are 5, 6
                                    // and 7, and 5 and 6 are already shown. Only 7 is appended,
                                    // added becomes true, and one notifyDataSetChanged follows.
                                    MenuEntry m = new MenuEntry(jArray.getJSONObject(i).getBoolean("who"),jArray.getJSONObject(i).getString("msg"),jArray.getJSONObject(i).getLong("id"));
                                    m.subtitle = jArray.getJSONObject(i).getString("time_msg");
                                    // user_name is optional; when it is absent, detail keeps
                                    // whatever the constructor gave it.
                                    try {
                                        m.detail = jArray.getJSONObject(i).getString("user_name");
                                    } catch (Exception e) {

                                    }
                                    if (!FormChatDriver.this.containsMessage(m.timestamp).booleanValue()) {
                                        FormChatDriver.this.messages.add(m);
                                        added = true;
                                    }
                                }
                                // The list is refreshed only when something was appended, so a
                                // poll with no new messages does not redraw it.
                                if(added)
                                    ((ChatAdapter) ((RecyclerView) FormChatDriver.this.findViewById(R.id.ChatlistView)).getAdapter()).notifyDataSetChanged();
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }

                        }
                    // Second pass over the same reply, for error reporting. A non-empty err_txt is
                    // shown in a snackbar, and any arg2 other than 10 shows the connection error.
                    if(b.getString("ActionName").equals("ChatGetMsgDriver") || b.getString("ActionName").equals("ChatAddMsgDriver")) {

                        if (msg.arg2 == 10) {
                            String messageText = msg.getData().getString("MessageText");

                            JSONObject json = null;
                            String err_text = "";
                            String result = "";
                            try {
                                json = new JSONObject(messageText);
                                err_text = (String) json.get("err_txt");
                                result = (String) json.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                                return;
                            }
                            if (result.equals("done")) {
                            }
                            if (!err_text.equals("")) {
                                showSnackbar(err_text);
                            }
                        } else {
                            FormChatDriver.this.showSnackbar(FormChatDriver.this.getString(R.string.ErrorConnectServer));
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.form_chat_driver);
            orderLoader = new OrderDatabase(this);
            order = orderLoader.loadOrder();
            // A chat push tapped after the order is over finds no order to chat about.
            if (order == null) finish();
        this.chatList = (RecyclerView) findViewById(R.id.ChatlistView);
        // The adapter wraps this same list instance, so appends made by the handler show up after
        // a notify.
        this.chatAdapter = new ChatAdapter(this, this.messages);
        this.chatList.setAdapter(this.chatAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.chatList.setLayoutManager(layoutManager);
        this.chatList.setAdapter(this.chatAdapter);
        ((ImageButton)findViewById(R.id.send_message)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar progressBar_apply = ((ProgressBar)findViewById(R.id.progressBar_apply));
                EditText editText=((EditText) findViewById(R.id.chat_editText));
                // Empty input sends nothing and leaves the spinner hidden.
                if(!editText.getText().toString().equals("")) {
                    // The text is embedded as a quoted JSON string, so quotes, colons and line
                    // breaks reach the server as typed.
                    String text = editText.getText().toString();
                    progressBar_apply.setVisibility(View.VISIBLE);                    String request = "";
                    request = request + "" + "{";

                    // Example body: {"local_id":"12","order_status":"3","msg":"Hi"}. Here localId
                    // and status are placed between quotes as plain strings.
                    request = request + "\"local_id\":\"" + order.localId + "\",";
                    request = request + "\"order_status\":\"" + order.status + "\",";
                    request = request + "\"msg\":" + JSONObject.quote(text);
                    request = request + "}";
                       new TaxiApiTask(FormChatDriver.this, FormChatDriver.this.chatHandler).execute(new String[]{"ChatAddMsgDriver", request});
                    // The field is cleared at once, before the server answers. If the reply
                    // carries list_message, the sent text appears through the handler's merge.
                    editText.setText("");
                }

            }
        });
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
     * The timer is discarded here because a cancelled java.util.Timer cannot be scheduled again;
     * onResume creates a new one.
     */
    public void onPause() {
        super.onPause();
        try {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        } catch (Exception e) {
        }
    }

    public void onResume() {
        super.onResume();

        try {
            // Poll the server for new chat messages every 10 seconds
            this.refreshTimer = new Timer();
            // A delay of 0 sends the first poll immediately on resume. The task runs on the
            // Timer's own background thread, not the UI thread.
            this.refreshTimer.schedule(new TimerTask() {
                public void run() {
                    String request = "";
                    request = request + "" + "{";
                    request = request + "\"local_id\":\"" + order.localId + "\",";
                    request = request + "\"order_status\":\"" + order.status + "\"";
                    request = request + "}";
                    new TaxiApiTask(FormChatDriver.this, FormChatDriver.this.chatHandler).execute(new String[]{"ChatGetMsgDriver", request});
                }
            }, 0, 10000);
        } catch (Exception e) {
            Log.e("iTaxi",e.getMessage());
        }

    }



}
