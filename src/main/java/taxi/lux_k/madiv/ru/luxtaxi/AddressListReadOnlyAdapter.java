/*
 * Backs the read-only route list with the same rows as the editable list: row 0 is assembled from
 * the Order's start fields and row n is order.stops.get(n-1). Rows use the item_street_unit_ro
 * layout and carry no add or delete button, so nothing here changes the order.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import itaxi.felix.az.R;

public class AddressListReadOnlyAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    Order order;
    AddressListReadOnlyAdapter(Context context, Order order){
        ctx=context;
        this.order=order;
        lInflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The start address row is counted on top of the stops, so an order with two stops gives
        // three rows.
        return order.stops.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // the first row is the order's own start address
        if (position==0){
            // Built anew on each call from the order's fields. Its homeId comes from
            // order.tariffId, so row 0 shows the start hint while that value is 0.
            Address stop = new Address();
            stop.countryName= order.startStreet;
            stop.adminRegion= order.startHouse;
            stop.comment= order.startExtra;
            stop.fullName= order.startDistrict;
            stop.localityName= order.endStreet;
            stop.thoroughfareName= order.endHouse;
            stop.premiseNumber= order.endFloor;
            stop.homeId= order.tariffId;
            return stop;
        } else return order.stops.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row is reused as is; the code below rewrites its background, text and
            // colors on every bind.
            view = lInflater.inflate(R.layout.item_street_unit_ro, parent, false);
        }
        Address stop = (Address) getItem(position);
        TextView txtFirstStreet = (TextView) view.findViewById(R.id.first_street);
        TextView txtSecondStreet = (TextView) view.findViewById(R.id.second_street);
        TextView txtNumStreet = (TextView) view.findViewById(R.id.num_street);
        // Row 0 is lettered A with the top background, and rows 1 to 6 get B to G. The last row
        // takes the bottom background and any row between takes the middle one; with two stops,
        // row B is middle and row C bottom.
        if (position==0) {
            txtNumStreet.setText("A");
            txtNumStreet.setBackground(ctx.getResources().getDrawable(R.drawable.street_top_item));
        }else {
            if (position == 1) txtNumStreet.setText("B");
            if (position == 2) txtNumStreet.setText("C");
            if (position == 3) txtNumStreet.setText("D");
            if (position == 4) txtNumStreet.setText("E");
            if (position == 5) txtNumStreet.setText("F");
            if (position == 6) txtNumStreet.setText("G");
            if (position + 1 == getCount()) {
                txtNumStreet.setBackground(ctx.getResources().getDrawable(R.drawable.street_botom_item));
            }else {
                txtNumStreet.setBackground(ctx.getResources().getDrawable(R.drawable.street_center_item));
            }
        }
        // homeId 0 means the address is empty, so a gray hint is shown instead of text.
        if (stop.homeId==0){
            txtFirstStreet.setText(position==0?R.string.HintStartAdr:R.string.HintStopAdr);
            txtSecondStreet.setText("");
            txtFirstStreet.setTextColor(Color.GRAY);
            txtSecondStreet.setTextColor(Color.GRAY);
        }
        else {
            txtFirstStreet.setTextColor(Color.BLACK);
            txtSecondStreet.setTextColor(Color.BLACK);
            txtFirstStreet.setText(stop.thoroughfareName + " " + stop.premiseNumber);
            // An empty comment leaves out the " / " separator.
            if (stop.comment.equals(""))
                txtSecondStreet.setText(stop.countryName + " " + stop.adminRegion);
            else
                txtSecondStreet.setText(stop.countryName + " " + stop.adminRegion + " / " + stop.comment);
        }
        // The letter turns gray along with the text when the address is empty.
        if (stop.homeId==0){
            txtNumStreet.setTextColor(Color.GRAY);
        } else txtNumStreet.setTextColor(Color.BLACK);
        return view;
    }
}
