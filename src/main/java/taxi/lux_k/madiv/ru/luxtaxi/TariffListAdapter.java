/*
 * Shows each Tariff of the given list as a row with its title and info text, reusing recycled
 * rows. The list is kept by reference and read on every call, so changes to it appear once the
 * adapter's data is refreshed.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

public class TariffListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Tariff> tariffs;
    TariffListAdapter(Context context,ArrayList<Tariff> tariffs){
        ctx=context;
        this.tariffs=tariffs;
        lInflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Typed form of getItem; an out-of-range position throws from ArrayList.get.
     */
    Tariff getTariff(int position){
        return (Tariff) getItem(position);
    }

    @Override
    public int getCount() {
        return tariffs.size();
    }

    @Override
    public Object getItem(int position) {
        return tariffs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_tarif_info, parent, false);
        }
        // The row shows the tariff's title, not its name.
        Tariff tar=getTariff(position);
        ((TextView) view.findViewById(R.id.tarif_name)).setText(tar.title);
        ((TextView) view.findViewById(R.id.tarif_info)).setText(tar.info);
        return view;

    }
}
