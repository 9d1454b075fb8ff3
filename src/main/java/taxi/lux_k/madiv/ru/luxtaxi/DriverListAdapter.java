/*
 * Shows the drivers' offers from order.drivers, one row each with photo, rating, block marker,
 * name, car, distance and an accept button carrying the offered price. The close and accept
 * buttons send a JSON request through TaxiApiTask, whose replies go to the messageHandler of the
 * hosting CarGoesToPassenger, so the context must be that activity. DriverPhotoLoader fetches
 * driver photos in the background. Each DriverOffer's photoState and photo fields carry the
 * download state between binds, and the list is redrawn when a download ends.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.io.InputStream;
import java.net.URL;

public class DriverListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    Order order;
    DriverListAdapter(Context context, Order order){
        ctx=context;
        this.order=order;
        lInflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Indexes order.drivers directly; an out-of-range position throws from ArrayList.get.
     */
    public DriverOffer getDriver(int position){
        return order.drivers.get(position);
    }

    @Override
    public int getCount() {
        return order.drivers.size();
    }

    @Override
    public Object getItem(int position) {
        return getDriver(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        DriverOffer driver = getDriver(position);
        // Click listeners are attached only when a row is inflated. They read the driver position
        // from the button tag set on every bind, so a recycled row acts on the driver it now
        // shows.
        if (convertView == null) {
            row = lInflater.inflate(R.layout.item_driver_auction, parent, false);
            ImageButton cancelBtn = (ImageButton)row.findViewById(R.id.close_driver);
            Button acceptOfferBtn = (Button)row.findViewById(R.id.get_car);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ProgressBar)((CarGoesToPassenger)ctx).findViewById(R.id.progressBar_find_loc)).setVisibility(View.VISIBLE);
                    // Shows the progress bar, then sends BreakDriverAuction with the order's local
                    // id and status and the driver's pers_uuid, as
                    // {"local_id":"…","order_status":"…","pers_uuid":"…"}.
                    String request = "";
                    request+="{";
                    request+="\"local_id\":\""+order.localId+"\",";
                    request+="\"order_status\":\""+order.status+"\",";
                    request+="\"pers_uuid\":\""+getDriver((Integer) view.getTag()).persUuid+"\"";
                    request+="}";
                    TaxiApiTask taskTest = new TaxiApiTask(ctx,((CarGoesToPassenger)ctx).messageHandler);
                    taskTest.execute(new String[]{"BreakDriverAuction", request});
                }
            });
            acceptOfferBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ProgressBar)((CarGoesToPassenger)ctx).findViewById(R.id.progressBar_find_loc)).setVisibility(View.VISIBLE);
                    // AcceptDriverAuction sends the same fields plus offer_money, the price shown
                    // on this row's button.
                    String request = "";
                    request+="{";
                    request+="\"local_id\":\""+order.localId+"\",";
                    request+="\"order_status\":\""+order.status+"\",";
                    request+="\"pers_uuid\":\""+getDriver((Integer) view.getTag()).persUuid+"\",";
                    request+="\"offer_money\":\""+getDriver((Integer) view.getTag()).offerMoney+"\"";
                    request+="}";
                    TaxiApiTask taskTest = new TaxiApiTask(ctx,((CarGoesToPassenger)ctx).messageHandler);
                    taskTest.execute(new String[]{"AcceptDriverAuction", request});
                }
            });
        } else {
            row = convertView;
        }
        RoundedImageView ivPhoto = (RoundedImageView) row.findViewById(R.id.driver_photo);
        TextView tvRating = (TextView) row.findViewById(R.id.driver_raiting);
        ImageView ivIsBlocked = (ImageView)row.findViewById(R.id.driver_block);
        TextView tvDriverFio = (TextView) row.findViewById(R.id.fio_driver);
        TextView tvCarDescription = (TextView) row.findViewById(R.id.car_marka);
        TextView tvDistance = (TextView) row.findViewById(R.id.car_distance);
        ImageButton cancelBtn = (ImageButton)row.findViewById(R.id.close_driver);
        Button acceptOfferBtn = (Button)row.findViewById(R.id.get_car);
        cancelBtn.setTag(position);
        acceptOfferBtn.setTag(position);
        if (driver.blocked==0) {
            ivIsBlocked.setVisibility(View.INVISIBLE);
        }
        else {
            ivIsBlocked.setVisibility(View.VISIBLE);
        }
        tvRating.setText(driver.rating);
        tvDriverFio.setText(driver.driverName);
        tvCarDescription.setText(driver.carModel);
        tvDistance.setText(driver.distance);
        // The OfferButtonDriver string is a template: @P1 becomes the offered money and @P2
        // becomes AppConfig.currency.
        String offerText = ctx.getResources().getString(R.string.OfferButtonDriver);
        offerText = offerText.replace("@P1", driver.offerMoney);
        offerText = offerText.replace("@P2",AppConfig.currency);
        acceptOfferBtn.setText(offerText);
        // An empty photoUrl skips loading entirely, and the default profile image is shown.
        if (!driver.photoUrl.equals("")){
            // Setting state 1 right after starting the loader stops later binds from starting a
            // second download for the same driver. This bind and binds while it is still 1 fall
            // through to the default profile image.
            if (driver.photoState==0){
                DriverPhotoLoader photoLoader = new DriverPhotoLoader(driver.persUuid);
                photoLoader.execute(new String[]{driver.photoUrl});
                driver.photoState=1;
            } else if (driver.photoState==2){
                ivPhoto.setImageBitmap(driver.photo);
                return row;
            }
        }
        ivPhoto.setImageResource(R.drawable.profile);
        return row;
    }
    /**
     * Downloads one driver photo, stores it on the listed DriverOffer with the captured pers_uuid,
     * then refreshes the list.
     */
    private class DriverPhotoLoader extends AsyncTask {
        String persUuid="";
        /**
         * Matching the result by pers_uuid rather than by position keeps it correct when drivers
         * are added or removed during the download.
         */
        public DriverPhotoLoader(String _persUuid){
            persUuid = _persUuid;
        }
        /**
         * Runs on the background thread. A URL containing neither "http:" nor "https:" is taken as
         * a path on AppConfig.photoSite, and spaces become %20, so "img/a b.jpg" becomes photoSite
         * + "//img/a%20b.jpg". Any failure is logged, and null is returned.
         */
        protected Bitmap loadBitmap(String... urls) {
            String lurl = urls[0];
            if ((lurl.indexOf("http:")==-1)&&(lurl.indexOf("https:")==-1)){
                lurl = AppConfig.photoSite + "//" + lurl;
            }
            Bitmap bm = null;
            String sUrl = "";
            try{
                sUrl = lurl.replace(" ","%20");
                Log.d("iTaxi","StartLoad: "+ sUrl);
                InputStream photoStream = new URL(sUrl).openStream();
                bm = BitmapFactory.decodeStream(photoStream);
                photoStream.close();
                if (bm!=null) {
                    Log.d("iTaxi", "FinishLoad: " + sUrl);
                } else Log.d("iTaxi","FinishLoad ERROR ");
            }
            catch (Exception ex){
                Log.e("iTaxi",ex.getMessage());
            }
            return bm;
        }
        /**
         * Runs on the main thread through onPostExecute, so it may write the DriverOffer fields
         * and call notifyDataSetChanged. That call rebinds rows and lets getView pick up state 2.
         */
        protected void onBitmapLoaded(Bitmap bitmap) {
            try {
                // A null bitmap still sets state 2, so a failed photo is not requested again. If
                // the driver is no longer listed, the result is dropped.
                for (int i = 0; i < getCount(); i++) {
                    if (getDriver(i).persUuid.equals(persUuid)) {
                        getDriver(i).photo = bitmap;
                        getDriver(i).photoState = 2;
                    }
                }
                DriverListAdapter.this.notifyDataSetChanged();
            } catch (Exception ex){
                Log.e("iTaxi",ex.getMessage());
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // execute passes its String[] as the whole varargs array, so this cast holds.
            return loadBitmap((String[]) params);
        }
        @Override
        protected void onPostExecute(Object o) {
            onBitmapLoaded((Bitmap)o);
        }
    }
}
