/*
 * Binds each Equipment to a row with a name, a price and a switch. The adapter writes back into
 * the objects it shows, so the caller can read the chosen options from its own list afterward
 * without asking the adapter. The row id is simply the position.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

/**
 * Lists Equipment options, each with a switch. Toggling a switch writes enabled straight into that
 * Equipment object, which the caller's list shares.
 */
public class EquipmentSwitchAdapter extends BaseAdapter {

    Context context;
    ArrayList<Equipment> equipment;
    LayoutInflater inflater;

    /**
     * Keeps the caller's list itself, so adding or removing options there changes what getCount
     * and getView see.
     */
    EquipmentSwitchAdapter( Context context, ArrayList<Equipment> eq ) {

        this.context = context;
        this.equipment = eq;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return equipment.size();
    }

    @Override
    public Object getItem( int position ) {
        return equipment.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        // Read from the list at the requested position, so the index must be below getCount.
        Equipment item = equipment.get(position);
        View viewOfUI = convertView;

        // A recycled row is reused as is, so every field below must be set again for the current
        // item.
        if( convertView==null )
            viewOfUI = inflater.inflate( R.layout.add_item_equip, parent, false );

        ((TextView)viewOfUI.findViewById( R.id.EquipName) ).setText( item.subtitle );

        TextView money = ((TextView)viewOfUI.findViewById( R.id.EquipMoney ) );
        // With an amount of 0 or less, the price is hidden but keeps its space in the row. Amount
        // 150 shows as "150 " plus the currency.
        int visibility = View.INVISIBLE;
        if( item.amount > 0 ) {
            // The double is concatenated as it is, so an amount of 150 prints as "150.0", followed
            // by a space and AppConfig.currency.
            money.setText(item.amount + " " + AppConfig.currency);
            visibility = View.VISIBLE;
        }
        money.setVisibility( visibility );

        // The same Switch object gets new listeners each time its row is bound; each set call
        // replaces the listener set before.
        Switch mySwitch = (Switch) viewOfUI.findViewById( R.id.EquipEnable );
        // The listeners read the item from the tag at event time, so on a recycled row they update
        // the item bound now, not the one first shown.
        mySwitch.setTag( item );
        mySwitch.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Switch sIsOn = (Switch) v;
                                            Equipment item = (Equipment)sIsOn.getTag();
                                            // By the time onClick runs the switch has already
                                            // toggled, so isChecked is the new state. The
                                            // checked-change listener below stores the same value.
                                            item.enabled = sIsOn.isChecked();
                                        }
                                    }
        );
        // This also fires on programmatic changes, not only on user clicks.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    Switch sIsOn = (Switch) buttonView;
                                                    Equipment item = (Equipment)sIsOn.getTag();
                                                    item.enabled = sIsOn.isChecked();
                                                }
                                            }
        );
        // This must run after the new tag is set, so the change it triggers writes back to the
        // current item and leaves the previous one untouched.
        mySwitch.setChecked( item.enabled );

        return viewOfUI;
    }
}
