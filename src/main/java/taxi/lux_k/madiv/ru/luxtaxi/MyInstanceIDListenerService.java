/*
 * Reacts to a Firebase token refresh by fetching the new token and logging only whether it exists,
 * then starts RegistrationIntentService, which fetches the token again and posts it to the server.
 * That service is started even when the fetch here throws.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		Log.e("iTaxi","onTokenRefreshToken!!!");


		try {
			/* initialize Firebase */
			FirebaseApp.initializeApp(this);
			
			Log.e("iTaxi","GetToken2");
			String token = FirebaseInstanceId.getInstance().getToken();
			Log.e("iTaxi","TOKEN:"+(token != null ? "received" : "null"));
			
		} catch(Exception ex) {
			Log.e("iTaxi","Token ERR: "+ex.getMessage());
		}
		
		
		
		// sends the token to the server
		startService(new Intent(this, RegistrationIntentService.class));
	  
    }
}
