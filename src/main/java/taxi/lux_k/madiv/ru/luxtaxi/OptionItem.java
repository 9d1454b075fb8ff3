/*
 * A named option, starting with priority 1, an empty name and disabled.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class OptionItem{
    int priority;
    String name;
    Boolean enabled;
    public OptionItem(){
        priority=1;
        name="";
        enabled=false;
    }
}
