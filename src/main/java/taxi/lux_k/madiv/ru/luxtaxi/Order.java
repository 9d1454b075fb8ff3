/*
 * One mutable record used for the order being built, the live order and the order history rows
 * alike; its package-visible fields are read and written directly. Both constructors give every
 * field a non-null start value. The Activity version also sets the pickup time to the next
 * five-minute mark plus AppConfig.bookingIncMinutes and, through applyDefaults, takes the first
 * tariff from the application. resetPickupTime repeats that timing later without touching tariff
 * or payment. generateLocalId yields the hyphen-free random id each new order carries.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Holds the order state the adapters read: stops feeds the address lists and drivers the offer
 * list. Only the Activity constructor rounds the pickup time and applies tariff defaults.
 */
public class Order {
    long orderId;
    String localId;
    String orderUuid;
    String driverUuid;
    String comment;
    String tripRoute;
    String orderNumber;
    String driverFullName;
    String driverCarModel;
    String driverCarMake;
    String driverCarColor;
    com.google.android.gms.maps.model.Marker carMarker;
    Bitmap driverPhotoBitmap;
    int driverPhotoState;
    String driverPhotoUrl;
    Boolean auctionEnabled;
    double auctionMoney;
    double auctionStep;
    double basePrice;
    String driverPhone;
    int dialOrder;
    int confOrder;
    double carDistance;
    double carTime;
    float orderMoney;
    float orderDistance;
    int seatsRequested;
    String flightNumber;
    String cardNumber;
    String driverName;
    String tariffName;
    String status;
    Date pickupTime;
    Boolean sendNow;
    int tariffId;
    String startDistrict;
    String endDistrict;
    float pickupLongitude;
    float pickupLatitude;
    String startStreet;
    String endStreet;
    String startHouse;
    String endHouse;
    String endFloor;
    String endExtra;
    String startExtra;
    com.google.android.gms.maps.model.Marker startMarker;
    com.google.android.gms.maps.model.Circle outerRadarCircle;
    com.google.android.gms.maps.model.Circle middleRadarCircle;
    com.google.android.gms.maps.model.Circle innerRadarCircle;
    int radarRadius;
    ArrayList<Address> stops;
    ArrayList<DriverOffer> drivers;
    ArrayList<OptionItem> options;
    String cancelReason;
    String driverCarNumber;
    String extraOptions;
    String paymentToken;
    String extra;
    int rating;
    float price;
    String statusComment;
    String paymentType;
    String cardId;
    String cardCaption;
    float carLon;
    float carLat;
    float carDirection;
    /**
     * applyDefaults reads the tariffs through this activity's application. When activity is null,
     * as the no-argument constructor leaves it, applyDefaults does nothing.
     */
    Activity activity;
    ArrayList<String> history;
    // Passenger dialog of MainActivity: 0 rides another person named below, 1 the client.
    int passengerMode = 1;
    String passengerName = "";
    String passengerPhone = "";
    String passengerPhoneCode = "";
    // A row of the order history list, from the keys of the GetHistoryOrdersN1 reply: tp, money,
    // os, typepay, start, stop, numzakaz, dist, puuid, pname, tmodel, tmarka, tuuid, route, dci.
    String type = "";
    String money = "";
    String os = "";
    String typePay = "";
    String start = "";
    String stop = "";
    String numZakaz = "";
    String distance = "";
    String performerUuid = "";
    String performerName = "";
    String carModel = "";
    String carMake = "";
    String carUuid = "";
    String route = "";
    String dci = "";
    // Route map and driver photo of a history row, each downloaded once (requested 1).
    Bitmap routeMap = null;
    Bitmap driverPhoto = null;
    int routeMapRequested = 0;
    int photoRequested = 0;
    /**
     * Leaves pickupTime at the current moment, seconds included, and activity null.
     */
    public Order()
    {
        orderId=0;
        // 32 hex characters, sent as local_id in auction requests.
        localId=generateLocalId();
        orderUuid="";
        driverUuid = "";
        comment = "";
        tripRoute ="";
        orderNumber="";
        driverFullName="";
        driverCarModel="";
        driverCarMake="";
        driverCarColor="";
        carMarker=null;
        driverPhotoBitmap=null;
        driverPhotoState=0;
        driverPhotoUrl="";
        auctionEnabled=false;
        auctionMoney=0;
        auctionStep=10;
        basePrice=0;
        driverPhone="";
        dialOrder=0;
        confOrder=0;
        carDistance=-1;
        carTime=-1;
        pickupLongitude=0;
        pickupLatitude=0;
        orderMoney=0;
        orderDistance=0;
        // One seat is requested by default.
        seatsRequested=1;
        flightNumber="";
        cardNumber="";
        driverName="";
        tariffName="";
        // Sent as order_status with every driver auction request.
        status = "Published";
        pickupTime = new Date();
        sendNow = true;
        tariffId = 0;
        startDistrict = "";
        endDistrict = "";
        startStreet = "";
        endStreet = "";
        startHouse = "";
        endHouse = "";
        endFloor="";
        endExtra = "";
        startExtra = "";
        startMarker = null;
        outerRadarCircle = null;
        middleRadarCircle = null;
        innerRadarCircle = null;
        auctionStep = 10.0;
        radarRadius = 500;
        // Starts with one blank stop, so the address list shows A and an empty B with an add
        // button.
        stops = new ArrayList<>();
        Address stop = new Address();
        stops.add(stop);
        drivers = new ArrayList<>();
        options = new ArrayList<>();
        cancelReason = "";
        driverCarNumber = "";
        extraOptions = "";
        paymentToken = "";
        extra = "";
        rating = 0;
        price = 0;
        statusComment = "";
        // Kept unless applyDefaults finds a first tariff with at least one service.
        paymentType = "cash";
        cardId = "";
        cardCaption = "";
        carLon = 0.0f;
        carLat = 0.0f;
        carDirection = 0.0f;
        activity=null;
        history = new ArrayList<>();
    }

    /**
     * Fills the same start values as the no-argument constructor, field by field, so the two lists
     * must be kept in step when a field is added.
     */
    public Order(Activity activity)
    {
        orderId=0;
        localId=generateLocalId();
        orderUuid="";
        driverUuid = "";
        comment = "";
        tripRoute ="";
        orderNumber="";
        driverFullName="";
        driverCarModel="";
        driverCarMake="";
        driverCarColor="";
        carMarker=null;
        driverPhotoBitmap=null;
        driverPhotoState=0;
        driverPhotoUrl="";
        auctionEnabled=false;
        auctionMoney=0;
        auctionStep=10;
        basePrice=0;
        driverPhone="";
        dialOrder=0;
        confOrder=0;
        carDistance=-1;
        carTime=-1;
        pickupLongitude=0;
        pickupLatitude=0;
        orderMoney=0;
        orderDistance=0;
        seatsRequested=1;
        flightNumber="";
        cardNumber="";
        driverName="";
        tariffName="";
        status = "Published";
        pickupTime = new Date();
        sendNow = true;
        tariffId = 0;
        startDistrict = "";
        endDistrict = "";
        startStreet = "";
        endStreet = "";
        startHouse = "";
        endHouse = "";
        endFloor="";
        endExtra = "";
        startExtra = "";
        startMarker = null;
        outerRadarCircle = null;
        middleRadarCircle = null;
        innerRadarCircle = null;
        auctionStep = 10.0;
        radarRadius = 500;
        stops = new ArrayList<>();
        Address stop = new Address();
        stops.add(stop);
        drivers = new ArrayList<>();
        options = new ArrayList<>();

        cancelReason = "";
        driverCarNumber = "";
        extraOptions = "";
        paymentToken = "";
        extra = "";
        rating = 0;
        price = 0;
        statusComment = "";
        paymentType = "cash";
        cardId = "";
        cardCaption = "";
        carLon = 0.0f;
        carLat = 0.0f;
        carDirection = 0.0f;

        // This must be set before applyDefaults below, which does nothing while activity is null.
        this.activity = activity;
        // round up to the next 5 minutes, then add the booking offset
        int mS =pickupTime.getMinutes();
        // 10:12 becomes 10:15, and 10:15 becomes 10:20 because an exact multiple still moves on.
        // 10:57 gives 60, which Date carries into 11:00.
        pickupTime.setMinutes(mS/5*5+5);
        mS =pickupTime.getMinutes();
        // Date normalises minutes above 59. With an offset of 15, 10:55 gives 70 minutes, which
        // becomes 11:10.
        pickupTime.setMinutes(mS+ AppConfig.bookingIncMinutes);
        // Only the seconds are cleared; the milliseconds of the new Date are kept.
        pickupTime.setSeconds(0);
        // applyDefaults runs before history is created.
        applyDefaults();
        // history is created after applyDefaults, which does not use it.
        history = new ArrayList<>();
    }
    /**
     * Restarts from the current time with the same rounding and offset as the constructor. Tariff
     * and payment defaults are left untouched.
     */
    public void resetPickupTime(){
        // Each call reads the clock afresh, so an order form that stays open moves its time
        // forward to the next mark from now.
        pickupTime = new Date();
        int mS = pickupTime.getMinutes();
        pickupTime.setMinutes(mS/5*5+5);
        mS = pickupTime.getMinutes();
        pickupTime.setMinutes(mS+AppConfig.bookingIncMinutes);
        pickupTime.setSeconds(0);
    }

    /**
     * Acts only when there is an activity, TMainClassApp has a non-empty tariff list and no tariff
     * is chosen yet. It then takes the first tariff's name and, if it has services, the first
     * service code as paymentType. The application must be a TMainClassApp, or the cast throws.
     */
    public void applyDefaults() {
        // tariffName must still be empty, so a tariff already chosen is never replaced. A null or
        // empty tariff list also leaves both fields as they are.
        if(activity != null && ((TMainClassApp) activity.getApplication()).tariffs != null &&
                ((TMainClassApp) activity.getApplication()).tariffs.size() > 0 && tariffName.equals("")) {
            tariffName = ((TMainClassApp) activity.getApplication()).tariffs.get(0).name;

            if (((TMainClassApp) activity.getApplication()).tariffs.get(0).services.size() > 0) {
                // The cash default gives way to the type of the first tariff's first service.
                paymentType = ((TMainClassApp) activity.getApplication()).tariffs.get(0).services.get(0).type;
            }
        }
    }

    /**
     * Turns a random 36-character UUID string into 32 characters by removing its hyphens, so the
     * 8-4-4-4-12 hex groups become one run of 32 hex digits.
     */
    public String generateLocalId(){
        StringBuilder strUUID = new StringBuilder(UUID.randomUUID().toString());
        // indexOf is run again after each deletion because the later hyphens shift left by one.
        int posMinus = strUUID.indexOf("-");
        // A UUID string never starts with a hyphen, so stopping at index 0 loses nothing. The four
        // hyphens are removed, leaving 32 characters.
        while (posMinus>0){
            strUUID.deleteCharAt(posMinus);
            posMinus = strUUID.indexOf("-");
        }
        // The result is lowercase hex, as UUID.toString produces it.
        return strUUID.toString();
    }
}
