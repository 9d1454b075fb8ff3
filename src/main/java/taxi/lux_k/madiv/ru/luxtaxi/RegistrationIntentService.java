/*
 * Sends this device's Firebase token to the backend on the service's worker thread. onHandleIntent
 * initializes Firebase, reads the token and hands it to sendStoredToken, which posts only when a
 * client UUID is stored under "UUID_Client". The "sentTokenToServer" flag is set whenever those
 * calls return without throwing, including when nothing was posted or the post failed.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class RegistrationIntentService extends IntentService {
	
	private static final String[] scopes = {
	      "global"
	   };


	public RegistrationIntentService() {
		// Names the worker thread that runs onHandleIntent.
		super("iTaxi");
	}


	private void sendStoredToken(String regid) {
		Context context;
		context=this;
      SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
	  String uuid_client=sp.getString("UUID_Client","");
	  // An empty UUID means no client is registered, so nothing is sent.
	  if  (!uuid_client.equals("")) {
    	  	postTokenToServer(regid, uuid_client);
	  }
	}

	/**
	 * Returns true once the request completes, including for responses other than 200, and false
	 * on a malformed URL or any exception.
	 */
	private boolean postTokenToServer(String regid, String uuid_client) {
		URL url=null;
		StringBuffer jsonResult = new StringBuffer();
		try {
			  url = new URL(AppConfig.apiSite+"/api_m/UpdateTokenFB/");
		} catch (MalformedURLException e) { 
			 return false;
		} 
		 HttpURLConnection c  = null;

	  try {
		   c  = (HttpURLConnection) url.openConnection();				  
		   c.setRequestMethod("POST");
		   // Connecting and reading each give up after 10 seconds, which ends in the catch that
		   // returns false.
		   c.setConnectTimeout(10000);
		   c.setReadTimeout(10000);
		   c.setDoOutput(true);
		   c.setDoInput(true);
		   c.setRequestProperty("http.protocol.content-charset", "UTF-8"); 
		   c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		   c.setRequestProperty("Accept", "application/json");
		    
		   String postData="UUID_Client="+URLEncoder.encode(uuid_client, "UTF-8")+"&APPID="+URLEncoder.encode(AppConfig.appId, "UTF-8")+ "&Token="+URLEncoder.encode(regid, "UTF-8");
		   // getBytes uses the platform charset, but URL-encoded text is pure ASCII, so the count
		   // equals the UTF-8 bytes the writer sends.
		   c.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
		   OutputStream os = c.getOutputStream(); 
		   BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	       writer.write(postData);
	       writer.flush();
	       writer.close();
	       os.close();

	       // Only a 200 reply has its body read, and that body is only logged.
	       if (c.getResponseCode() == 200) {
    		   BufferedReader streamReader=null;
    		   try {
               		streamReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
               		String inputStr;
               		while ((inputStr = streamReader.readLine()) != null)
               			jsonResult.append(inputStr);
    		   } catch (IOException ex) {
    			   return false;
    		   } finally {
    			   if (streamReader!=null) {
       				try {
    					streamReader.close();
        			} catch (IOException ex) {
       				 	return false;
       				}
    		   }	   
    	   }
    	   Log.d("iTaxi", jsonResult.toString());
	       }
	      
	  } catch (Exception ex) {     
		  return false;
	  } finally {
		  // Runs on every path, including the early returns inside the try.
		  if (c != null) c.disconnect();
	  }
	  return true;
	} 

	
	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
				Log.e("iTaxi","GetToken1_1");
				
				/* initialize Firebase */
				FirebaseApp.initializeApp(this);
				
				Log.e("iTaxi","GetToken2");
				String token = FirebaseInstanceId.getInstance().getToken();
				Log.e("iTaxi","Token:"+(token != null ? "received" : "null"));
				
				sendStoredToken(token);
				// apply stores the flag in the background without waiting for the disk write.
				sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
		} catch (Exception e) {
	    	Log.d("iTaxi", "Failed to complete token refresh" + e.getMessage());
		}
	} 
}
