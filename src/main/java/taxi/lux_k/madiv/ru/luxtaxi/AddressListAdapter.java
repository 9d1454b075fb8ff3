/*
 * Backs the editable route list. Row 0 is built from the Order's start fields, and each later row
 * is one Address from order.stops, lettered A, B, C and so on. Each stop row has a button whose
 * plain tag, "add" or "del", picks what a click does. A keyed tag under R.id.button_menu holds the
 * row position. A click changes order.stops directly, then asks the hosting MainActivity to resize
 * the addr_order list and refresh its views, so the context must be a MainActivity.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import itaxi.felix.az.R;

public class AddressListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    Order order;
    AddressListAdapter(Context context, Order order){
        ctx=context;
        this.order=order;
        lInflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One extra row for the start address, so a new Order with its single blank stop shows
        // two rows.
        return order.stops.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // the first row is the order's own start address
        if (position==0){
            // A fresh Address is built on each call, so changes to it never reach the order. Its
            // homeId takes order.tariffId, which getView uses as the filled-in test for this row.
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

    /**
     * Every row's button shares this listener. An "add" click appends a blank Address. Any other
     * tag removes the stop at the keyed position minus 1, since row 0 is not in order.stops: the
     * delete on row C (position 2) removes stops.get(1). Only removal calls recalculateOrder.
     */
    View.OnClickListener streetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because each button is tagged with a String, empty at inflate, before
            // it can be clicked.
            if(((String)view.getTag()).equals("add")){
                Address stop= new Address();
                order.stops.add(stop);
            } else{
                order.stops.remove(((Integer)view.getTag(R.id.button_menu))-1);
                ((MainActivity)ctx).recalculateOrder();
            }
            // Adding or removing a row changes the list's height, so the list is refitted before
            // the order views update.
            ListView listview=(ListView)((MainActivity)ctx).findViewById(R.id.addr_order);
            ((MainActivity)ctx).fitListViewHeight(listview);
            ((MainActivity)ctx).updateOrderViews();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_street_unit, parent, false);
            // The listener is attached once per inflated row. The position it acts on is rewritten
            // on every bind below, so a recycled row acts on the stop it now shows.
            ImageView btnAddDeleteStreet = (ImageView)view.findViewById(R.id.inc_dec_street);
            btnAddDeleteStreet.setTag("");
            btnAddDeleteStreet.setOnClickListener(streetButtonListener);
        }
        Address stop = (Address) getItem(position);
        TextView txtFirstStreet = (TextView) view.findViewById(R.id.first_street);
        TextView txtSecondStreet = (TextView) view.findViewById(R.id.second_street);
        TextView txtNumStreet = (TextView) view.findViewById(R.id.num_street);
        ImageView btnAddDeleteStreet = (ImageView)view.findViewById(R.id.inc_dec_street);
        // Row 0 gets no button and the top background. Among stop rows, the last one gets the
        // bottom background and the rest get the middle one.
        if (position==0) {
            btnAddDeleteStreet.setVisibility(View.INVISIBLE);
            txtNumStreet.setText("A");
            txtNumStreet.setBackground(ctx.getResources().getDrawable(R.drawable.street_top_item));
        }else {
            btnAddDeleteStreet.setVisibility(View.VISIBLE);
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
        // The position goes in the keyed tag so the plain tag stays free for the add/del string.
        btnAddDeleteStreet.setTag(R.id.button_menu,position);
        // With a single stop (count 2), its row offers add. Otherwise a stop row offers delete,
        // unless it is the last row and the count differs from AppConfig.defaultFlag. For example,
        // with three stops (count 4), rows B and C show delete and row D shows add, unless
        // defaultFlag is 4.
        if ((position==1)&&(getCount()==2)){
            btnAddDeleteStreet.setImageResource(android.R.drawable.ic_menu_add);
            btnAddDeleteStreet.setTag("add");
        }else {
            if (position != 0) {
                if ((getCount() == AppConfig.defaultFlag) || (position + 1 != getCount())) {
                    btnAddDeleteStreet.setImageResource(android.R.drawable.ic_menu_delete);
                    btnAddDeleteStreet.setTag("del");
                } else {
                    btnAddDeleteStreet.setImageResource(android.R.drawable.ic_menu_add);
                    btnAddDeleteStreet.setTag("add");
                }
            }
        }
        // homeId 0 marks an address not yet filled in, shown as a gray hint.
        if (stop.homeId==0){
            txtFirstStreet.setText(position==0?R.string.HintStartAdr:R.string.HintStopAdr);
            txtSecondStreet.setText("");
            txtFirstStreet.setTextColor(Color.GRAY);
            txtSecondStreet.setTextColor(Color.GRAY);
        }
        else {
            txtFirstStreet.setTextColor(Color.BLACK);
            txtSecondStreet.setTextColor(Color.BLACK);
            // thoroughfareName and premiseNumber form the first line. countryName and adminRegion,
            // with " / comment" only when comment is not empty, form the second.
            txtFirstStreet.setText(stop.thoroughfareName + " " + stop.premiseNumber);
            if (stop.comment.equals(""))
                txtSecondStreet.setText(stop.countryName + " " + stop.adminRegion);
            else
                txtSecondStreet.setText(stop.countryName + " " + stop.adminRegion + " / " + stop.comment);
        }
        // The letter badge follows the same homeId test as the address text.
        if (stop.homeId==0){
            txtNumStreet.setTextColor(Color.GRAY);
        } else txtNumStreet.setTextColor(Color.BLACK);
        return view;
    }
}
