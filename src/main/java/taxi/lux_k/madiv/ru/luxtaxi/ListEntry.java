/*
 * Plain row data. title and subtitle are the texts, selected marks the chosen row, and only the
 * constructor's three values differ from the defaults.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A row of MainMenuFragment's list. id 6 is the pre-calculation row; for the other rows priority
 * holds the drawable resource of the row icon.
 */
public class ListEntry {
    int id = 0;
    String title = "";
    String subtitle = "";
    boolean selected = false;
    int priority = 0;

    ListEntry(int id, String title, int priority) {
        this.id = id;
        this.title = title;
        this.priority = priority;
    }
}
