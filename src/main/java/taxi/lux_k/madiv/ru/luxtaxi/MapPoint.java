package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Coordinates and direction start at zero and the uuid empty.
 */
public class MapPoint {
    String uuid;
    float lat;
    float lon;
    float direction;
    com.google.android.gms.maps.model.Marker marker;
    public MapPoint(){
        uuid="";
        lat=0;
        lon=0;
        direction=0;
        marker=null;
    }
}
