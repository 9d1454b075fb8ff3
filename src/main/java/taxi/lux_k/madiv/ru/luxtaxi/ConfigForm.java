/*
 * Builds the settings screen in code. A notification category holds a vibration checkbox and a
 * ringtone picker. A language category holds an interface-language list and, only when
 * AppConfig.showLangStreets is 1, a street-language list. The preference framework saves each
 * value under its key, and a toolbar inserted above the list closes the screen.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import itaxi.felix.az.R;

@SuppressWarnings("deprecation")
public class ConfigForm extends PreferenceActivity {

	public void setupActionBar() {
		android.app.ActionBar ab = getActionBar();
		ab.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);

		ab.setDisplayShowTitleEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Applies the saved locale before the preference titles are loaded from resources.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Climbs three parents from the list view to reach the activity's root LinearLayout. A
		// different framework layout would make this cast fail.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		root.addView(bar, 0); // insert at top
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Replaces any existing screen with one built here. The keys below are the names under
		// which values are stored.
		PreferenceScreen root2 = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root2);
		setTitle(R.string.MainMenu5);

		PreferenceCategory cat2 = new PreferenceCategory(this);
		cat2.setKey("categ1");
		cat2.setTitle(R.string.AlarmPref);
		cat2.setSummary(R.string.AlarmPref);
		root2.addPreference(cat2);
		CheckBoxPreference cpref = new CheckBoxPreference(this);
		// The default applies only while the AlarmVibro key has never been saved.
		cpref.setDefaultValue(true);
		cpref.setKey("AlarmVibro");
		cpref.setTitle(R.string.VibroPref);
		cat2.addPreference(cpref);
		
		
	    cpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when this runs, so a tap that turns it on
                // vibrates for 200 ms as a preview. Returning false leaves the click unconsumed.
                boolean isCBChecked = ((CheckBoxPreference) preference).isChecked();
                if(isCBChecked == true)
                {
                	Vibrator vibro = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                	vibro.vibrate(200);
                }
                return false;
            }
        });
		
		
		RingtonePreference cpref2 = new RingtonePreference(this);
		cpref2.setKey("AlarmSound");
		cpref2.setShowSilent(true);
		// The default is the literal string "Silent", not a ringtone URI.
		cpref2.setDefaultValue("Silent");
		cpref2.setTitle(R.string.SoundPref);
		cat2.addPreference(cpref2);


		PreferenceCategory cat5 = new PreferenceCategory(this);
		cat5.setKey("categ5");
		cat5.setTitle(R.string.LangTitle);
		root2.addPreference(cat5);
		ListPreference lang = new ListPreference(this);
		lang.setKey("lang");
		lang.setTitle(R.string.LangDialogTitle);
		CharSequence[] entries = {"English", "Russian", "Azerbaijani"};
		// Stored codes are matched to labels by position, e.g. choosing "Russian" stores "ru".
		CharSequence[] entryVal = {"en","ru", "az"};
		// The default follows AppConfig.country until the user picks a language.
		lang.setDefaultValue( AppConfig.country);
		lang.setEntries(entries);
		lang.setEntryValues(entryVal);
		cat5.addPreference(lang);

		// When the flag has any other value the lang_street key is never shown, but a previously
		// saved value stays stored.
		if(AppConfig.showLangStreets==1){
			ListPreference langStreets = new ListPreference(this);
			langStreets.setKey("lang_street");
			langStreets.setTitle(R.string.Lang_street);
			CharSequence[] entries1 = {"Russian", "English"};
			CharSequence[] entryVal1 = {"ru", "en"};
			langStreets.setDefaultValue("ru");
			langStreets.setEntries(entries1);
			langStreets.setEntryValues(entryVal1);
			cat5.addPreference(langStreets);

		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setupActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (menuItemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
