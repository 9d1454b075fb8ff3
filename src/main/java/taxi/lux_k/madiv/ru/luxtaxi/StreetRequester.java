/*
 * Runs the same nearest-street HTTP lookup as a fire-and-forget request. Each startRequest call
 * starts a new thread that makes one attempt with 10 s timeouts. When the exchange completes, the
 * body is posted to the reply Messenger with what 2, arg1 3 and arg2 2. Failures send nothing and
 * are not retried, and the thread is not kept, so a request cannot be cancelled.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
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

public class StreetRequester {
	
		private Messenger replyMessenger=null;
		private String appId="";
		private Context context = null;
		/**
		 * These hold the values from the most recent startRequest call; each worker thread gets
		 * its own call's values.
		 */
		String lat = "";
		String lng = "";
		String uuid = "";
		String extraParam = "";
		
		public StreetRequester(Context context, Messenger messenger){
			this.replyMessenger = messenger;
			this.context = context;
		}
		
		/**
		 * If the receiving side is gone, the RemoteException is only printed and the reply is
		 * dropped.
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
		 * Returns false, sending nothing, on a malformed URL or any connection, read or close
		 * failure; otherwise it sends the body and returns true.
		 */
		private Boolean requestStreet(String lat, String lon, String uuid) {
			String  lang = "RU";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			lang = prefs.getString("lang_street", "RU");					
			String url = AppConfig.apiSite+"/api_m/FindNearStreetN1/?latlng=" + lat + "," + lon + "&sensor=true&language="+lang+"&APPID=" + appId;
			// Only spaces are escaped; the coordinates and language are otherwise inserted as
			// given.
			url = url.replace(" ","%20");			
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
				con.setConnectTimeout(10 * 1000); 
				con.setReadTimeout(10 * 1000);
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
					    // Lines are joined without separators.
					    while ((line = br.readLine()) != null) {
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
			sendResult(2,"FindNearStreetN1",buffer.toString(),uuid);
			return true;			
		}	
		/**
		 * Calls may overlap: each thread uses its own arguments, and the uuid in each reply shows
		 * which call it answers.
		 */
		public void startRequest(final String lat, final String lng, final String uuid) {
			this.lat = lat;
			this.lng = lng;
			this.uuid = uuid;
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The boolean result is ignored, so the caller never learns of a failure.
					requestStreet(lat, lng, uuid);
				}
			});
			thread.start();			
		}		
}
