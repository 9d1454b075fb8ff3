/*
 * Runs a street lookup off the main thread as an AsyncTask, dispatching on its first string
 * parameter. For a nearest-street lookup it makes up to three attempts, one second apart. Each
 * attempt is an HTTP GET to AppConfig.apiSite, and once an exchange completes the body is posted
 * to the reply Messenger. The string runRequest returns becomes the task's result.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FindStreetTask extends AsyncTask {

	private Context context=null;
	private Messenger replyMessenger=null;
	private String appId="";
	/**
	 * The reply carries what 2, arg1 3, arg2 set to messageNum, and the text, action name and uuid
	 * in its bundle. If the receiving side is gone, the RemoteException is only printed and the
	 * result is lost.
	 */
	protected void sendResult(int messageNum, String actionName, String messStatus, String uuid) {	    					
	       Message msg = new Message();
	       msg.what = 2;
	       msg.arg1 = 3;
	       msg.arg2 = messageNum;
	       Bundle bundle = new Bundle();
	       bundle.putString("MessageText", messStatus);
	       bundle.putString("ActionName",actionName);
	       bundle.putString("uuid",uuid);
	       msg.setData(bundle);
	       try{
	    	 this.replyMessenger.send(msg);  
	       }catch (RemoteException e) {
	         e.printStackTrace();
	       } 
	   }
	/**
	 * The context is kept for the preference lookup, and the messenger receives the lookup
	 * results.
	 */
	public FindStreetTask(Context context, Messenger messenger){
		super();		
		this.replyMessenger = messenger;
		this.context = context; 
		PreferenceManager.getDefaultSharedPreferences(this.context);
	}	
	
	/**
	 * Returns false, sending nothing, on a malformed URL or on any connection, read or close
	 * failure, and the finally block still disconnects. It returns true only after sendResult, so
	 * a non-200 reply also ends the retry loop.
	 */
	private Boolean requestNearStreet(String lat, String lon, String uuid) {
		String  lang = "RU";						
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		lang = prefs.getString("lang_street", "RU");	
		String url = AppConfig.apiSite+"/api_m/FindNearStreetN1/?latlng=" + lat + "," + lon + "&sensor=true&language="+lang+"&APPID=" + appId;
		// Only spaces are escaped; lat, lon and lang are otherwise inserted as given.
		url = url.replace(" ","%20");
		Log.e("iTaxi", "HTTP:" + url);
		StringBuffer buffer = new StringBuffer();
		URL requestUrl=null;
		try{
			requestUrl= new URL(url);			
		}catch(MalformedURLException e){
			return false;
		}		
		HttpURLConnection con = null;
		try{
			con = (HttpURLConnection)requestUrl.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(7 * 1000); 
			con.setReadTimeout(7 * 1000);
			con.setDoOutput(false);
			con.setDoInput(true);
			con.setRequestProperty("http.protocol.content-charset", "UTF-8");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Accept", "application/json");
			con.getResponseCode();
			// a non-200 reply is still reported, with an empty body
			if (con.getResponseCode()==200){
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line = "";
				    while ((line = br.readLine()) != null) {
				    	// Lines are joined without separators.
				    	buffer.append(line);
				    }    
			    }
			    catch (IOException e)
			    {
			      return false;
			    }finally{
			    	try{
			    	  if(br!=null) br.close();
			    	}catch(IOException e){
			    		return false;
			    	}
			    }
			    Log.d("iTaxi", buffer.toString());
			}
		}catch (Exception e){ 
		  return false;
		}finally{
			if(con!=null) con.disconnect();
		}
		Log.e("iTaxi", "<<"+uuid+"<<"+buffer.toString());
		sendResult(2,"FindNearStreetN1",buffer.toString(),uuid);
		return true;
		
	}	
	
	private Boolean registerStreetNum(String uuid, String lat, String lon, String street) {
		Boolean res=false;
		
		return res;
	}		
	
	/**
	 * params[0] selects the action. "FindNearStreetN1" takes lat and lon, plus a uuid in params[3].
	 * "FindLatLongStreetNum" takes uuid, lat, lon and street.
	 */
	protected String runRequest(String ... params) {	
		// An exception in the nearest-street branch, such as too few params, is logged here.
		// Control then falls to the next check, which does not match FindNearStreetN1, so an empty
		// string is returned.
		try{
		Log.d("iTaxi", "EXEC " + params[0]);
		if (params[0].equals("FindNearStreetN1")) {
			Log.d("iTaxi", "FindNear 0");
			// The sleep also follows the third failure, so a full failure costs three request
			// attempts plus about 3 s.
			for (int i = 0; i < 3; i++) {
				if (params.length == 4){ //есди передали uuid
					Log.d("iTaxi", "FindNear 0_1");
					if(requestNearStreet(params[1],params[2],params[3])){
						return "OK";
					}					
				}else{
					Log.d("iTaxi", "FindNear 0_2");
					if(requestNearStreet(params[1],params[2],"")){
						return "OK";
					}
				}
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Ошибка поиска";
		}
		}catch(Exception e ){
			Log.d("iTaxi","Ошибка FindNearStreet:"+e.getMessage());
		}
		// This branch is outside the try and reads params[4], so fewer than five params throws out
		// of runRequest.
		if (params[0].equals("FindLatLongStreetNum")) {
			for (int i = 0; i < 3; i++) {
				if(this.registerStreetNum(params[1],params[2],params[3],params[4])){
					return "OK регистрация";
				}
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Ошибка регистрации";
		}
		return "";
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast works only when execute received a real String[]; an Object[] of strings throws
		// ClassCastException.
		return runRequest((String[])params);
	}		

}
