/*
 * Lists past orders and fills in two images per row lazily: a route map from the Google Static
 * Maps API and the driver's photo from the app's API. getView starts each download at most once
 * per order, guarded by routeMapRequested and photoRequested, and only after the map view has been
 * laid out. Each AsyncTask fetches the bitmap on a worker thread. On the UI thread it then stores
 * the bitmap on the Order and calls notifyDataSetChanged, so later binds draw the cached bitmap
 * from the Order. This adapter never clears the flags, so a failed download is not repeated for
 * that Order object.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class OrderHistoryAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<Object> orders;
	LayoutInflater inflater;	
	
	Handler handler = null;
	/**
	 * Holds the target ImageView and the Order so the result can be shown and cached after the
	 * background fetch.
	 */
	private class DriverPhotoTask extends AsyncTask
	{
		ImageView photoView;
		Order order;
		String appId = "";
		
		public DriverPhotoTask(ImageView photoView, Order order, Context context){
			this.photoView = photoView;
			this.order = order;			
			this.appId = AppConfig.appId;
		}		
		
		/**
		 * Makes a relative path absolute by prefixing AppConfig.photoSite, e.g. "img/a b.png"
		 * becomes photoSite + "//img/a%20b.png"; spaces are the only characters escaped. Any
		 * exception is logged and yields null.
		 */
		protected Bitmap downloadBitmap(String... param){
			  Bitmap map = null;
		      String s = param[0];
		      if ( (s.indexOf("http:") ==-1)  && (s.indexOf("https:") ==-1) ){
		    	  s = AppConfig.photoSite + "//" + s;
		      } 
		      try {
		    	  s = s.replace(" ","%20");
		    	  Log.d("iTaxi","StartLoad: " + s);
		          InputStream in = new URL(s).openStream();
		          // decodeStream returns null for data it cannot decode; that case is logged below
		          // and passed on the same way as a failed download.
		          map = BitmapFactory.decodeStream(in);		    	
		          in.close();
		          if (map != null){
		        	  Log.d("iTaxi","FinishLoad: " + s);
		          }else{
		        	  Log.d("iTaxi","FinishLoad ERROR ");
		          }
		      } catch(Exception e) {
		          Log.e("iTaxi", e.getMessage() );
		      }		    	  
		      return map;
		}
		
		/**
		 * Runs on the UI thread from onPostExecute. A null result leaves driverPhoto null, so the
		 * next bind shows the default profile image again.
		 */
		protected void showPhoto(Bitmap map){ 
			try{
				photoView.setImageBitmap(map);
				this.order.driverPhoto = map;			
				// Rebinding the whole list lets whichever row now shows this Order pick up the
				// cached bitmap, since the captured ImageView may have been recycled for another
				// position.
				OrderHistoryAdapter.this.notifyDataSetChanged();
			}catch (Exception e){
				Log.e("iTaxi",e.getMessage());
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {			
			return downloadBitmap( (String[])params );
		}
		
		@Override
		protected void onPostExecute(Object bmp){
		    // Подставляем полученную фотографию
		    showPhoto((Bitmap)bmp);			
		}
		
	}
	
	 /**
	  * Uses the same download path as DriverPhotoTask, but caches the result in order.routeMap.
	  */
	 private class RouteMapTask extends AsyncTask
     {
          ImageView mapView;
          Order order;
          
          public RouteMapTask(ImageView mapView, Order order){ 
               this.mapView = mapView;
               this.order = order;
          }
          
          protected Bitmap downloadBitmap( String... param){	
        	Bitmap map = null;
            String s = param[0];
            if ( (s.indexOf("http:") ==-1)  && (s.indexOf("https:") ==-1) ){
           	  s = AppConfig.photoSite + "//" + s;
            } 
            try {
          	  s = s.replace(" ","%20");
          	  Log.d("iTaxi","StartLoad: " + s);
                InputStream in = new URL(s).openStream();
                map = BitmapFactory.decodeStream(in);		    	
                in.close();
                if (map != null){
              	  Log.d("iTaxi","FinishLoad: " + s);
                }else{
              	  Log.d("iTaxi","FinishLoad ERROR ");
                }
            } catch(Exception e) {
                Log.e("iTaxi", e.getMessage() );
            }
            return map;  
          }
          
          protected void showRouteMap(Bitmap map){
               try{
            	   mapView.setImageBitmap(map);
            	   order.routeMap = map;
            	   OrderHistoryAdapter.this.notifyDataSetChanged();
               }catch(Exception e){
                    Log.e("iTaxi",e.getMessage());
               }
          }
          
          @Override
          protected Object doInBackground(Object... arg0) {
               return downloadBitmap((String[])arg0);
          }
          
          @Override
          protected void onPostExecute(Object arg0) {
               showRouteMap((Bitmap)arg0);
               
          }
     }
	
	OrderHistoryAdapter(Context context, ArrayList<Object> orders, Handler handler){
		this.context = context;
		this.orders = orders;
		this.handler = handler;		
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {		
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);		
	}

	@Override
	public long getItemId(int position) {
		return position;		
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Items are cast to Order, so the list must hold only Order objects.
		Order o = (Order) getItem(position);
		
		if (view == null) {
            view = inflater.inflate(R.layout.item_history_order_n1, parent, false);
		}
		
		ImageView routeMap =  (ImageView) view.findViewById(R.id.route_map);
		ImageView driverPhoto =  (ImageView) view.findViewById(R.id.driver_photo);
		
		TextView time_order = (TextView) view.findViewById(R.id.time_order);
		time_order.setText(Html.fromHtml(o.type));		
		TextView marka_model = (TextView) view.findViewById(R.id.marka_model);
		marka_model.setText(Html.fromHtml(o.carMake + " " + o.carModel)); 
		TextView money = (TextView) view.findViewById(R.id.money);
		money.setText(context.getResources().getString(R.string.TradeAuctionMoney).replace("@P1", o.money ) + AppConfig.currency);
		
		// Set before any download is started so a recycled row drops the previous order's map; a
		// null bitmap clears the view.
		routeMap.setImageBitmap(o.routeMap);
		
		// getWidth is 0 until the view has been laid out, so the first binds skip the request,
		// which also avoids dividing by zero below; a later bind issues it.
		if ( (o.routeMap == null) && (routeMap.getWidth() != 0) && (o.routeMapRequested == 0) ){
			// Keeps the width at 640 and scales the height to the view's aspect ratio with integer
			// division, e.g. a 1080x540 view gives 540*640/1080 = 320, so "640x320".
			String size = String.valueOf((routeMap.getHeight()*640)/routeMap.getWidth());        	      
	         String url = "https://maps.googleapis.com/maps/api/staticmap?size=640x"+size;
	         // route is appended as is, so it must start with its own "|" before the points.
	         url+= "&path=color:0x0f2DBAE4|weight:5"+o.route;
	         // The API key is read from the google_api_key string resource.
	         url+="&key="+context.getResources().getString(R.string.google_api_key);
	         new RouteMapTask(routeMap, o).execute(new String[]{url});
	         o.routeMapRequested = 1;  
    	}
		
		// Also waits on the route map view's width, so both requests start on the same bind.
		if ( (o.driverPhoto == null) && (routeMap.getWidth() != 0) && (o.photoRequested == 0) ){
			new DriverPhotoTask(driverPhoto,o, this.context).execute( new String[]{AppConfig.apiSite + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID="+ o.performerUuid} );
            o.photoRequested = 1;  
		}
		
		// Shows the bundled profile drawable until a photo has been cached on the Order.
		if (o.driverPhoto == null){
			driverPhoto.setImageDrawable( context.getResources().getDrawable(R.drawable.profile) );
		}else{
			driverPhoto.setImageBitmap(o.driverPhoto);
		} 
		
		
		return view;
	}

}
