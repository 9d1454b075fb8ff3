/*
 * Runs a bound service that relays messages between LocationTracker and the app's components.
 * Clients register with what 65530 and a replyTo Messenger and leave with 65531. Location reports
 * (what 1) are kept when they are the first or more precise than the stored fix, and each kept fix
 * goes to every client as a "ScanLocationMsg" message with what 1, arg1 3, arg2 1. Every other
 * message, including what 2 commands, is copied to all clients. On creation the service also
 * starts RegistrationIntentService when Play services are available.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class ScanTaxiService extends Service {
	LocationTracker locationTracker = null;
	LocationData lastLocation = null;
	/**
	 * A client is removed when a send to it throws RemoteException.
	 */
	ArrayList<Messenger> clients = new ArrayList<>();
	final Messenger messenger = new Messenger(new ClientMessageHandler());
	NotificationManager notificationManager = null;
	Notification notification = null;
	PendingIntent pendingIntent = null;
	OrderDatabase orderManager = null;
	String lastMessage="";


	/**
	 * Returns true only for SUCCESS; resolvable and unresolvable errors both return false, and
	 * only the unresolvable case is logged.
	 */
	private boolean checkPlayServices() {
		com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// 0 means Google Play services are available
		if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
	    	  } else {
	            Log.d("iTaxi", "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same messenger, so all bound components share one handler and one
		// client list.
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
	 	super.onCreate();
        try {
            // A failure leaves orderManager null and is only logged; the rest of onCreate still
            // runs.
            orderManager = new OrderDatabase(this);
        } catch (Exception ex) {
            Log.e("iTaxi", "err:"+ex.getMessage());
        }
		// The tracker is handed the same messenger that clients bind to.
		locationTracker = new LocationTracker(this, messenger);
		if (checkPlayServices()) {
	        	Log.d("iTaxi", "Start IntentService to register this application with GCM.");
	        	Intent intent = new Intent(this, RegistrationIntentService.class);
	        	startService(intent);
		}
	}

	@Override
	public void onDestroy() {
 		try {
 			locationTracker.stopUpdates();
 		} catch (Exception ex) {
 				
 		}
		// Ends the whole process the service runs in, along with every other component running in
		// it.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	class ClientMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle mData = msg.getData();
			Message copy;
			int i;
            try {	            
		        switch (msg.what) {
		            // a client registers
		            case 65530:
				    	clients.add(msg.replyTo);
				    	// A new client is sent the stored fix at once, if there is one.
				    	broadcastLocation();
				    	break;
		            // a client unregisters
		            case 65531:
		            	// Messenger equality compares the underlying binders, so a client can
		            	// unregister with a new Messenger for the same handler.
		            	clients.remove(msg.replyTo);
		            	break;
		            // a location update
		            case 1:
		            	if (mData!=null) {
		            		Log.d("iTaxi", mData.getString("Type")+" "+mData.getString("Altitude")+" "+mData.getString("Latitude")+" "+mData.getString("Longtitude")+" "+mData.getString("Precision"));
			            	if (lastLocation==null) {
			            		LocationData newLocation=new LocationData();
			            		newLocation.provider=mData.getString("Type");
			            		newLocation.altitude=mData.getString("Altitude");
			            		newLocation.latitude=mData.getString("Latitude");
			            		newLocation.longitude=mData.getString("Longtitude");
			            		newLocation.accuracy=mData.getString("Precision");
			            		lastLocation= newLocation;
			            		broadcastLocation();
			            	} else {
			            		// A later fix is kept only when its Precision is strictly smaller:
			            		// with a stored "25.0", an incoming "10.0" replaces it and is
			            		// broadcast, while "25.0" or "30.0" is dropped. A null or
			            		// non-numeric value throws and is logged by the outer catch.
			            		if (new Double(lastLocation.accuracy)>new Double(mData.getString("Precision"))) {
				            		LocationData newLocation=new LocationData();
				            		newLocation.provider=mData.getString("Type");
				            		newLocation.altitude=mData.getString("Altitude");
				            		newLocation.latitude=mData.getString("Latitude");
				            		newLocation.longitude=mData.getString("Longtitude");
				            		newLocation.accuracy=mData.getString("Precision");
				            		lastLocation= newLocation;
				            		broadcastLocation();
			            		}
			            	}
		            	} else  {
		            		Log.d("iTaxi", "Пришел пустой пакет");
		            	}
		            	break;
			        // a command, forwarded to all clients
			        case 2:
			        // This check leaves msg unchanged; every what 2 message is forwarded below,
			        // whatever its arg1.
			        if  (msg.arg1 ==3)  {
	    	                mData = msg.getData();
	    	                if (mData.getString("ActionName").equals("UpdateOrderStatus")) 	{
	    	                }
	    				}
	                            // Walking backwards lets remove(i) drop a dead client without
	                            // shifting the indexes still to visit.
	                            for (i=clients.size()-1; i>=0; i--)
	                            {
	                                try
	                                {
	                                    // Each client gets a fresh Message because the one being
	                                    // handled belongs to this handler's queue; the data bundle
	                                    // is shared by all copies.
	                                    copy = new Message();
	                                    copy.what= msg.what;
	                                    copy.arg1 = msg.arg1;
	                                    copy.arg2 = msg.arg2;
	                                    copy.setData(msg.getData());
	                                    clients.get(i).send(copy);
	                                } catch (RemoteException e)  {
	                                	clients.remove(i);
	                                } 
	                            }	    	                
		            	break;
		            // Any other what code is forwarded to every client unchanged.
		            default:  
		            	for (i=clients.size()-1; i>=0; i--) {
			                try {
			                    copy = new Message();
			                    copy.what= msg.what;
			                    copy.arg1 = msg.arg1;
			                    copy.arg2 = msg.arg2;
			                    copy.setData(msg.getData());
			                    clients.get(i).send(copy);
			                } catch (RemoteException e)  {
			                	clients.remove(i);
			                } 
		            	}
		        }
            } catch (Exception ex) {
            Log.e("iTaxi", "" + ex.getMessage());
            }
		}
	}

	private void broadcastLocation() {
		int i;
		// Before the first fix nothing is sent, so clients that registered early get a location
		// only once one arrives through case 1.
		if (lastLocation == null) return;
		for (i = clients.size()-1; i>=0; i--) {
			try	{
				Bundle b = new Bundle();
			    Message msg = new Message();
                msg.what = 1;
			    msg.arg1 = 3;
			    msg.arg2 = 1;
			    b.putString("ActionName", "ScanLocationMsg");
			    b.putString("errorMessage", lastLocation.errorMessage);
			    b.putString("Altitude", lastLocation.altitude);
			    b.putString("Latitude", lastLocation.latitude);
			    b.putString("Longtitude", lastLocation.longitude);
			    b.putString("Precision", lastLocation.accuracy);
			    b.putString("Type", lastLocation.provider);
			    msg.setData(b);
			    clients.get(i).send(msg);
		    } catch (RemoteException e)   {
				clients.remove(i);
			}
	    }
	}
}
