/*
 * Plain holder for a menu row: the constructor sets enabled, title and timestamp, and subtitle and
 * detail stay empty.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class MenuEntry {

	public boolean enabled;
	public String title="";
	public String subtitle="";        
	public String detail = "";
	public long timestamp = 0;
	public MenuEntry(boolean enabled, String title, long timestamp) {
		super();
		this.enabled = enabled;
		this.title = title;
		this.timestamp = timestamp;
	}
}
