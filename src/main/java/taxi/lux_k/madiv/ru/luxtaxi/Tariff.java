package taxi.lux_k.madiv.ru.luxtaxi;

import java.util.ArrayList;

/**
 * Both lists start empty. Order.applyDefaults reads the name and the first services type of the
 * first tariff.
 */
public class Tariff {
    public int selected;
    public boolean isFixed;
    public double minPrice;
    public double pricePerKm;
    public boolean isVisible;
    public String name;
    public String title;
    public String info;
    public ArrayList<PayOption> services;
    public ArrayList<Equipment> extras;
    public Tariff(){
        selected=0;
        isFixed = false;
        minPrice=0;
        pricePerKm=0;
        isVisible=true;
        name="";
        title="";
        info="";
        services = new ArrayList<>();
        extras = new ArrayList<>();
    }
}
