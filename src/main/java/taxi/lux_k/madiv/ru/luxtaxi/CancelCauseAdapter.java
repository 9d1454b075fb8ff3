/*
 * Feeds a ListView with the cancel reasons. The list passed in is kept by reference, and each row
 * is the platform's one-line text item showing OptionItem.name. Rows are recycled through
 * convertView, so only the text is set on each call.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The cancel reasons of an order, one row per OptionItem in list order, each showing its name.
 */
public class CancelCauseAdapter extends BaseAdapter {
    ArrayList<OptionItem> items = null;
    Context context;
    LayoutInflater inflater;

    /**
     * The list is stored, not copied. If the caller changes it, notifyDataSetChanged must follow
     * before the list shows the change.
     */
    CancelCauseAdapter(Context context, ArrayList<OptionItem> causes) {
        this.context = context;
        this.items = causes;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so an id only stays tied to one reason while the list
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(((OptionItem) getItem(position)).name);
        return convertView;
    }
}
