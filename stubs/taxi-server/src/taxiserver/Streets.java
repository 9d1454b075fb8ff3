// Stand-in (test/dev only): streets and houses of the taxi server stand-in, read from
// data/streets.json; nearest house to a point and street search by name.
package taxiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Streets {

    /** A point farther than this from every house has no address. */
    static final double NEAR_KM = 1.0;

    private final List<Map<String, Object>> houses = new ArrayList<>();

    /** Every house of data/streets.json, each a map holding its street fields and the house's own. */
    @SuppressWarnings("unchecked")
    Streets(List<Object> streets) {
        for (Object s : streets) {
            Map<String, Object> street = (Map<String, Object>) s;
            for (Object h : (List<Object>) street.get("houses")) {
                Map<String, Object> house = new LinkedHashMap<>(street);
                house.remove("houses");
                house.put("street_id", street.get("id"));
                house.putAll((Map<String, Object>) h);
                houses.add(house);
            }
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    private static double km(Map<String, Object> house, double lat, double lon) {
        return km(num(house.get("lat")), num(house.get("lon")), lat, lon);
    }

    /** The house nearest to the point, or null when none is within NEAR_KM. */
    Map<String, Object> nearest(double lat, double lon) {
        Map<String, Object> best = null;
        for (Map<String, Object> h : houses) {
            if (km(h, lat, lon) <= NEAR_KM && (best == null || km(h, lat, lon) < km(best, lat, lon))) best = h;
        }
        return best;
    }

    /**
     * Houses of the streets whose name contains the typed text; a last word holding a digit is
     * a house number and keeps only the houses whose number starts with it. Nearest first.
     */
    List<Map<String, Object>> search(String text, double lat, double lon, int max) {
        String t = text.trim().toLowerCase(Locale.ROOT), number = "";
        int sp = t.lastIndexOf(' ');
        String last = t.substring(sp + 1);
        if (last.matches(".*\\d.*")) {
            number = last;
            t = sp < 0 ? "" : t.substring(0, sp).trim();
        }
        List<Map<String, Object>> found = new ArrayList<>();
        if (text.trim().isEmpty()) return found;
        for (Map<String, Object> h : houses) {
            if (((String) h.get("name")).toLowerCase(Locale.ROOT).contains(t)
                    && ((String) h.get("num")).toLowerCase(Locale.ROOT).startsWith(number)) found.add(h);
        }
        found.sort(Comparator.comparingDouble(h -> km(h, lat, lon)));
        return found.size() > max ? found.subList(0, max) : found;
    }

    /** Reply item for FindStreetN1 (FindNearStreetN1's keys plus District/Region/Area/Street_ID). */
    static Map<String, Object> item(Map<String, Object> h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", String.valueOf(h.get("id")));
        m.put("Street_ID", String.valueOf(h.get("street_id")));
        m.put("Street", h.get("name"));
        m.put("Home", h.get("num"));
        m.put("District", h.get("district"));
        m.put("City", h.get("city"));
        m.put("Region", h.get("region"));
        m.put("Area", h.get("area"));
        m.put("Country", h.get("country"));
        m.put("lat", String.valueOf(h.get("lat")));
        m.put("lon", String.valueOf(h.get("lon")));
        return m;
    }
}
