/*
 * Lets the user pick a country, enter a phone number, request a PIN from the server and then
 * submit that PIN to activate the client. Button clicks start a TaxiApiTask that reports back
 * through messageHandler. The handler stores the temporary and client UUIDs it receives in the
 * default shared preferences. After a successful PIN check it opens MainActivity and closes this
 * screen. A background thread posts a tick about once a second, and the handler uses it with
 * resendCountdown to switch the resend row between a countdown text and the resend button. The
 * countries list is filled from an asset in onCreate and is shared by the default-country choice,
 * the country dialog and its click listener.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity - форма ввода телефона для активации запроса PIN
 * и ввода PIN кода
 */
public class FormEnterPhoneAndPIN extends android.support.v7.app.AppCompatActivity {
    /**
     * Set only when the user picks a new language in the spinner, and then made the process
     * default.
     */
    private Locale locale;
    /**
     * Two-letter language code read from and written to the "lang" preference; only "ru", "en" and
     * "az" are mapped to spinner positions.
     */
    private String language;
    private final int defaultIndex = 0; // язык по умолчанию
    /**
     * Created in onCreate and started at its very end; its loop runs while running is true.
     */
    Thread timerThread = null;
    /**
     * Loop condition for timerThread; set to false in onDestroy and when the home/up item is
     * chosen, so the loop exits after its current sleep.
     */
    Boolean running = true;
    /**
     * Seconds left before the resend button comes back; -1 means the button is shown. Each tick
     * shows the value and then decrements it, so a start of 3 shows 3, 2, 1, 0 on four ticks and
     * the button returns on the fifth. Both buttons set it to AppConfig.defaultTimeout; a failed
     * phone request resets it to -1.
     */
    int resendCountdown = -1;
    boolean waitingForCode = false;
    /**
     * Holds the "TypeGetPhone" extra of the starting intent, read in onCreate.
     */
    String phoneType = "";
    /**
     * Filled by loadCountries in file order; the dialog adapter is built on this same list, so a
     * clicked position is also an index here.
     */
    ArrayList<ServiceInfo> countries = new ArrayList<ServiceInfo>(); // список стран


    /**
     * Assigned in onCreateOptionsMenu and again inside the spinner listener, both times from the
     * default shared preferences.
     */
    private SharedPreferences prefs;
    /**
     * Used both when starting MainActivity for a result and when checking permission results.
     */
    private final int requestCode = 1; // код запроса
    /**
     * сохранение настройки в настройках приложения
     * @param key
     * @param value
     */
    private void savePreference(String key, String value) {
        // Writes to the default shared preferences, the same store the language spinner reads
        // "lang" from.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, value);
        // commit writes synchronously, so the UUID is stored before the handler goes on to start
        // MainActivity and finish.
        editor.commit();
    }

    /**
     * Скрыть клавиатуру
     */
    private void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * обработчик сообщений от запросов к серверу и от таймера формы
     */
    public Handler messageHandler = new Handler() {
        // Dispatches on arg1: 3 is a server reply named by the bundle's "ActionName", 4 carries
        // PIN text, 12 is a timer tick. The handler is created with the activity on the UI thread,
        // so it may touch views, even though ticks are sent from timerThread.
        @Override
        public void handleMessage(Message msg) {
            String errorString = "";
            String uuid = "";
            String res = "";
            Bundle stateMessageBundle = msg.getData();

            if (stateMessageBundle == null) // нет данных
                return;

            // Any exception, for example a missing "ActionName" on an arg1 3 message or a missing
            // view, is caught at the end and the message is dropped.
            try {
                EditText phoneEdit = (EditText) findViewById(R.id.edit_enter_phone);

                if (msg.arg1 == 3) {
                    if (stateMessageBundle.getString("ActionName").equals("ActivateClientPhone")) {
                        // активация PIN
                        (findViewById(R.id.progressBar_apply)).setVisibility(View.INVISIBLE);

                        // arg2 10 is taken as a reply from the server; any other value is treated
                        // as no connection.
                        if (msg.arg2 == 10) {
                            try {
                                // Keys are read in the order err_txt, result, UUID_Tmp; if one is
                                // missing the JSONException is only logged, and it and every later
                                // key stay "". A reply without "result" therefore never counts as
                                // done.
                                JSONObject job = new JSONObject(stateMessageBundle.getString("MessageText"));
                                errorString = (String) job.get("err_txt");
                                res = (String) job.get("result");
                                uuid = (String) job.get("UUID_Tmp");
                            } catch (JSONException ex) {
                                Log.d("iTaxi", "JSON :" + ex.getMessage());
                            }
                            if (res.equals("done")) {
                                // The temporary UUID returned for the phone request is kept in
                                // preferences under UUID_Tmp.
                                savePreference("UUID_Tmp", uuid);
                                // The SMS with the PIN comes back to this handler as arg1 4.
                                registerReceiver(new SmsReceiver(messageHandler), new android.content.IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                            }
                            // err_txt is shown whatever the result, so the server's text reaches
                            // the user on success and failure alike.
                            showSnackbar(errorString);
                        } else {

                            // нет связи с сервером
                            resendCountdown = -1;
                            showSnackbar(getString(R.string.ErrorConnectServer));
                        }
                    }
                    // Checked independently of the phone branch above; a single message matches at
                    // most one of the two names.
                    if (stateMessageBundle.getString("ActionName").equals("ActivateClientPIN")) {
                        // проверка PIN кода
                        (findViewById(R.id.progressBar_apply)).setVisibility(View.INVISIBLE);

                        if (msg.arg2 == 10) {

                            try {
                                JSONObject job = new JSONObject(stateMessageBundle.getString("MessageText"));
                                errorString = (String) job.get("err_txt");
                                res = (String) job.get("result");
                                // The PIN reply carries its identifier under "uuid", not
                                // "UUID_Tmp", and it is saved as UUID_Client.
                                uuid = (String) job.get("uuid");
                            } catch (JSONException ex) {
                                Log.d("iTaxi", "JSON :" + ex.getMessage());
                            }
                            if (res.equals("done")) {
                                savePreference("UUID_Client", uuid);
                                Button nextButton = (Button) findViewById(R.id.button_next);
                                Button resendButton = (Button) findViewById(R.id.button_resend_pin);

                                // Keeps a new PIN request from being sent while the screen closes.
                                resendButton.setEnabled(false);

                                showSnackbar(errorString);

                                // MainActivity is started with TypeGetPhone "restore" and this
                                // screen is finished; the return skips the rest of the handler.
                                Intent mainActivity = new Intent(FormEnterPhoneAndPIN.this, MainActivity.class);
                                mainActivity.putExtra("TypeGetPhone", "restore");
                                startActivityForResult(mainActivity, requestCode);
                                finish();
                                return;

                            } else {
                                // On a rejected PIN the next button stays disabled from its click;
                                // editing the PIN back to four characters re-enables it through
                                // the PIN watcher.
                                showSnackbar(errorString);
                            }
                        } else {
                            // нет связи с сервером
                            showSnackbar(getString(R.string.ErrorConnectServer));
                        }

                    }
                }
                // заполнение поля PIN текстом из сообщения
                if (msg.arg1 == 4) {
                    try {
                        // The whole MessageText goes into the PIN field. Setting it fires the PIN
                        // watcher, which enables the next button and hides the keyboard when the
                        // text is exactly four characters.
                        String pinCode = msg.getData().getString("MessageText");
                        EditText pinView = (EditText) findViewById(R.id.edit_enter_pin);
                        if (pinView != null) {
                            pinView.setText(pinCode);
                        }
                    } catch (Exception ex1) {
                    }
                }
                // блокировка кнопки переотправки PIN
                if (msg.arg1 == 12) {
                    // These three views are looked up on every tick, about once a second.
                    TextView resendText = (TextView) findViewById(R.id.text_resend);
                    Button resendButton = (Button) findViewById(R.id.button_resend_pin);
                    LinearLayout layoutResend = (LinearLayout) findViewById(R.id.LayoutResendPIN);

                    // While counting down, the button is shrunk to 1 px and hidden and the text
                    // fills the row; otherwise the text is shrunk and the button fills it. The
                    // layout params are replaced on every tick, so which view takes the row
                    // depends only on resendCountdown.
                    if (resendCountdown >= 0) {
                        resendButton.setVisibility(View.INVISIBLE);
                        resendText.setVisibility(View.VISIBLE);
                        resendButton.setWidth(1);
                        resendButton.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
                        resendText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        // The "@P1" placeholder in the ReSendPIN string is replaced with the
                        // seconds left.
                        resendText.setText(getString(R.string.ReSendPIN).replace("@P1", resendCountdown + ""));
                        // One decrement per tick, so the countdown runs in roughly one-second
                        // steps.
                        resendCountdown--;
                    } else {
                        resendText.setVisibility(View.INVISIBLE);
                        resendButton.setVisibility(View.VISIBLE);
                        resendText.setWidth(1);
                        resendText.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
                        resendButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                    // Requests a redraw of both views and their row after the visibility and size
                    // changes.
                    resendButton.invalidate();
                    resendText.invalidate();
                    layoutResend.invalidate();

                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Снекбар с настраиваемым сообщением внизу экрана
     * @param messageString текст сообщения
     */
    public void showSnackbar(String messageString) {
        // Anchored to the activity's content view; the 4000 ms set below replaces the LENGTH_LONG
        // duration.
        Snackbar snackbar = Snackbar
               .make(findViewById(android.R.id.content), messageString, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(4000);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.DKGRAY);
        // snackbar_text is the message view inside the design library's Snackbar layout.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTextSize(12);
        snackbar.show();
    }

    /**
     * выбор страны в форме ввода телефона и пароля.
     * префикс страны отображается перед телефоном, иконка флага отображается в строке ввода телефона.
     *
     * @param serviceInfo - выбранная текущая страна из списка
     */
    public void selectCountry(final ServiceInfo serviceInfo) {
        // The prefix shown is ServiceInfo.description, filled from the JSON "prefix" field. The
        // resend click prepends this same text to the phone number.
        TextView phonePrefix = (TextView) findViewById(R.id.phone_prefix);
        phonePrefix.setText(serviceInfo.description);
        EditText etEnterPhone = (EditText) findViewById(R.id.edit_enter_phone);
        // Looks up a drawable whose name is ServiceInfo.code (the JSON "icon" field);
        // getIdentifier returns 0 when there is none, and 0 sets no drawable.
        int flagId = getResources().getIdentifier(serviceInfo.code, "drawable", getPackageName());
        // The flag goes in the right-hand slot, the slot the phone field's touch listener reads as
        // index 2.
        etEnterPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagId, 0);
    }

    /**
     * Обработчик выбора страны в окне выбора страны
     */
    AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            try {

                // removeDialog(0) dismisses and drops the cached dialog, so the next showDialog(0)
                // builds it again in onCreateDialog.
                removeDialog(0);
                ServiceInfo serviceInfo = countries.get(position);
                selectCountry(serviceInfo);
            } catch (Exception ex) {
            }

        }
    };


    /**
     * оборачивание базового контекста перед его установкой
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the wrapped context is in place before any
        // layout or string is loaded.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }


    /**
     * Спрятать и отключить кнопку подтверждения PIN
     */
    public void hideNextButton() {
        // Called at the end of onCreate. Visibility is left as VISIBLE, which the PIN watcher
        // checks before enabling the button at four characters.
        Button n = (Button) findViewById(R.id.button_next);
        n.setEnabled(false);
        ((Button) findViewById(R.id.button_next)).setEnabled(false);
        ((TextView) findViewById(R.id.button_next)).setHeight(0);
    }

    /**
     * Загрузка списка стран из файла flags.json
     */
    public void loadCountries() {
        try {
            // The whole asset is read into one buffer sized by available().
            InputStream is = getAssets().open("flags.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // Decoded as UTF-8. The text must be a JSON array of objects, each with the keys icon,
            // name, prefix and is_default.
            String jsonCountries = new String(buffer, "UTF-8");

            JSONArray array = new JSONArray(jsonCountries);
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                ServiceInfo si = new ServiceInfo();
                si.code = c.getString("icon");
                si.label = c.getString("name");
                si.description = c.getString("prefix");
                // is_default is stored in amount; onCreate selects the first entry whose value is
                // 1.
                si.amount = c.getInt("is_default");
                this.countries.add(si);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Настройка панели и кнопки "назад" для панели
     */
    public void setupActionBar() {

        // Parses the SDK level string. Above 22 (API 23 and up) the framework action bar is set
        // up; otherwise the support action bar is.
        if (Integer.parseInt(Build.VERSION.SDK) > 22) {
            ActionBar actionBar = getActionBar();
            // getActionBar returns null when the window has no action bar, and then nothing is
            // configured.
            if (actionBar == null) {
                return;
            }
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();

            // Same null check for the support action bar.
            if (actionBar == null) {
                return;
            }
            actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (phoneType.equals("anket")) {

        }
    }


    /**
     * обработчик создания формы
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before the content is set, as requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The Material Light theme is applied only above API 22.
        if (Integer.parseInt(Build.VERSION.SDK) > 22)
            setTheme(android.R.style.Theme_Material_Light); // новая тема интерфейса
        // The starting intent must carry extras; getExtras() returns null otherwise.
        phoneType = getIntent().getExtras().getString("TypeGetPhone");

        setContentView(R.layout.enter_phone_and_pin);

        TextView licenceText = (TextView) findViewById(R.id.textView5);
        licenceText.setMovementMethod(LinkMovementMethod.getInstance());
        // "@P1" in the licence text is replaced by AppConfig.licenceUrl and rendered as HTML;
        // LinkMovementMethod makes its links clickable.
        licenceText.setText(Html.fromHtml(getString(R.string.TextLicenceActivate).replace("@P1", AppConfig.licenceUrl)));


        // Must run before the default-country loop below and before the country dialog is opened,
        // since both read countries.
        loadCountries();
        ((TextView) findViewById(R.id.top_label_info)).setText(R.string.TopLabelInfo);

        final EditText editTextPhone = (EditText) findViewById(R.id.edit_enter_phone);
        // устанавливаем страну по умолчанию (is_default = 1)
        for (int c = 0; c < countries.size(); c++) {
            // The first entry with is_default 1 wins. If none has it, no prefix or flag is set.
            if (countries.get(c).amount == 1) {
                selectCountry(countries.get(c));
                break;
            }
        }

        editTextPhone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the flag
                // slot.
                final int DRAWABLE_RIGHT = 2;

                EditText editPhoneText = (EditText) v;
                int action = event.getAction();
                try {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Drawable drawable = editPhoneText.getCompoundDrawables()[DRAWABLE_RIGHT];
                        int drawableWidth = editPhoneText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
                        // The hit area is one flag width from the field's right edge; for example,
                        // with getRight() 1000 and a flag 64 px wide, a press at raw X 936 or more
                        // opens the dialog.
                        if (event.getRawX() >= (editPhoneText.getRight() - drawableWidth)) {
                            Log.i("sdf", "one");
                            showDialog(0);
                            // Consuming the press keeps the cursor from moving; every other touch
                            // returns false so normal editing still works.
                            return true;
                        }
                    }
                    editPhoneText.invalidate();
                } catch (Exception ex) {
                }
                return false;
            }
        });

        // если телефон изменился
        editTextPhone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                final Button resendButton = (Button) findViewById(R.id.button_resend_pin);
                // More than seven characters, for example eight digits, enables resend; seven or
                // fewer disables it. While the countdown hides the button its state is left
                // unchanged.
                if (s.length() > 7) {
                    if (resendButton.getVisibility() != View.VISIBLE) {
                        return;
                    } else {
                        resendButton.setEnabled(true);
                    }
                } else {
                    if (resendButton.getVisibility() != View.VISIBLE) {
                        return;
                    } else {
                        resendButton.setEnabled(false);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        EditText editTextPIN = (EditText) findViewById(R.id.edit_enter_pin);
        // если PIN изменился
        editTextPIN.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Button nextButton = (Button) findViewById(R.id.button_next);
                // Exactly four characters enables the next button and hides the keyboard; three or
                // five characters disable it again.
                if (s.length() == 4) {
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        nextButton.setEnabled(true);
                    }
                    hideKeyboard();
                } else {
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        nextButton.setEnabled(false);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        timerThread = new Thread() { // раз в секунду отправляет сообщение для обновления кнопки переотправки PIN
            public void run() {
                try {
                    // Starting two seconds in the past makes the first tick go out on the first
                    // pass.
                    long lastTickTime = System.currentTimeMillis() - 2000;
                    while (running) {
                        try {
                            // Polled every 200 ms, so ticks come about 1.0 to 1.2 seconds apart.
                            if (System.currentTimeMillis() - lastTickTime > 1000) {
                                Message mesg = new Message();
                                mesg.what = 1;
                                // The handler only looks at arg1 12 for ticks; what and arg2 are
                                // not read there.
                                mesg.arg1 = 12;
                                mesg.arg2 = 12;
                                messageHandler.sendMessage(mesg);
                                lastTickTime = System.currentTimeMillis();
                            }
                            // An interrupt from the home/up item wakes this sleep; the inner catch
                            // logs it and the loop then checks running.
                            Thread.sleep(200);
                        } catch (Exception ex) {
                            Log.e("iTaxi", "backgroundTimeService=>" + ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e("iTaxi", "backgroundTimeService2=>" + ex.getMessage());
                }
            }
        };

        // нажатие на повторный запрос (неактивно, пока телефон не введен)
        Button button = (Button) findViewById(R.id.button_resend_pin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the countdown hides the resend button from the next tick on.
                resendCountdown = AppConfig.defaultTimeout;
                EditText placeETPhone = (EditText) findViewById(R.id.edit_enter_phone);
                EditText placeETName = (EditText) findViewById(R.id.name_passengers);
                hideKeyboard();

                TextView prefixView = (TextView) findViewById(R.id.phone_prefix);
                (findViewById(R.id.progressBar_apply)).setVisibility(View.VISIBLE);
                (new TaxiApiTask(FormEnterPhoneAndPIN.this, messageHandler)).execute("ActivateClientPhone", prefixView.getText().toString() + placeETPhone.getText().toString(), placeETName.getText().toString(), prefixView.getText().toString(), placeETPhone.getText().toString());
                // Clearing the PIN fires its watcher, which disables the next button; focus moves
                // there for a typed or SMS-filled PIN.
                EditText pinText = (EditText) findViewById(R.id.edit_enter_pin);
                pinText.setText("");
                pinText.requestFocus();
            }
        });

        // нажатие на ввод PIN
        Button btnNext = (Button) findViewById(R.id.button_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown also restarts here, so the resend button stays hidden while the
                // PIN is checked.
                resendCountdown = AppConfig.defaultTimeout;
                EditText etPin = (EditText) findViewById(R.id.edit_enter_pin);
                hideKeyboard();

                (findViewById(R.id.progressBar_apply)).setVisibility(View.VISIBLE);
                (new TaxiApiTask(FormEnterPhoneAndPIN.this, messageHandler)).execute("ActivateClientPIN", etPin.getText().toString());
                // Disabled until the reply comes back; only the PIN watcher enables it again.
                v.setEnabled(false);
            }
        });
        // Запуск таймера
        timerThread.start();
        // Called last, after all listeners are attached, so the next button starts out disabled.
        hideNextButton();

    }


    /**
     * Создать диалог выбора страны
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only id 0, the country picker, is built; any other id gets null.
        switch (id) {
            case 0:
                // Reuses the dialog_main_menu layout and fills its list with countries.
                View view = getLayoutInflater().inflate(
                        R.layout.dialog_main_menu,
                        (ViewGroup) findViewById(R.id.main_menu_listView));
                ListView listView = (ListView) view
                        .findViewById(R.id.main_menu_listView);

                AlertDialog.Builder countryDialog = new AlertDialog.Builder(this);
                countryDialog.setView(view);
                // The adapter is built over countries in the same order, which is what lets
                // countryClickListener index by position.
                listView.setAdapter(new CountryCodeAdapter(this, countries));
                listView.setOnItemClickListener(countryClickListener);
                countryDialog.setPositiveButton(R.string.Close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Closing cancels the dialog without changing the selected
                                // country.
                                dialog.cancel();
                            }

                        });

                return countryDialog.create();
            default:

        }
        return null;
    }


    /**
     * Создать меню в заголовке панели
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is configured here, when the menu is created, not in onCreate.
        setupActionBar();

        try {
            getMenuInflater().inflate(R.menu.menu_sel_lang, menu);
            // The language spinner is the action view of the lang_spinner menu item.
            final Spinner spinner = (Spinner) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.lang_spinner));
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
            spinner.setAdapter(adapter);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to AppConfig.country when no "lang" is saved.
            language = prefs.getString("lang", AppConfig.country);

            // ru maps to 0, en to 1, az to 2; any other code keeps defaultIndex 0.
            int selectedItem = defaultIndex;
            if (language.equals("ru"))
                selectedItem = 0;

            if (language.equals("en"))
                selectedItem = 1;

            if (language.equals("az"))
                selectedItem = 2;

            // The selection is made before the listener is attached; the listener's early returns
            // also make a choice matching the saved language do nothing.
            spinner.setSelection(selectedItem);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()

                                              {

                                                  @Override
                                                  public void onItemSelected
                                                          (AdapterView<?> parent, android.view.View v,
                                                           int position, long id) {
                                                      prefs = PreferenceManager.getDefaultSharedPreferences(FormEnterPhoneAndPIN.this);
                                                      // Here the fallback is "ru", not AppConfig.country.
                                                      language = prefs.getString("lang", "ru");
                                                      // сохранение глобальных настроек в файле настроек
                                                      if ((position == 0) && (language.equals("ru")))
                                                          return;
                                                      if ((position == 1) && (language.equals("en")))
                                                          return;
                                                      if ((position == 2) && (language.equals("az")))
                                                          return;

                                                      if (position == 0)
                                                          language = "ru";
                                                      if (position == 1)
                                                          language = "en";
                                                      if (position == 2)
                                                          language = "az";
                                                      // The new code is stored under "lang", the key read
                                                      // above and when the menu is built.
                                                      SharedPreferences.Editor editor = prefs.edit();
                                                      editor.putString("lang", language);
                                                      editor.apply();
                                                      editor.commit();

                                                      // Locale.setDefault changes the default locale for
                                                      // the whole process.
                                                      locale = new Locale(language);
                                                      Locale.setDefault(locale);
                                                      Configuration newConfig = new Configuration();
                                                      newConfig.locale = locale;
                                                      Configuration config = getResources().getConfiguration();
                                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                          config.setLocale(locale);
                                                      } else {
                                                          //noinspection deprecation
                                                          config.locale = locale;
                                                      }
                                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                          getApplicationContext().createConfigurationContext(config);
                                                      else {
                                                          //noinspection deprecation
                                                          getBaseContext().getResources().updateConfiguration(newConfig,
                                                                  getBaseContext().getResources()
                                                                  .getDisplayMetrics());
                                                      }


                                                      // A fresh MainActivity is started and this screen
                                                      // finished, so its screens are created again under
                                                      // the new language.
                                                      Intent mainActivity = new Intent(FormEnterPhoneAndPIN.this, MainActivity.class);
                                                      startActivity(mainActivity);
                                                      finish();
                                                  }

                                                  @Override
                                                  public void onNothingSelected
                                                          (AdapterView<?> parent){
                                                  }
                                              }

            );

            return true;
        } catch (
                Exception ex)

        {
            // Any failure while building the menu is logged and false is returned, so the menu is
            // not shown.
            Log.e("iTaxi", ex.getMessage());
            return false;
        }

    }



    @Override
    protected void onDestroy() {
        // However the screen closes, the flag ends the timer loop.
        running = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item stops the loop, interrupts the thread's sleep so it exits promptly, and
        // finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            running = false;
            timerThread.interrupt();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == this.requestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {

            }
        }
    }

}
