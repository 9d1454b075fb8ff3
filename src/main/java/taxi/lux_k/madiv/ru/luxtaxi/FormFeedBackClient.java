/*
 * Runs a support chat screen. A RecyclerView shows the messages list through ChatAdapter. The send
 * button posts the typed text with the TaxiApiTask action FeedBackAddMsgClient, and while the
 * activity is resumed a Timer requests FeedBackGetMsgClient every 10 seconds. Both requests report
 * back to messageHandler, which parses the JSON reply, appends entries not already in messages and
 * refreshes the adapter, then shows any err_txt or a connection error in a Snackbar. The timer is
 * created in onResume and cancelled in onPause, so polling runs only while the screen is in the
 * foreground.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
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

public class FormFeedBackClient extends android.support.v7.app.AppCompatActivity {
    /**
     * The same list instance is handed to ChatAdapter in onCreate, so appending here and calling
     * notifyDataSetChanged is enough for new entries to appear.
     */
    private List messages = new ArrayList();
    ChatAdapter adapter = null;
    private RecyclerView chatList = null;
    /**
     * Non-null only between onResume and onPause. A cancelled Timer cannot be scheduled again, so
     * onResume always builds a fresh one.
     */
    Timer pollTimer = null;

    /**
     * Linear scan that compares each entry's timestamp with id. Replies from both feedback actions
     * are merged into the same list, so without this check a message already received would be
     * added again.
     */
    private Boolean containsMessageId(long id) {
        for (int i = 0; i < messages.size(); i++) {
            MenuEntry mm = (MenuEntry) messages.get(i);
            if (mm.timestamp == id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Asks the input method to hide using the window's decor view token, with no extra flags.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getWindow().getDecorView();
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Показывает сообщение в Snackbar
     *
     * @param content
     */
    public void showSnackbar(String content) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), content, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        // Replaces the LENGTH_LONG passed to make with an explicit 4000 ms.
        snackbar.setDuration(4000);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.DKGRAY);
        // Restyles the Snackbar's own message view, found by the design library's snackbar_text
        // id, as yellow 12sp text on the dark grey background set above.
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTextSize(12);
        snackbar.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before the superclass attaches it, so resources this activity
        // reads later come from the context that LocaleContextWrapper.wrap returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Called from onCreateOptionsMenu, so the title and the up arrow are set when the options menu
     * is built, not in onCreate.
     */
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.TitleSupport);
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so the no-argument
     * Handler binds to the main looper and handleMessage can touch views. Only messages with arg1
     * 3 are handled. An arg2 of 10 means a reply whose text is in the MessageText extra; any other
     * arg2 for the two feedback actions ends in the connection-error Snackbar.
     */
    final public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 3) {
                Bundle b = msg.getData();
                if (b == null) return;
                Log.e("iTaxi", "=>" + b.getString("ActionName"));

                //=============================================================
                if (b.getString("ActionName").equals("FeedBackAddMsgClient")) {
                    // The progress bar shown by the send button is hidden on every reply to the
                    // send action, whether or not the reply succeeded.
                    ProgressBar sendAnim = (ProgressBar) findViewById(R.id.progressBar_apply);
                    sendAnim.setVisibility(View.INVISIBLE);
                }
                //=============================================================
                if (b.getString("ActionName").equals("FeedBackGetMsgClient") || b.getString("ActionName").equals("FeedBackAddMsgClient")) {
                    if (msg.arg2 == 10) {
                        String response = msg.getData().getString("MessageText");
                        Log.d("iTaxi", "MessageText:" + response);
                        //=================================================

                        JSONObject jo = null;
                        String res = "";
                        String msg_err = "";
                        try {
                            // A reply that is not JSON, or that lacks result or err_txt, returns
                            // here. In that case neither the merge below nor the err_txt Snackbar
                            // runs.
                            jo = new JSONObject(response);
                            res = (String) jo.get("result");
                            msg_err = (String) jo.get("err_txt");

                        } catch (JSONException jsex) {
                            Log.d("iTaxi", "JSON :" + jsex.getMessage());
                            return;
                        }

                        // Only a result of done is merged. Example: messages holds entries for ids
                        // 5 and 6 and the reply lists 5, 6 and 7; only 7 is added and the adapter
                        // is notified once. A reply with no new ids causes no refresh.
                        if (res.equals("done")) {
                            try {
                                JSONArray list_message = jo.getJSONArray("list_message");
                                Boolean isNew_message = false;
                                for (int i = 0; i < list_message.length(); i++) {

                                    // who, msg and id are required. A missing key throws
                                    // JSONException, caught below, which ends the loop; entries
                                    // added before it stay in messages but no adapter refresh is
                                    // made.
                                    MenuEntry newlst = new MenuEntry(list_message.getJSONObject(i).getBoolean("who"), list_message.getJSONObject(i).getString("msg"), list_message.getJSONObject(i).getLong("id"));
                                    newlst.subtitle = list_message.getJSONObject(i).getString("time_msg");
                                    try {
                                        // user_name is optional. When it is missing, the exception
                                        // is swallowed and detail keeps whatever MenuEntry gives
                                        // it.
                                        newlst.detail = list_message.getJSONObject(i).getString("user_name");
                                    } catch (Exception ee) {
                                    }
                                    if (!containsMessageId(newlst.timestamp)) {
                                        messages.add(newlst);
                                        isNew_message = true;
                                    }
                                }
                                if (isNew_message) {
                                    // The adapter is fetched through the RecyclerView instead of
                                    // the adapter field; both refer to the ChatAdapter set in
                                    // onCreate.
                                    RecyclerView chatLst = (RecyclerView) findViewById(R.id.ChatlistView);
                                    ChatAdapter chatAda = (ChatAdapter) chatLst.getAdapter();
                                    chatAda.notifyDataSetChanged();
                                }
                            } catch (JSONException jsex) {
                                Log.d("iTaxi", "JSON :" + jsex.getMessage());
                            }
                        }
                    }

                    // Parses the same reply a second time so that err_txt is shown. An empty
                    // err_txt shows nothing.
                    if (msg.arg2 == 10) {
                        String response = msg.getData().getString("MessageText");
                        JSONObject jo;
                        String err_mess;
                        String result_del;
                        try {
                            jo = new JSONObject(response);
                            err_mess = (String) jo.get("err_txt");
                            result_del = (String) jo.get("result");
                            if (result_del.equals("done")) {
                            }

                            if (!err_mess.equals(""))
                                showSnackbar(err_mess);

                        } catch (JSONException jsex) {
                            Log.d("iTaxi", "JSON :" + jsex.getMessage());
                        }
                    }
                    else {
                        // Reached whenever arg2 is not 10 for either action, polls included. While
                        // the connection is down, this Snackbar reappears with each ten-second
                        // poll.
                        showSnackbar(getString(R.string.ErrorConnectServer));

                    }
                }//FeedBackGetMsgClient||FeedBackAddMsgClient
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds messages to the RecyclerView through one ChatAdapter with a vertical
        // LinearLayoutManager. Polling does not start here but in onResume, which follows
        // onCreate.
        setContentView(R.layout.form_chat_driver);
        chatList = (RecyclerView) findViewById(R.id.ChatlistView);
        adapter = new ChatAdapter(this, messages);
        chatList.setAdapter(adapter);
        LinearLayoutManager llm_chat = new LinearLayoutManager(this);
        llm_chat.setOrientation(LinearLayoutManager.VERTICAL);
        chatList.setLayoutManager(llm_chat);
        chatList.setAdapter(adapter);
        // Обработка событий елементов формы


        ImageButton btnMessageSend = (ImageButton) findViewById(R.id.send_message);
        btnMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar sendAnim = (ProgressBar) findViewById(R.id.progressBar_apply);
                EditText chatText = (EditText) findViewById(R.id.chat_editText);
                String text = chatText.getText().toString();
                // Empty text sends nothing and leaves the progress bar hidden.
                if (text.equals("")) return;
                // JSONObject.quote escapes the text, so quotes, backslashes and line breaks reach the
                // server as typed.
                sendAnim.setVisibility(View.VISIBLE);
                // Builds the request body by hand. local_id and order_status carry fixed text, and
                // only msg comes from the user.
                String outputJSON = "";
                outputJSON = "" + "{";
                outputJSON = outputJSON + "\"local_id\":\"Order.Local_id\",";
                outputJSON = outputJSON + "\"order_status\":\"Order.Status\",";
                outputJSON = outputJSON + "\"msg\":" + JSONObject.quote(text);
                outputJSON = outputJSON + "}";
                // Call Function from API
                new TaxiApiTask(FormFeedBackClient.this, messageHandler).execute("FeedBackAddMsgClient", outputJSON);
                // The field is cleared as soon as the request starts, not when the reply arrives.
                // A failed send therefore loses the text and shows only the connection-error
                // Snackbar.
                chatText.setText("");
            }
        });

        hideKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        // onOptionsItemSelected matches item id 1 to open the dialer. SHOW_AS_ACTION_ALWAYS keeps
        // the item as an icon on the action bar.
        MenuItem itemAutoOk = menu.add(0, 1, 1, R.string.call_taxi);
        itemAutoOk.setIcon(android.R.drawable.stat_sys_phone_call);
        itemAutoOk.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        if (id == 1) {
            // ACTION_VIEW on a tel: URI built from AppConfig.phoneDial opens the dialer with the
            // number filled in; it does not place the call.
            Uri uri = Uri.parse(String.format("tel:" + AppConfig.phoneDial));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        // Both handled cases still fall through, so the result is always what the superclass
        // returns.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // onPause always follows onResume, which created the timer, so it is non-null here.
        // Clearing the field leaves onResume to start a new one.
        pollTimer.cancel();
        pollTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        pollTimer = new Timer();
        // A delay of 0 sends the first poll as soon as the screen resumes, then another every 10
        // 000 ms from the timer's background thread. Replies come back through messageHandler on
        // the main thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same fixed fields as the body built by the send button, but without msg.
                String outputJSON = "";
                outputJSON = "" + "{";
                outputJSON = outputJSON + "\"local_id\":\"Order.Local_id\",";
                outputJSON = outputJSON + "\"order_status\":\"Order.Status\"";
                outputJSON = outputJSON + "}";
                // Call Function from API
                new TaxiApiTask(FormFeedBackClient.this, messageHandler).execute("FeedBackGetMsgClient", outputJSON);
            }
        }, 0L, 10 * 1000);
    }

}
