package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A pay type of a tariff (type_pays: id, name, sys_name as type). A row of a pay dialog also
 * carries the caption shown under the name and, for a card, the card id.
 */
public class PayOption {
    String id = "";
    String name = "";
    // cash, card, cashless or points
    String type = "";
    String caption = "";
    String cardId = "";
}
