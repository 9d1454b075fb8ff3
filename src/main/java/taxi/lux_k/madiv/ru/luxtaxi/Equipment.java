/*
 * In EquipmentSwitchAdapter, subtitle is the row text, amount is a price shown only when above 0,
 * and enabled follows the switch.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A new instance has no null fields: empty strings, zero and false.
 */
public class Equipment {
	public String title = "";
	public String subtitle = "";
	public double amount = 0;
    public Boolean enabled = false;
	public Equipment() {
	}
}
