/*
 * Holds a service's code, label, description and amount, starting empty and zero.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class ServiceInfo {
    String code;
    String label;
    String description;
    int amount;
    public ServiceInfo(){
        code="";
        label="";
        description="";
        amount=0;
    }
}
