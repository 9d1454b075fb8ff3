/*
 * Plain holder of three string values, each starting empty.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class TariffInfo {
    String firstValue="";
    String secondValue="";
    String thirdValue="";
}
