/*
 * Holds one driver's bid for DriverListAdapter. Text fields start empty and offerMoney at "0", and
 * the photo stays null with photoState 0 until DriverPhotoLoader fills it.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.graphics.Bitmap;

public class DriverOffer {
    String persUuid;
    String rating;
    String photoUrl;
    int blocked;
    String driverName;
    String carModel;
    String distance;
    String offerMoney;
    Bitmap photo;
    int photoState; //0-not download, 1-downloading, 2-download complite
    public DriverOffer(){
        persUuid="";
        rating="";
        photoUrl="";
        blocked=0;
        driverName="";
        carModel="";
        distance="";
        offerMoney="0";
        photo=null;
        photoState=0;
    }
}
