// Stand-in (test/dev only): one taxi order held by the taxi server stand-in, with its driver,
// drivers' offers and chat; writes the order object the app's trip screen reads.
package taxiserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Order {

    static final List<String> STATUSES = List.of("Published", "CarOnTheWayToPassenger", "CabWaitingForPassenger",
            "PassengerInCab", "Completed", "CanceledByUser", "CanceledByTaxistation", "Expired");

    final String id;
    final Client client;
    final int num;
    final String created;
    /** The order JSON as the app sent it (AddNewOrderN1). */
    final Map<String, Object> json;
    final boolean auction;
    String tariff, typePay, card, equipTxt;
    double price, km;
    /** Auction mode: the total the client offers. Otherwise: the client's surcharge on top of price. */
    double clientMoney;
    /** The price agreed with a driver (accepted offer), 0 while none. */
    double agreed;
    double step;
    String status = "Published";
    Map<String, Object> driver;
    double carLat, carLon;
    int dialOrder, causeId;
    /** Driver uuid to offered money. */
    final Map<String, Double> offers = new LinkedHashMap<>();
    final Set<String> declined = new HashSet<>();
    final List<Map<String, Object>> chat = new ArrayList<>();
    /** chat entries before this index were already popped up on the trip screen. */
    int chatShown;

    Order(String id, Client client, int num, String created, Map<String, Object> json) {
        this.id = id;
        this.client = client;
        this.num = num;
        this.created = created;
        this.json = json;
        this.auction = Boolean.TRUE.equals(json.get("is_auction_enable"));
    }

    boolean active() {
        return STATUSES.indexOf(status) < 4;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> source() {
        return (Map<String, Object>) json.get("source");
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> stops() {
        return (List<Map<String, Object>>) (List<?>) json.get("destination");
    }

    static String addressText(Map<String, Object> a) {
        return (a.get("street") + " " + a.get("home")).trim();
    }

    double money() {
        if (agreed > 0) return agreed;
        return auction && clientMoney > 0 ? clientMoney : price + (auction ? 0 : clientMoney);
    }

    String route() {
        StringBuilder b = new StringBuilder();
        List<Map<String, Object>> points = new ArrayList<>(List.of(source()));
        points.addAll(stops());
        for (Map<String, Object> p : points) b.append('|').append(p.get("lat")).append(',').append(p.get("lon"));
        return b.toString();
    }

    double kmToPickup() {
        return driver == null ? 0 : TaxiServer.round(Streets.km(carLat, carLon,
                Streets.num(source().get("lat")), Streets.num(source().get("lon"))), 1);
    }

    String statusComment() {
        switch (status) {
            case "Published": return "Looking for a car" + (offers.isEmpty() ? "" : ", offers: " + offers.size());
            case "CarOnTheWayToPassenger": return "The car is on the way: <b>" + driver.get("tmarka") + " "
                    + driver.get("tmodel") + " " + driver.get("gos_num") + "</b>, " + kmToPickup() + " km away";
            case "CabWaitingForPassenger": return "The car is waiting for you: <b>" + driver.get("gos_num") + "</b>";
            case "PassengerInCab": return "On the way to " + addressText(stops().get(stops().size() - 1));
            case "Completed": return "Trip completed, price " + TaxiServer.text(money());
            case "CanceledByUser": return "The order was cancelled";
            case "CanceledByTaxistation": return "The order was cancelled by the taxi service";
            default: return "No car was found";
        }
    }

    /** The order object read by the trip screen (ChkOrderN1 and the replies that update the order). */
    Map<String, Object> toJson(String host, Map<String, Map<String, Object>> drivers, List<Object> causes) {
        Map<String, Object> d = driver == null ? Map.of() : driver;
        boolean inCab = status.equals("PassengerInCab") || status.equals("Completed");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", id);
        m.put("status", status);
        m.put("pname", d.getOrDefault("fio", ""));
        m.put("tmodel", d.getOrDefault("tmodel", ""));
        m.put("tmarka", d.getOrDefault("tmarka", ""));
        m.put("gos_num", d.getOrDefault("gos_num", ""));
        m.put("url_photo", driver == null ? "" : TaxiServer.driverPhotoUrl(host, (String) d.get("uuid")));
        m.put("car_color", d.getOrDefault("car_color", ""));
        m.put("is_dial_order", dialOrder);
        m.put("lat", driver == null ? 0.0 : carLat);
        m.put("lon", driver == null ? 0.0 : carLon);
        m.put("phone_dial", d.getOrDefault("phone", ""));
        m.put("route", route());
        m.put("direction", driver == null ? 0.0 : TaxiServer.round(Streets.bearing(carLat, carLon,
                Streets.num(source().get("lat")), Streets.num(source().get("lon"))), 0));
        m.put("dist", kmToPickup());
        m.put("time", inCab ? TaxiServer.minutes(km) : TaxiServer.minutes(kmToPickup()));
        m.put("money_order", inCab ? money() : 0.0);
        m.put("distance_order", inCab ? km : 0.0);
        m.put("extra", equipTxt);
        m.put("statuscomment", statusComment());
        m.put("typepay", typePay);
        m.put("cause_order", causes);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Double> e : offers.entrySet()) {
            Map<String, Object> dr = drivers.get(e.getKey());
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("pers_uuid", e.getKey());
            o.put("rating", dr.get("rating"));
            o.put("url_photo", TaxiServer.driverPhotoUrl(host, e.getKey()));
            o.put("fio", dr.get("fio"));
            o.put("car_info", dr.get("tmarka") + " " + dr.get("tmodel") + ", " + dr.get("car_color") + ", " + dr.get("gos_num"));
            o.put("distance", TaxiServer.round(Streets.km(Streets.num(dr.get("lat")), Streets.num(dr.get("lon")),
                    Streets.num(source().get("lat")), Streets.num(source().get("lon"))), 1) + " km");
            o.put("offer_money", TaxiServer.text(e.getValue()));
            o.put("is_block", 0);
            list.add(o);
        }
        m.put("offer_drivers", list);
        return m;
    }
}
