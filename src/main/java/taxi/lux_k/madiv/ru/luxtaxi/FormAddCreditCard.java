/*
 * Collects a bank card, checks it locally and sends it to the server as the AddCreditCard action
 * through TaxiApiTask. While the user types, the number field is regrouped into blocks of four
 * digits. On submit the digits are extracted, the other fields are checked for emptiness, and the
 * submit button is disabled until responseHandler gets the reply. A reply with result done closes
 * the screen with result code 5; otherwise the error text appears in a styled snackbar.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import itaxi.felix.az.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FormAddCreditCard extends android.support.v7.app.AppCompatActivity {
    public FormAddCreditCard() {}

    /**
     * Shows yellow 12sp text on dark grey. setDuration(4000) replaces LENGTH_LONG with 4 s.
     */
    public void showSnackbar(String text)
    {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(4000);
        View snackbarObj = snackbar.getView();
        snackbarObj.setBackgroundColor(Color.DKGRAY);

        // snackbar_text is the design library's id for the snackbar's message view.
        TextView textView = (TextView) snackbarObj.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTextSize(12);

        snackbar.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);

        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.MainMenu1);
    }
    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText tm = null;

            // Strips the spaces added by the formatter, so "1234 5678 9012 3456" becomes 16
            // digits. Any other digit count fails the first check.
            String AddCardEditText = ((EditText)findViewById(R.id.AddCardEditText)).getText().toString().replaceAll("[^0-9]", "");
            String AddFIOCardEditText = ((EditText)findViewById(R.id.AddFIOCardEditText)).getText().toString();
            String AddMonthCardEditText = ((EditText)findViewById(R.id.AddMonthCardEditText)).getText().toString();
            String AddYearCardEditText = ((EditText)findViewById(R.id.AddYearCardEditText)).getText().toString();
            String AddCVVEditText = ((EditText)findViewById(R.id.AddCVVEditText)).getText().toString();

            if(AddCardEditText.length()!=16) {
                tm = (EditText) findViewById(R.id.AddCardEditText);
                tm.requestFocus();
                showSnackbar(getString(R.string.ErrorAddCreditCard));
                return;
            }
            // Checks run in the order number, name, CVV, month, year. Only the first failing field
            // gets focus and the shared error message, and for these fields only emptiness is
            // tested.
            if(AddFIOCardEditText.equals("")) {
                tm = (EditText) findViewById(R.id.AddFIOCardEditText);
                tm.requestFocus();
                showSnackbar(getString(R.string.ErrorAddCreditCard));
                return;
            }
            if( AddCVVEditText.equals("")) {
                tm = (EditText) findViewById(R.id.AddCVVEditText);
                tm.requestFocus();
                showSnackbar(getString(R.string.ErrorAddCreditCard));
                return;
            }
            if (((EditText) findViewById(R.id.AddMonthCardEditText)).getText().toString().equals("")) {
                tm = (EditText) findViewById(R.id.AddMonthCardEditText);
                tm.requestFocus();
                showSnackbar(getString(R.string.ErrorAddCreditCard));
                return;
            }
            if (((EditText) findViewById(R.id.AddYearCardEditText)).getText().toString().equals("")) {
                tm = (EditText) findViewById(R.id.AddYearCardEditText);
                tm.requestFocus();
                showSnackbar(getString(R.string.ErrorAddCreditCard));
                return;
            }
            // Expiry is sent as month and year joined by a slash, e.g. 07 and 25 give "07/25".
            new TaxiApiTask(FormAddCreditCard.this, responseHandler).
                    execute("AddCreditCard",AddCardEditText,AddFIOCardEditText,AddMonthCardEditText+"/"+AddYearCardEditText,AddCVVEditText);
            Button b1 = (Button) findViewById(R.id.CloseButton);
            // Stays disabled until a reply for AddCreditCard arrives, so a second tap cannot send
            // the card again.
            b1.setEnabled(false);

        }
    };


    private final Handler responseHandler = new Handler(){
        public void handleMessage(Message message) {
            Bundle params;
            String actionName = "";
            // Only arg1 3 is handled. Within it only the AddCreditCard action is acted on, and a
            // message without a data bundle is ignored.
            switch(message.arg1){
                case 3:
                    params = message.getData();
                    String result = "";
                    if(params==null)
                        return;
                    actionName = params.getString("ActionName");
                    if(actionName.equals("AddCreditCard")) {
                        Button b1 = (Button) findViewById(R.id.CloseButton);
                        // Re-enabled on every reply for this action, success or failure, so the
                        // user can retry.
                        b1.setEnabled(true);
                        // With arg2 10, MessageText is parsed as the server's JSON; with any other
                        // value it is shown as-is.
                        if (message.arg2 == 10)
                        {
                            String errorText = "";
                            String stringMessage = params.getString("MessageText");
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(stringMessage);
                                // get throws on a missing key, and err_txt is read first. Without
                                // err_txt, result stays empty and the error branch runs.
                                errorText = (String) obj.get("err_txt");
                                result = (String) obj.get("result");
                            } catch(JSONException e) {
                                Log.d("iTaxi" , "JSON :" + e.getMessage());
                            }

                            if(result.equals("done"))
                            {
                                Intent returnIntent = new Intent();
                                Bundle bundle = new Bundle();
                                returnIntent.putExtras(bundle);
                                // Finishes with result code 5 and an empty extras bundle.
                                FormAddCreditCard.this.setResult(5,returnIntent);
                                FormAddCreditCard.this.finish();
                            }
                            else {
                                showSnackbar(errorText);
                            }
                        }
                        else
                            showSnackbar(params.getString("MessageText"));
                    }
                    break;

            }
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card);
        setTitle(R.string.MainMenu1);
        Button b1 = (Button) findViewById(R.id.CloseButton);
        b1.setOnClickListener(submitListener);

        EditText et=(EditText)findViewById(R.id.AddCardEditText);
        et.addTextChangedListener(new TextWatcher(){
            // Holds the last formatted text. Without it, the replace below would re-enter this
            // watcher without end.
            private String previousText = "";
            public void afterTextChanged(Editable s){
                Log.d("iTaxi","onChange");
                String enteredText = s.toString();

                // Do nothing if the update is from previousText
                if (previousText.equals(enteredText)) return;

                // Update previousText

                String newValue = enteredText.replace(" ", "").replaceAll("[^0-9]", "");
                StringBuilder myTxt = new StringBuilder();

                // A space goes before every fourth digit after the first group, so "12345678"
                // gives "1234 5678". Digits beyond 16 are kept and grouped the same way.
                for (int i = 0; i < newValue.length(); i++) {
                    if(i>0){
                        if((i%4)==0)
                            myTxt.append(" ");
                    }
                    myTxt.append(newValue.charAt(i));
                }

                previousText = myTxt.toString();
                // replace calls afterTextChanged again. The new text equals previousText, so that
                // nested call returns at once.
                s.replace(0, s.length(), previousText);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after){
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });

    }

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
