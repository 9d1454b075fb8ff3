package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A drawer menu entry: first is the caption shown, second the action key.
 */
public class MenuItem2 {
    String first;
    String second;

    public MenuItem2(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
