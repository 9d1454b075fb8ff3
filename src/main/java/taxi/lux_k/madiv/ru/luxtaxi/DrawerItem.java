/*
 * Plain pair of strings for the drawer list. DrawerMenuAdapter shows first on each row, and second
 * travels with it for the caller.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A drawer menu entry: first is the caption shown, second the action key.
 */
public class DrawerItem {
    String first;
    String second;

    public DrawerItem(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
