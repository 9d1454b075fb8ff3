// Stand-in (test/dev only) for the taxi company's server, which commands drivers' devices: a small
// HTTP server on the JDK's com.sun.net.httpserver that answers the app's api_m actions from its own
// state and the data files in stubs/taxi-server/data. See stubs/taxi-server/README.md.
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TaxiServer {

    private record Reply(int code, String type, byte[] body) { }

    private final HttpServer http;
    private final Map<String, Object> service;
    private final List<Object> tariffs;
    private final Map<String, Map<String, Object>> drivers = new LinkedHashMap<>();
    private final Streets streets;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    /** UUID_Tmp to {phone, name, prefix, PIN}. */
    private final Map<String, String[]> activations = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Random random = new Random();
    private long messageId;
    private int orderNum;

    @SuppressWarnings("unchecked")
    private TaxiServer(int port) throws IOException {
        Path data = Path.of(System.getProperty("taxiserver.data", "stubs/taxi-server/data"));
        service = Json.object(Files.readString(data.resolve("service.json")));
        tariffs = (List<Object>) service.get("tariffs");
        for (Object d : (List<Object>) service.get("drivers")) {
            drivers.put((String) ((Map<String, Object>) d).get("uuid"), (Map<String, Object>) d);
        }
        streets = new Streets((List<Object>) Json.parse(Files.readString(data.resolve("streets.json"))));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static TaxiServer start(int port) {
        try {
            return new TaxiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The text of the last SMS "sent" to the phone (printed on the console), or null. */
    public synchronized String lastSms(String phone) {
        return sms.get(phone(phone).replace("+", ""));
    }

    /** The push token UpdateTokenFB stored for the client, or null. */
    public synchronized String pushToken(String client) {
        return pushTokens.get(client);
    }

    /**
     * Plays a driver (or support): the same as POST /driver/{command} with the name/value pairs as
     * form fields. Returns the JSON reply.
     */
    public synchronized String driver(String command, String... nameValuePairs) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) p.put(nameValuePairs[i], nameValuePairs[i + 1]);
        return Json.write(play(command, p));
    }

    public static void main(String[] args) {
        TaxiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Taxi server stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = params(ex);
            String[] path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").split("/");
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                if (path.length == 3 && path[1].equals("api_m")) {
                    r = api(path[2], p, host == null ? "127.0.0.1:" + port() : host);
                } else if (path.length == 3 && path[1].equals("driver")) {
                    r = json(play(path[2], p));
                } else if (path.length == 3 && path[1].equals("photos") && photos.containsKey(path[2])) {
                    r = new Reply(200, "image/jpeg", photos.get(path[2]));
                } else {
                    r = null;
                }
            }
            if (r == null) r = new Reply(404, "text/plain", ("not found: " + ex.getRequestURI()).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body());
        }
    }

    /** Query and body fields; a multipart file part is kept (as ISO-8859-1 text) under "file". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (part.substring(0, split).contains("filename=")) {
                    p.put("file", content);
                } else {
                    p.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            decode(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    static double round(double x, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(x * f) / f;
    }

    /** A money amount as text: "12" or "12.5". */
    static String text(double money) {
        double r = round(money, 2);
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    /** Minutes for a distance at 30 km/h. */
    static double minutes(double km) {
        return Math.round(km * 2);
    }

    static String driverPhotoUrl(String host, String driverUuid) {
        return "http://" + host + "/api_m/GetPhotoDriver/?APPID=&UUID=" + driverUuid;
    }

    private static Map<String, Object> done() {
        return fail("done", "");
    }

    private static Map<String, Object> fail(String result, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("err_txt", text);
        return m;
    }

    private static String arg(Map<String, String> p, int n) {
        return p.getOrDefault("P" + n, "");
    }

    /** Keeps the leading + and the digits. */
    private static String phone(String s) {
        return s == null ? "" : s.replaceAll("[^+0-9]", "");
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> tariff(String uuid) {
        for (Object t : tariffs) if (((Map<String, Object>) t).get("uuid").equals(uuid)) return (Map<String, Object>) t;
        return null;
    }

    /** Extras of the tariff named by the order's requirements (by id or by name). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> equips(Map<String, Object> tariff, Map<String, Object> order) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object r : (List<Object>) order.getOrDefault("requirements", List.of())) {
            String id = str((Map<String, Object>) r, "id");
            for (Object e : (List<Object>) tariff.get("equips")) {
                Map<String, Object> eq = (Map<String, Object>) e;
                if (id.equals(eq.get("id")) || id.equals(eq.get("name"))) found.add(eq);
            }
        }
        return found;
    }

    /** Straight-line length of the route from the pickup through every stop, in km. */
    @SuppressWarnings("unchecked")
    private static double routeKm(Map<String, Object> order) {
        Map<String, Object> a = (Map<String, Object>) order.get("source");
        double km = 0;
        for (Object o : (List<Object>) order.get("destination")) {
            Map<String, Object> b = (Map<String, Object>) o;
            km += Streets.km(Streets.num(a.get("lat")), Streets.num(a.get("lon")),
                    Streets.num(b.get("lat")), Streets.num(b.get("lon")));
            a = b;
        }
        return round(km, 1);
    }

    private static double price(Map<String, Object> tariff, Map<String, Object> order, double km) {
        double p = Streets.num(tariff.get("min_money")) + Streets.num(tariff.get("km_money")) * km;
        for (Map<String, Object> e : equips(tariff, order)) p += Streets.num(e.get("money"));
        return round(p, 2);
    }

    private Map<String, Object> message(boolean fromOther, String text, String userName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("who", fromOther);
        m.put("msg", text);
        m.put("id", ++messageId);
        m.put("time_msg", now("HH:mm"));
        m.put("user_name", userName);
        return m;
    }

    private boolean busy(Map<String, Object> driver) {
        for (Order o : orders.values()) if (o.driver == driver && o.active()) return true;
        return false;
    }

    private Map<String, Object> freeDriver(Order o) {
        for (Map<String, Object> d : drivers.values()) {
            if (!busy(d) && !o.declined.contains(d.get("uuid")) && !o.offers.containsKey(d.get("uuid"))) return d;
        }
        return null;
    }

    private Client clientByPhone(String phone) {
        for (Client c : clients.values()) if (c.phone.replace("+", "").equals(phone.replace("+", ""))) return c;
        return null;
    }

    private Order activeOrder(Client c) {
        Order last = null;
        for (Order o : orders.values()) if (o.client == c && o.active()) last = o;
        return last;
    }

    /** Client data and tariffs (GetMyInfoN2, ApplyUserInfo). */
    private Map<String, Object> info(Client c) {
        Order active = activeOrder(c);
        Map<String, Object> m = done();
        m.put("f", c.f);
        m.put("i", c.i);
        m.put("o", c.o);
        m.put("url_client", c.urlClient);
        m.put("birthday", c.birthday);
        m.put("email", c.email);
        m.put("allow_email_notif", c.allowEmail);
        m.put("comment", c.comment);
        m.put("phone", c.phone.startsWith(c.phonePrefix) ? c.phone.substring(c.phonePrefix.length()) : c.phone);
        m.put("phone_prefix", c.phonePrefix);
        m.put("uuid_org", c.uuidOrg);
        m.put("org_name", c.orgName);
        m.put("bonus", String.valueOf(c.bonus));
        m.put("main_menu_bonus", "Bonus: " + c.bonus);
        m.put("main_menu_fio", c.fio.isEmpty() ? c.fullName() : c.fio);
        m.put("share_sub", service.get("share_sub"));
        m.put("share_body", service.get("share_body"));
        m.put("tariffs", tariffs);
        m.put("order_uuid", active == null ? "" : active.id);
        return m;
    }

    /** Order details for GetOrder and UpdateRequest. */
    private static Map<String, Object> details(Order o) {
        Map<String, Object> m = done();
        StringBuilder stops = new StringBuilder();
        for (Map<String, Object> s : o.stops()) stops.append(stops.length() == 0 ? "" : ", ").append(Order.addressText(s));
        m.put("booking_time", str(o.json, "booking_time"));
        m.put("num", String.valueOf(o.num));
        m.put("Source_FullName", Order.addressText(o.source()));
        m.put("Destinations_FullName", stops.toString());
        m.put("equip_txt", o.equipTxt);
        m.put("tariff", o.tariff);
        m.put("type_pay", o.typePay);
        m.put("Source_Comment", str(o.source(), "comment"));
        return m;
    }

    private Map<String, Object> withOrder(Order o, String host) {
        Map<String, Object> m = done();
        m.putAll(o.toJson(host, drivers, causes()));
        return m;
    }

    @SuppressWarnings("unchecked")
    private List<Object> causes() {
        return (List<Object>) service.get("cancel_causes");
    }

    private static byte[] driverPhoto(String uuid) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(uuid.hashCode() & 0x7f7f7f | 0x404040));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 14, 40, 40);
        g.fillOval(14, 58, 68, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- the app's actions ----

    @SuppressWarnings("unchecked")
    private Reply api(String action, Map<String, String> p, String host) throws IOException {
        Client c = clients.get(p.getOrDefault("UUID_Client", ""));
        boolean jsonArg = arg(p, 1).startsWith("{");
        Map<String, Object> j = jsonArg ? Json.object(arg(p, 1)) : Map.of();
        Order o = orders.get(jsonArg ? str(j, "local_id") : arg(p, action.equals("UpdateRequest") ? 2 : 1));
        Map<String, Object> r;
        switch (action) {
            case "ActivateClientPhone": {
                String phone = phone(arg(p, 1));
                if (phone.replace("+", "").length() < 5) return json(fail("err_phone", "Enter your phone number"));
                String tmp = UUID.randomUUID().toString(), pin = String.format("%04d", random.nextInt(10000));
                activations.put(tmp, new String[]{phone, arg(p, 2), phone(arg(p, 3)), pin});
                sms.put(phone.replace("+", ""), "Your taxi PIN: " + pin);
                System.out.println("SMS to " + phone + ": Your taxi PIN: " + pin);
                r = fail("done", "The PIN was sent by SMS to " + phone);
                r.put("UUID_Tmp", tmp);
                return json(r);
            }
            case "ActivateClientPIN": {
                String[] a = activations.get(p.getOrDefault("UUID_Tmp", ""));
                if (a == null || !a[3].equals(arg(p, 1).trim())) return json(fail("err_pin", "Wrong PIN"));
                activations.remove(p.get("UUID_Tmp"));
                Client k = clientByPhone(a[0]);
                if (k == null) {
                    k = new Client(UUID.randomUUID().toString());
                    k.phone = a[0];
                    k.bonus = ((Number) service.get("welcome_bonus")).longValue();
                    clients.put(k.uuid, k);
                }
                if (!a[1].isEmpty()) k.i = a[1];
                if (!a[2].isEmpty()) k.phonePrefix = a[2];
                r = fail("done", "Your phone number is confirmed");
                r.put("uuid", k.uuid);
                return json(r);
            }
            case "AuthOrgClient":
                for (Object org : (List<Object>) service.get("organisations")) {
                    Map<String, Object> g = (Map<String, Object>) org;
                    if (!g.get("login").equals(arg(p, 1)) || !g.get("password").equals(arg(p, 2))) continue;
                    if (c == null) {
                        c = new Client(UUID.randomUUID().toString());
                        clients.put(c.uuid, c);
                    }
                    c.uuidOrg = str(g, "uuid_org");
                    c.orgName = str(g, "org_name");
                    c.fio = str(g, "fio");
                    r = fail("done", "Signed in to " + c.orgName);
                    r.put("fio", c.fio);
                    r.put("org_name", c.orgName);
                    r.put("uuid_org", c.uuidOrg);
                    r.put("uuid", c.uuid);
                    return json(r);
                }
                return json(fail("err", "Wrong login or password"));
            case "ExitAuth":
                if (c != null) c.uuidOrg = c.orgName = c.fio = "";
                r = fail("done", "Signed out");
                r.put("fio", "");
                r.put("org_name", "");
                r.put("uuid_org", "");
                return json(r);
            case "GetMyInfoN2":
                return json(info(c == null ? new Client("") : c));
            case "PreCalcOrderN1": {
                double km = routeKm(j);
                List<Object> all = new ArrayList<>();
                for (Object t : (List<Object>) j.getOrDefault("all_tarif", List.of())) {
                    Map<String, Object> tariff = tariff(str((Map<String, Object>) t, "uuid"));
                    if (tariff == null) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("uuid", tariff.get("uuid"));
                    m.put("money_o", price(tariff, j, km));
                    all.add(m);
                }
                r = done();
                // The app takes uuid as its order's server id: an estimate of a placed order names it.
                r.put("uuid", o == null ? "" : o.id);
                r.put("time", text(minutes(km)));
                r.put("dist", text(km));
                r.put("all_trf", all);
                return json(r);
            }
            case "AddNewOrderN1": {
                if (c == null) return json(fail("err_client_not_find", "Please confirm your phone number"));
                Map<String, Object> tariff = tariff(str(j, "tarif"));
                if (tariff == null || !(j.get("destination") instanceof List) || ((List<?>) j.get("destination")).isEmpty()) {
                    return json(fail("err_param", "Choose a car class and a destination"));
                }
                o = new Order(str(j, "local_id"), c, ++orderNum, now("dd.MM.yyyy HH:mm"), j);
                o.tariff = str(j, "tarif");
                o.typePay = str(j, "type_pay");
                o.card = str(j, "card_num");
                o.km = routeKm(j);
                o.price = price(tariff, j, o.km);
                o.clientMoney = o.auction ? Streets.num(j.getOrDefault("auction_money", 0)) : 0;
                o.step = Streets.num(tariff.get("step_auction"));
                List<String> names = new ArrayList<>();
                for (Map<String, Object> e : equips(tariff, j)) names.add(str(e, "name"));
                o.equipTxt = String.join(", ", names);
                orders.put(o.id, o);
                r = done();
                r.put("uuid", o.id);
                r.put("money_taxo", o.price);
                r.put("step_auction", o.step);
                return json(r);
            }
            case "FindStreetN1": {
                List<Object> list = new ArrayList<>();
                double lat = arg(p, 2).isEmpty() ? 0 : Double.parseDouble(arg(p, 2));
                double lon = arg(p, 3).isEmpty() ? 0 : Double.parseDouble(arg(p, 3));
                for (Map<String, Object> h : streets.search(arg(p, 1), lat, lon, 20)) list.add(Streets.item(h));
                r = done();
                r.put("list_street", list);
                return json(r);
            }
            case "FindNearStreetN1": {
                String[] ll = p.getOrDefault("latlng", "").split(",");
                Map<String, Object> h = ll.length == 2 ? streets.nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])) : null;
                r = h == null ? fail("not_found", "No address here") : done();
                if (h == null) r.put("ID", "0"); else r.putAll(Streets.item(h));
                return json(r);
            }
            case "GetNearCar": {
                List<Object> cars = new ArrayList<>();
                double lat = Double.parseDouble(arg(p, 1)), lon = Double.parseDouble(arg(p, 2));
                for (Map<String, Object> d : drivers.values()) {
                    double dLat = Streets.num(d.get("lat")), dLon = Streets.num(d.get("lon"));
                    double km = Streets.km(dLat, dLon, lat, lon);
                    if (busy(d) || km > 5) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("uuid", d.get("uuid"));
                    m.put("lat", dLat);
                    m.put("lon", dLon);
                    m.put("direction", round(Streets.bearing(dLat, dLon, lat, lon), 0));
                    m.put("time_n", (int) Math.max(1, minutes(km)));
                    cars.add(m);
                }
                r = done();
                r.put("list_car", cars);
                return json(r);
            }
            case "UpdateTokenFB":
                pushTokens.put(p.getOrDefault("UUID_Client", ""), p.getOrDefault("Token", ""));
                System.out.println("Push token of client " + p.get("UUID_Client") + ": " + p.get("Token"));
                return json(done());
            case "DelivMsg":
                System.out.println("Push message " + arg(p, 1) + ": " + arg(p, 2));
                return json(done());
            case "GetPhotoDriver":
                if (!drivers.containsKey(p.getOrDefault("UUID", ""))) return null;
                return new Reply(200, "image/png", driverPhoto(p.get("UUID")));
            case "ListCreditCard":
            case "AddCreditCard":
            case "DelCreditCard":
            case "FeedBackGetMsgClient":
            case "FeedBackAddMsgClient":
            case "ApplyImage":
            case "ApplyUserInfo":
            case "GetHistoryOrdersN1":
                if (c == null && action.equals("ApplyUserInfo")) return json(info(new Client("")));
                if (c == null && action.equals("GetHistoryOrdersN1")) return json(List.of());
                if (c == null) return json(fail("error_client", "Please confirm your phone number"));
                return json(clientAction(action, c, p, j));
            default:
                if (!action.matches("ChkOrderN1|GetOrderN1|AcceptDriverAuction|BreakDriverAuction|GetCurrentMoney"
                        + "|SetCurrentMoney|ConfOrderN1|ConfOrder|DialDriver|CancelOrder|CancelOrderN1"
                        + "|ChatGetMsgDriver|ChatAddMsgDriver|GetOrder|UpdateRequest")) return null;
                if (o == null) return json(fail("err_order_not_find", "The order was not found"));
                return json(orderAction(action, o, j, p, host));
        }
    }

    @SuppressWarnings("unchecked")
    private Object clientAction(String action, Client c, Map<String, String> p, Map<String, Object> j) {
        Map<String, Object> r = done();
        switch (action) {
            case "ListCreditCard":
                r.put("list_card", c.cards);
                return r;
            case "AddCreditCard": {
                String number = arg(p, 1).replaceAll("\\D", "");
                if (number.length() < 12 || !arg(p, 3).matches("\\d\\d/\\d\\d")) {
                    return fail("err_card", "Check the card number and expiry date");
                }
                Map<String, Object> card = new LinkedHashMap<>();
                card.put("uuid", UUID.randomUUID().toString());
                card.put("type", number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : "CARD");
                card.put("txt_info", "**** " + number.substring(number.length() - 4) + " " + arg(p, 2));
                c.cards.add(card);
                return r;
            }
            case "DelCreditCard":
                if (!c.cards.removeIf(card -> card.get("uuid").equals(arg(p, 1)))) return fail("err_card", "No such card");
                return r;
            case "FeedBackAddMsgClient":
                c.support.add(message(false, str(j, "msg"), c.fullName()));
                // fall through: the reply lists the conversation
            case "FeedBackGetMsgClient":
                r.put("list_message", c.support);
                return r;
            case "ApplyImage": {
                byte[] image = p.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
                if (image.length == 0) return fail("err_image", "No image received");
                String name = UUID.randomUUID() + ".jpg";
                photos.put(name, image);
                r.put("url", "photos/" + name);
                return r;
            }
            case "ApplyUserInfo":
                c.i = str(j, "i");
                c.f = str(j, "f");
                c.o = str(j, "o");
                c.email = str(j, "email");
                c.allowEmail = Boolean.TRUE.equals(j.get("allow_email_notif")) ? "1" : "0";
                c.birthday = str(j, "birthday");
                c.urlClient = str(j, "url_client");
                if (!phone(str(j, "phone")).isEmpty()) {
                    c.phonePrefix = phone(str(j, "phone_prefix"));
                    c.phone = phone(c.phonePrefix + str(j, "phone"));
                }
                return info(c);
            default: { // GetHistoryOrdersN1: the client's finished orders, newest first
                List<Object> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.client != c || o.active()) continue;
                    Map<String, Object> d = o.driver == null ? Map.of() : o.driver;
                    Map<String, Object> h = new LinkedHashMap<>();
                    h.put("tp", str(tariff(o.tariff), "name"));
                    h.put("money", text(o.money()));
                    h.put("os", o.status);
                    h.put("typepay", o.typePay);
                    h.put("start", Order.addressText(o.source()));
                    h.put("stop", Order.addressText(o.stops().get(o.stops().size() - 1)));
                    h.put("numzakaz", String.valueOf(o.num));
                    h.put("dist", text(o.km));
                    h.put("puuid", str(d, "uuid"));
                    h.put("pname", str(d, "fio"));
                    h.put("tmodel", str(d, "tmodel"));
                    h.put("tmarka", str(d, "tmarka"));
                    h.put("tuuid", str(d, "gos_num"));
                    h.put("route", o.route());
                    h.put("dci", o.created);
                    list.add(0, h);
                }
                return list;
            }
        }
    }

    private Map<String, Object> orderAction(String action, Order o, Map<String, Object> j, Map<String, String> p, String host) {
        switch (action) {
            case "ChkOrderN1": {
                if (o.status.equals("Published")) offer(o, null, null);
                Map<String, Object> r = withOrder(o, host);
                List<Object> news = new ArrayList<>();
                for (Map<String, Object> m : o.chat.subList(o.chatShown, o.chat.size())) if (Boolean.TRUE.equals(m.get("who"))) news.add(m);
                o.chatShown = o.chat.size();
                r.put("list_message", news);
                return r;
            }
            case "GetOrderN1": {
                Map<String, Object> r = done();
                Map<String, Object> s = o.source();
                r.put("uuid", o.id);
                r.put("Source_FullName", Order.addressText(s));
                r.put("Source_ThoroughfareName", str(s, "street"));
                r.put("Source_PremiseNumber", str(s, "home"));
                r.put("Source_PorchNumber", str(s, "porch"));
                r.put("Source_Comment", str(s, "comment"));
                r.put("lon_start", str(s, "lon"));
                r.put("lat_start", str(s, "lat"));
                r.put("home_id", (int) Streets.num(s.getOrDefault("home_id", 0)));
                r.put("tariff", o.tariff);
                r.put("type_pay", o.typePay);
                r.put("phone_dial", o.driver == null ? "" : str(o.driver, "phone"));
                return r;
            }
            case "AcceptDriverAuction": {
                Double money = o.offers.get(str(j, "pers_uuid"));
                if (money == null || !o.status.equals("Published")) return fail("err_offer", "This offer is no longer valid");
                o.agreed = money;
                return move(o, "CarOnTheWayToPassenger", drivers.get(str(j, "pers_uuid")), host);
            }
            case "BreakDriverAuction":
                o.offers.remove(str(j, "pers_uuid"));
                o.declined.add(str(j, "pers_uuid"));
                return withOrder(o, host);
            case "SetCurrentMoney":
                o.clientMoney = Streets.num(j.get("auction_money"));
                // fall through: the reply is the same as GetCurrentMoney's
            case "GetCurrentMoney": {
                Map<String, Object> r = done();
                r.put("step_auction", o.step);
                r.put("money_taxo", o.auction && o.clientMoney > 0 ? o.clientMoney : o.price);
                r.put("add_disp_money", o.auction ? 0.0 : o.clientMoney);
                return r;
            }
            case "ConfOrderN1":
            case "ConfOrder":
                o.dialOrder = 1;
                return withOrder(o, host);
            case "DialDriver":
                if (o.driver == null) return fail("err_no_driver", "No driver has taken the order yet");
                System.out.println("Call: connecting client " + o.client.phone + " with driver " + o.driver.get("phone"));
                return fail("done", "Connecting you with the driver");
            case "CancelOrder":
            case "CancelOrderN1":
                if (!o.active() || o.status.equals("PassengerInCab")) {
                    return fail("err_status", "The order can no longer be cancelled");
                }
                o.causeId = (int) Streets.num(j.getOrDefault("cause_id", 0));
                o.status = "CanceledByUser";
                o.offers.clear();
                return fail("done", "The order was cancelled");
            case "ChatAddMsgDriver":
                o.chat.add(message(false, str(j, "msg"), o.client.fullName()));
                // fall through: the reply lists the conversation
            case "ChatGetMsgDriver": {
                Map<String, Object> r = done();
                r.put("list_message", o.chat);
                return r;
            }
            case "UpdateRequest":
                if (arg(p, 1).equals("type_pay")) {
                    o.typePay = arg(p, 3);
                    o.card = arg(p, 4);
                }
                return details(o);
            default: // GetOrder
                return details(o);
        }
    }

    // ---- playing the drivers and support ----

    /** A driver offers a price on a published order: the given one, or the next free driver. */
    private Map<String, Object> offer(Order o, String driverUuid, String money) {
        Map<String, Object> d = driverUuid == null ? freeDriver(o) : drivers.get(driverUuid);
        if (d == null || busy(d)) return fail("err_driver", "No free driver");
        o.offers.put(str(d, "uuid"), money == null ? o.money() : Double.parseDouble(money));
        return done();
    }

    /** Moves the order to a status; a driver is assigned when one is needed and none is yet. */
    private Map<String, Object> move(Order o, String status, Map<String, Object> d, String host) {
        int to = Order.STATUSES.indexOf(status);
        if (to < 1 || !o.active()) return fail("err_status", "Cannot move the order to " + status);
        if (to >= 1 && to <= 4 && o.driver == null) {
            if (d == null && !o.offers.isEmpty()) d = drivers.get(o.offers.keySet().iterator().next());
            if (d == null) d = freeDriver(o);
            if (d == null) return fail("err_driver", "No free driver");
            if (o.agreed == 0) o.agreed = o.offers.getOrDefault(str(d, "uuid"), o.money());
            o.driver = d;
            o.carLat = Streets.num(d.get("lat"));
            o.carLon = Streets.num(d.get("lon"));
        }
        if (to == 2 || to == 3) {
            o.carLat = Streets.num(o.source().get("lat"));
            o.carLon = Streets.num(o.source().get("lon"));
        }
        if (to == 4) {
            Map<String, Object> end = o.stops().get(o.stops().size() - 1);
            o.driver.put("lat", o.carLat = Streets.num(end.get("lat")));
            o.driver.put("lon", o.carLon = Streets.num(end.get("lon")));
        }
        if (to >= 1) o.offers.clear();
        o.status = status;
        return withOrder(o, host);
    }

    /** /driver/{command}: offer, status, message, support. See README.md. */
    private Map<String, Object> play(String command, Map<String, String> p) {
        if (!command.matches("offer|status|message|support")) return fail("err_command", "Unknown command " + command);
        Order o = orders.get(p.getOrDefault("order", ""));
        if (o == null && !p.containsKey("order")) {
            for (Order k : orders.values()) if (k.active()) o = k;
        }
        if (command.equals("support")) {
            Client c = p.containsKey("client") ? clients.get(p.get("client"))
                    : p.containsKey("phone") ? clientByPhone(phone(p.get("phone"))) : o == null ? null : o.client;
            if (c == null) return fail("err_client", "No such client");
            c.support.add(message(true, p.getOrDefault("text", ""), "Support"));
            return done();
        }
        if (o == null) return fail("err_order", "No such order");
        Map<String, Object> r;
        switch (command) {
            case "offer":
                if (!o.status.equals("Published")) return fail("err_status", "The order is " + o.status);
                r = offer(o, p.get("driver"), p.get("money"));
                break;
            case "status":
                r = move(o, p.getOrDefault("status", ""), drivers.get(p.getOrDefault("driver", "")), "127.0.0.1:" + port());
                break;
            default: // message
                o.chat.add(message(true, p.getOrDefault("text", ""), o.driver == null ? "Driver" : str(o.driver, "fio")));
                r = done();
        }
        Map<String, Object> reply = fail(str(r, "result"), str(r, "err_txt"));
        reply.put("order", o.id);
        reply.put("status", o.status);
        return reply;
    }
}
