package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Coordinates and radius start at zero and the title empty.
 */
public class MapPoint {
    String title;
    float latitude;
    float longitude;
    float radius;
    com.google.android.gms.maps.model.e marker;
    public MapPoint(){
        title="";
        latitude=0;
        longitude=0;
        radius=0;
        marker=null;
    }
}
