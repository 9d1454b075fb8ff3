/*
 * Application object that holds the tariff list shared by the app and applies the user's chosen
 * language. loadTariffs parses a JSON string cached in the default SharedPreferences under
 * "tariff_json", copies client fields into separate preferences, and rebuilds the tariffs with
 * their pay options and extras. The lookup helpers then scan that list by tariff uuid. onCreate
 * loads the tariffs, then AppConfig, then registers a preference listener and sets the locale. The
 * listener and onConfigurationChanged apply the "lang" preference again after later changes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMainClassApp extends Application {
	
	public Boolean ready = false;
	
	private SharedPreferences prefs = null;
    /**
     * Language code from the "lang" preference, where "default" means keep the system locale; it
     * is null until onCreate reads it.
     */
    private String language;
    private Locale locale; 
    
    /**
     * Public and changed in place by loadTariffs, so readers see it cleared and refilled on each
     * reload.
     */
    public ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
	
	 // считвание настроек
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() { 	     
	    	    	
		 @Override 	   
		 public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key) {
			 // Runs for any key, not only "lang", so every preference write after registration,
			 // including those from savePref, applies the locale again.
			 Log.d("iTaxi", "Изменили настройки " + key); 
		   // настраиваем локаль
		   language = prefs.getString("lang", "default");      	        
			 // "default" leaves the system locale alone. Any other code replaces the JVM
			 // default locale and the resources configuration.
			 if (! language.equals("default")){        	       
		      locale = new Locale( language );        	      
                Locale.setDefault(locale);  
                Configuration config = new Configuration();  
                config.locale = locale;  
                getBaseContext().getResources().updateConfiguration(config, null); 	   	    	        	   	
		   }			   				
		} 
	}; 	
	
	/**
	 * Matches on Tariff.name, which loadTariffs fills from the JSON "uuid"; returns the display
	 * title, or an empty string when no tariff matches.
	 */
	public String getTariffName(String uuid){		
		for (int i = 0; i < tariffs.size(); i++){
			if (tariffs.get(i).name.equals(uuid)){
				return tariffs.get(i).title;				
			}
		}
		return "";
	}

    private void savePref(String key, String value){
    	// commit writes synchronously, so each savePref call in loadTariffs blocks until its write
    	// finishes.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TMainClassApp.this);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString(key, value);
	    editor.commit();
    	
    }    
    
    /**
     * True if any pay option of any tariff has type "card". Returns false when no tariffs are
     * loaded.
     */
    public boolean hasCardPayment(){
    	for (int i = 0; i < tariffs.size(); i++){    		
    		for (int j = 0; j < tariffs.get(i).services.size(); j++){
    			if (tariffs.get(i).services.get(j).type.equals("card")){ return true; }    			
    		}
    	}
    	return false;
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }
	
    /**
     * Returns null when no tariff's name equals uuid, so callers must check the result.
     */
    public Tariff findTariff(String uuid){
    	for (int i = 0; i < tariffs.size(); i++){
    		if ( tariffs.get(i).name.equals(uuid) ){
    			return tariffs.get(i);
    		}
    	}
		return null;    	
    }
    
    /**
     * Does nothing when "tariff_json" is empty. Otherwise it copies the client fields into their
     * own prefs. "not_reload" stops after that and keeps the current list. Any other id rebuilds
     * the list and sets selected to 1 on the matching tariff.
     */
    public void loadTariffs(String currTariffId){
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TMainClassApp.this);
        String shortTariff = sp.getString("tariff_json","");
        if ( shortTariff.equals("") == true){
        	return;
        }	       
        try {
			// Each getString below throws JSONException when its key is missing, which jumps to
			// the catch; values saved before that point stay saved.
			JSONObject tariffInfo = new JSONObject(shortTariff);
			savePref("client_f", tariffInfo.getString("f"));
			savePref("client_i", tariffInfo.getString("i"));
			savePref("client_o", tariffInfo.getString("o"));
			savePref("url_client", tariffInfo.getString("url_client"));
			savePref("birthday", tariffInfo.getString("birthday"));
			savePref("email", tariffInfo.getString("email"));	    
			savePref("allow_email_notif", tariffInfo.getString("allow_email_notif"));	    
			savePref("client_comment", tariffInfo.getString("comment"));
			savePref("client_phone", tariffInfo.getString("phone"));
			savePref("client_phone_prefix", tariffInfo.getString("phone_prefix"));
			savePref("uuid_org", tariffInfo.getString("uuid_org"));
			savePref("org_name", tariffInfo.getString("org_name"));			
			savePref("bonus", tariffInfo.getString("bonus"));
			savePref("main_menu_bonus", tariffInfo.getString("main_menu_bonus"));
			savePref("main_menu_fio", tariffInfo.getString("main_menu_fio"));
		 	// share_sub and share_body are optional: a missing key is swallowed here, and when
		 	// share_sub is missing share_body is not saved either.
		 	try {
				savePref("share_sub", tariffInfo.getString("share_sub"));
				savePref("share_body", tariffInfo.getString("share_body"));	    
			} catch (Exception e){ 

			}
			
			if (currTariffId.equals("not_reload")){
				return;
			}       
		    // The "tariffs" field holds a JSON array encoded as a string, so it is parsed a second
		    // time; type_pays and equips are handled the same way below.
		    JSONArray shortList = new JSONArray(tariffInfo.getString("tariffs"));	     
		    // On an exception inside the loop, the list keeps the tariffs added so far.
		    tariffs.clear();
		    for (int i=0; i < shortList.length(); i++)
			{
		    	JSONObject item = shortList.getJSONObject(i);		    	
		    	Tariff t = new Tariff();    
		    	t.name = item.getString("uuid");
		    	t.title = item.getString("name"); 
		    	t.info = item.getString("comment"); 		    	
				// allow_auction 0 hides the tariff; any other value shows it.
				if ( item.getInt("allow_auction") == 0){
					t.isVisible = false;    					
				}else{				
					t.isVisible = true;    		
				}

		    	t.pricePerKm = item.getDouble("min_money"); 		   
		    	// Marks the tariff whose uuid equals currTariffId with 1 and gives every other
		    	// tariff 0.
		    	if ( t.name.equals(currTariffId) ){ t.selected = 1; }else{ t.selected = 0; }
		    	JSONArray payTypes = new JSONArray( item.getString("type_pays") );		    	
		    	for (int j=0; j < payTypes.length(); j++){
		    		PayOption po = new PayOption();
		    		po.id = payTypes.getJSONObject(j).getString("id");
		    		po.name = payTypes.getJSONObject(j).getString("name");
		    		po.type = payTypes.getJSONObject(j).getString("sys_name");
		    		t.services.add(po);
		    	}		    	
		    	JSONArray equipItems = new JSONArray( item.getString("equips") );
		    	for (int j=0; j < equipItems.length(); j++){
		    		Equipment eq = new Equipment();
		    		// An extra's id goes into title and its name into subtitle.
		    		eq.title = equipItems.getJSONObject(j).getString("id");
		    		eq.subtitle = equipItems.getJSONObject(j).getString("name");		    		
		    		eq.amount = equipItems.getJSONObject(j).getDouble("money");
		    		t.extras.add(eq);
		    	}		    	
		    	tariffs.add(t);
			}
		    
        } catch (JSONException e) { 
				Log.d("iTaxi","JSON :" + e.getMessage() );
				// Clears the cached JSON so the same malformed payload is not parsed again on the
				// next start.
				SharedPreferences.Editor editor = sp.edit();
		        editor.putString("tariff_json", "");
		        editor.apply();
		        editor.commit();
		}     

    }
	
	
	@Override	
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ( ! language.equals("default") ) try{
			// Reapplies the saved language after a system configuration change, as onCreate does,
			// and leaves the system language alone for "default". Any failure is only logged.
			locale = new Locale( language );        	      
            Locale.setDefault(locale);  
            Configuration config = new Configuration();  
            config.locale = locale;  
            getBaseContext().getResources().updateConfiguration(config, null);	
		}catch (Exception e){ Log.d("iTaxi",e.getMessage()); }
	}
	
	@Override
	public void onCreate() {	
		// Runs before AppConfig is loaded and before the preference listener is registered, so the
		// client fields it saves do not yet trigger the locale listener. "" is not "not_reload",
		// so the tariff list is rebuilt.
		loadTariffs("");
		super.onCreate();
		
		AppConfig.getInstance().loadParams( this );		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(TMainClassApp.this);
		prefs.registerOnSharedPreferenceChangeListener( prefsListener );
        // Настраиваем локаль приложения        
        language = prefs.getString("lang", "default");

        String streetLanguage = prefs.getString("lang_street", "");
        // When the device locale's country is not "RU", an unset street language is set to "en";
        // an existing value is never overwritten.
        if ( (streetLanguage.equals("")) && ( (! getResources().getConfiguration().locale.getCountry().equals("RU")))){
        	prefs.edit().putString("lang_street", "en").commit();
        	}
        
        
        // Applies the saved language once at startup; the listener and onConfigurationChanged
        // repeat the same steps later.
        if ( ! language.equals("default") ){        	          	
                locale = new Locale( language );        	      
                Locale.setDefault(locale);  
                Configuration config = new Configuration();  
                config.locale = locale;  
                getBaseContext().getResources().updateConfiguration(config, null);  
        }                		

	}

    }
