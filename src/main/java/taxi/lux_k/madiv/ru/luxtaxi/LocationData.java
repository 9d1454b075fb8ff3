/*
 * Plain holder of the strings carried by one location message; every field starts empty rather
 * than null.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A location fix kept by ScanTaxiService, as the strings of the location message. accuracy must
 * hold a number once set.
 */
public class LocationData {
    String provider = "";
    String altitude = "";
    String latitude = "";
    String longitude = "";
    String accuracy = "";
    String errorMessage = "";
}
