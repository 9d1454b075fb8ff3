// Stand-in (test/dev only): a client registered with the taxi server stand-in.
package taxiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Client {

    final String uuid;
    String phone = "", phonePrefix = "", f = "", i = "", o = "", email = "", allowEmail = "0", birthday = "",
            comment = "", urlClient = "", uuidOrg = "", orgName = "", fio = "";
    long bonus;
    /** Cards: uuid, type, txt_info. */
    final List<Map<String, Object>> cards = new ArrayList<>();
    /** Support chat: who, msg, id, time_msg, user_name. */
    final List<Map<String, Object>> support = new ArrayList<>();

    Client(String uuid) {
        this.uuid = uuid;
    }

    String fullName() {
        String n = (f + " " + i + " " + o).trim().replaceAll(" +", " ");
        return n.isEmpty() ? phone : n;
    }
}
