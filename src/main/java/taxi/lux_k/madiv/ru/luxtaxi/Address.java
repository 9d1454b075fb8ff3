/*
 * Plain data holder with no methods: other classes read and write its package-visible fields
 * directly. Because every text starts as an empty string, parts can be joined or compared without
 * null checks.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import com.google.android.gms.maps.model.Marker;

/**
 * A pickup, stop, saved or suggested address. Texts start empty and never null, numbers at 0; a
 * homeId of 0 means the address is not resolved yet.
 */
public class Address {
    // Row id of a saved address (SourceAdr _id); a resolved address takes its house id.
    int id = 0;
    int homeId = 0;
    int streetId = 0;
    double lat = 0;
    double lon = 0;
    /**
     * Map marker of this address, null by default.
     */
    Marker marker = null;
    String countryName = "";
    String adminRegion = "";
    String localityName = "";
    String thoroughfareName = "";
    String premiseNumber = "";
    String fullName = "";
    String shortName = "";
    String porch = "";
    String comment = "";
    // Parts of a street search result.
    String region = "";
    String district = "";
    String area = "";
}
