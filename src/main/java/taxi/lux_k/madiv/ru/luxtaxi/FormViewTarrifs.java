/*
 * Shows the application's tariff list in a ListView, with the action bar's up arrow closing the
 * screen. A message handler can also take a "GetTarrifsInfo" reply: on success it caches the HTML
 * under the "TarrifInfo" preference and renders it, otherwise it toasts the raw codes, and in both
 * cases it closes the progress dialog built by onCreateDialog.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import itaxi.felix.az.R;

public class FormViewTarrifs extends AppCompatActivity {
	WebView tarifWebView = null;
	final int progressDialogId = 5;

    /**
     * Uses commit, which writes synchronously, so the value is stored before the method returns.
     */
    private void savePreference(String name, String value) {
        Context context = this;
        SharedPreferences.Editor sp= PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putString(name, value);
        sp.commit();
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleContextWrapper.wrap(base));
	}

	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only arg1 3 messages with the action "GetTarrifsInfo" are handled; arg2 10 marks
			// success with the HTML in "MessageText", and any other arg2 is shown as a toast.
			if  (msg.arg1 == 3) {
				Bundle bundle = msg.getData();
				if (bundle == null) return;
				String actionName =bundle.getString("ActionName");
				if (actionName.equals("GetTarrifsInfo")) {
					if (msg.arg2 == 10) 	{
						String html=bundle.getString("MessageText");
						savePreference("TarrifInfo", html);
						tarifWebView.loadData(html, "text/html; charset=UTF-8", null);
					} else Toast.makeText(FormViewTarrifs.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_SHORT).show();
					// Runs after both outcomes, so the dialog with progressDialogId 5 does not
					// stay open after a reply.
					removeDialog(progressDialogId);
				}
			}
		}
	};

	public void setupActionBar() {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setHomeButtonEnabled(true);
	        actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view_tarifs);
		setTitle(getString(R.string.InfoMessage22));
        // The list comes straight from the application object; nothing is fetched here.
        TariffListAdapter adapter = new TariffListAdapter(this, ((TMainClassApp) getApplication()).tariffs);
        ListView listView = (ListView) findViewById(R.id.listView_tarif_info);
        listView.setAdapter(adapter);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    if (id==progressDialogId) {
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getString(R.string.InfoMessage23));
    			return progressDialog;
    }
    return null;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar is configured here rather than in onCreate; returning true lets the menu
		// be shown even with no items.
		setupActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Up closes the activity, and the item is still passed on to the superclass.
		 if  	(item.getItemId() == android.R.id.home)		{
		        this.finish();
		 	}
		 return super.onOptionsItemSelected(item);
	}

}
