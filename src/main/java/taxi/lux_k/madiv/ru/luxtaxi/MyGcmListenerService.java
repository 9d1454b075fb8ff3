/*
 * Turns Firebase data pushes into a system notification and, on one path, into an order-status
 * signal for ScanTaxiService. onMessageReceived reads "message", "title", "command" and
 * "notifcomment", posts the notification and returns; the order-status code below runs only when
 * that first block throws. There, a numeric "beforecloseorder" and "urlwebmoney" are written to
 * the stored order, and the service binds to ScanTaxiService and sends it an "UpdateOrderStatus"
 * command. sendNotification opens CarGoesToPassenger when an order is stored and MainActivity
 * otherwise.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import itaxi.felix.az.R;

public class MyGcmListenerService extends FirebaseMessagingService {
	NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	Notification notification = null;
	RemoteViews remoteViews = null;
	RemoteViews bigRemoteViews = null;
	/**
	 * On Android O and later, channelId identifies the channel that sendNotification creates once;
	 * the name and description are what the system shows for it.
	 */
	String channelName = "iTaxi_channel";
	String channelId = "iMadiv_channel_1";
	String channelDescription = "My Background Service";
	PendingIntent pendingIntent = null;

     /**
      * Null until onServiceConnected runs; sendToScanService drops messages while it is null.
      */
     Messenger scanServiceMessenger = null;
     ServiceConnection sconn = null;
	final int serviceId = 1;
	/**
	 * Passed as replyTo on registration, so ScanTaxiService's broadcasts arrive at ReplyHandler,
	 * which only logs them and reads their action name.
	 */
	final Messenger replyMessenger = new Messenger(new ReplyHandler());
	class ReplyHandler extends Handler {
		public void handleMessage(Message msg) {
			Log.e("iTaxi", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd what"+msg.what + " arg1" + msg.arg1);
			if (msg.arg1 ==3)  {
				Log.d("iTaxi","\ufffd\ufffd...");
				Bundle bundle = msg.getData();
				if (bundle == null) return;
				String actionName =bundle.getString("ActionName");
				if (actionName.equals("UpdateOrderStatus")) 	{
                }
	 		}
	 	}
	}

	/**
	 * notificationId is only logged; sendNotification posts under its own fixed id.
	 */
	private void logAndShowNotification(int notificationId, String messageTitle,
                                        String message, String type) {
        Log.e("iTaxi", "sendNotification  id:" + notificationId + " " + message);
        sendNotification(messageTitle, message, type);
	}

	/**
	 * Binding with flags 0 does not create ScanTaxiService. It connects only while that service
	 * exists. On connect, message 65530 adds replyMessenger to its client list, and the status
	 * update sent before the connection existed follows. One connection serves every push and is
	 * released in onDestroy.
	 */
	private void bindScanService() {
        Log.e("iTaxi", "onResume");
        if (sconn != null) return;
        try {
            sconn = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder iservice) {
                    Log.e("iTaxi", "onResume2");
                    // From this point on, sendToScanService delivers to the service instead of
                    // dropping the message.
                    scanServiceMessenger = new Messenger(iservice);
                    try {
                        Message msg = new Message();
                        // registers this service as a client of the scan service
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        scanServiceMessenger.send(msg);
                        sendToScanService(3  , "UpdateOrderStatus" , "") ;
                    } catch (RemoteException e) {
                        Log.e("iTaxi", e.getMessage());
                    }
                }
                public void onServiceDisconnected(ComponentName name) {}
            };
            bindService((new Intent(this, ScanTaxiService.class)).setPackage(getPackageName()), sconn, 0);

        } catch (Exception ex) {
            Log.e("iTaxi",ex.getMessage());
        }
	}

	@Override
	public void onDestroy() {
		// Releases the connection made by bindScanService; when bindScanService never ran, sconn
		// is null and the call is skipped.
		if (sconn != null) unbindService(sconn);
		super.onDestroy();
	}
	/**
	 * Builds the what 2, arg1 3 message that ScanTaxiService copies to all its clients; arg2
	 * carries a code, and the bundle carries ActionName and MessageText. For example,
	 * sendToScanService(3, "UpdateOrderStatus", "") sends what 2, arg1 3, arg2 3 with an empty
	 * MessageText.
	 */
	protected void sendToScanService(int arg2, String actionName, String message) {

            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = 3;
            msg.arg2 = arg2;
            Bundle data=new Bundle();
            data.putString("MessageText", message);
            data.putString("ActionName", actionName);
            msg.setData(data);
            try {
            	if (scanServiceMessenger!=null) scanServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }	    	
	}
	  @Override
	  public void onMessageReceived(RemoteMessage message) {
	  	Log.e("iTaxi","onMessageReceived");
	  	String command = "";
	      String ms = "";
	      String notifcomment = "";
	      String title = "";
	      // order status used to pick a localized title; it is never filled in here
	      String status = "";
	      try {
	    	  ms = message.getData().get("message");
	    	  title = message.getData().get("title");
	    	  command = message.getData().get("command");
	    	  notifcomment = message.getData().get("notifcomment");
			  try {
				  // Returning here ends every push whose fields were read and whose notification
				  // was posted without an exception.
				  sendNotification(title, notifcomment, command);
				  return;
			  } catch (Exception ex) {
			  }
  		} catch (Exception ex) { 
	      }

	      try {
	          // An absent or non-numeric value throws NumberFormatException, caught below, so
	          // neither the order update nor the service signal happens.
	          int beforeCloseOrder = Integer.parseInt(message.getData().get("beforecloseorder"));
	          String urlwebmoney = message.getData().get("urlwebmoney");
	          if	(command.equals("order_status")) {
	        	  OrderDatabase orderManager = new OrderDatabase(this);
	        	  Order curOrder = orderManager.loadOrder();
	        	  if  (curOrder != null) {
  		        	  // A stored order with an empty status ends handling with no notification.
  		        	  if 	(curOrder.status.equals("")) return;
  		        	  // Only the before-close count, the amount text "0.0" produced by ""+0F, and
  		        	  // the payment URL carry values; the other arguments are empty strings and a
  		        	  // final null.
  		        	  orderManager.updateOrder("", "", "", "", "", "",
 		        		beforeCloseOrder, ""+0F, urlwebmoney, "", "", "", "", "", "", "", "", "", null);
	        	  }
			  					try {
			  		 	  				// If the connection already exists, the send below reaches
			  		 	  				// the service now; on a first bind it is dropped and the
			  		 	  				// connect callback sends it instead.
			  		 	  				bindScanService();
			  		 					sendToScanService(3  , "UpdateOrderStatus" , "") ;
			  		 	  			} catch (Exception ex) {
			  							Log.e("iTaxi", ex.getMessage());
			  		  	}
  			  		 
  	          } 
	      } catch (Exception ex) {
	          Log.e("iTaxi", "" + ex.getMessage());
	      }
 

			// With status empty, none of these branches matches and title keeps the value read
			// from the payload.
			if (status.equals("Published")) { title = getString(R.string.InfoMessage48);}
			else if (status.equals("CarOnTheWayToPassenger")) { title = getString(R.string.InfoMessage49);}
			else if (status.equals("CabWaitingForPassenger")) { title = getString(R.string.InfoMessage50);}
			else if (status.equals("PassengerInCab")) { title = getString(R.string.InfoMessage51);}
			else if (status.equals("Completed")) { title = getString(R.string.InfoMessage52);}
			else if (status.equals("CanceledByUser") || status.equals("CanceledByTaxistation") || status.equals("Expired")) {
			    title = getString(R.string.InfoMessage82);
	  	       }
	      int notificationId = 0;
	      logAndShowNotification(notificationId,title, notifcomment, command);
   }

	public void sendNotification(String messageTitle, String message, String type) {
		Log.d("iTaxi_1", " ONCREATE");

		OrderDatabase orderManager = new OrderDatabase(this);
		// Whether an order is stored decides which activity the notification opens.
		Order curOrder = orderManager.loadOrder();

		Uri ringURI =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// A fixed id means each new notification replaces the previous one still on screen.
			int NOTIFICATION_ID = 6468;

		Intent intent = null;
		if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)  {
			// The channel is created only when missing, so later calls reuse it.
			if (notificationManager.getNotificationChannel(channelId)==null){
				NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription(channelDescription);
				mChannel.setShowBadge(true);
				notificationManager.createNotificationChannel(mChannel);
			}
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
			if (curOrder==null)
				intent = new Intent(this, MainActivity.class);
			else
				intent = new Intent(this, CarGoesToPassenger.class);
			}  else {
					notificationBuilder = new NotificationCompat.Builder(this);
					if (curOrder==null)
						intent = new Intent(this, MainActivity.class);
					else
					intent = new Intent(this, CarGoesToPassenger.class);
			 }
		intent.putExtra("TypeMessage", type);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
		// existing instance forward by closing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            				  Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
		// replaces its extras, so "TypeMessage" holds the latest push's command.
		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setTicker(System.currentTimeMillis() + "");
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		notificationBuilder.setAutoCancel(true);
			notificationBuilder.setSound(ringURI);
			notificationBuilder.setContentTitle(messageTitle);
			notificationBuilder.setNumber(1);
			notificationBuilder.setContentText(message);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder.setContentIntent(pendingIntent);
			notification = notificationBuilder.build();
			notificationManager.notify( NOTIFICATION_ID, notification);
	}
}
