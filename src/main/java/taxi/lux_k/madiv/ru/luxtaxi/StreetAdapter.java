/*
 * Supplies street search results to a list view, one Address per row, with the street and district
 * on one line and the regions and area on the next. getView reuses or inflates a row, fills both
 * lines, then calls highlightQuery on each. highlightQuery reads the current search text from the
 * hosting mFindAddr activity into searchQuery and underlines its first case-insensitive match.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;
import java.util.Locale;

public class StreetAdapter extends BaseAdapter {

    Context context;
    ArrayList<Object> items;
    /**
     * Overwritten on each highlightQuery call with the search field's current text, so it always
     * reflects the latest input.
     */
    private String searchQuery = "";
    LayoutInflater inflater;

    StreetAdapter(Context context, ArrayList<Object> _items) {
        this.context = context;
        this.items = _items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Items are stored as Object; each item read through this method must be an Address.
     */
    Address getStreet(int i) {
        return (Address) getItem(i);
    }

    // Underlines the first occurrence of the search field's text in the given view
    public void highlightQuery(TextView tv) {

        try {
            // The adapter's context is cast to mFindAddr to reach the search field; if the cast or
            // lookup fails, the exception is caught below and the row keeps its plain text.
            this.searchQuery = ((EditText)((mFindAddr)this.context).findViewById(R.id.edit_find_street)).getText().toString();

            if (searchQuery.length() == 0) {
                return;
            }
            String text = tv.getText().toString();

            // Both strings are lowercased in the default locale, and the index is then applied to
            // the original text: for "Main Street" and the query "str", the index is 5 and
            // characters 5 to 8 are underlined.
            int index = text.toLowerCase(Locale.getDefault()).indexOf(searchQuery.toLowerCase(Locale.getDefault()));

            if (index != -1) {
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(new UnderlineSpan(), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannable);
            }
            return;

        } catch (Exception e) {
            Log.d("iTaxi", e.getMessage());
        }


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
        // Row ids are plain positions, so they are stable only while the list stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View cnvView, ViewGroup parent) {

        View viewOfUI = cnvView;
        // A recycled row is reused as is; every field is set again below, so no data from an
        // earlier row remains.
        if (viewOfUI == null)
            viewOfUI = inflater.inflate( R.layout.item_popup_street_info, parent, false);

        Address item_street = getStreet( position );

        TextView street = (TextView)(viewOfUI.findViewById(R.id.text_view_street_item));
        TextView admin = (TextView)(viewOfUI.findViewById(R.id.text_view_admin_region));

        street.setText( item_street.thoroughfareName );
        // The district is appended only when it is non-empty, for example "Main St" becomes "Main
        // St, Central".
        if( !item_street.district.equals("") )
            street.setText( (item_street.thoroughfareName + ", " + item_street.district) );
        admin.setText( (item_street.adminRegion + " " + item_street.region) );

        if( !item_street.area.equals("") )
            admin.setText( (item_street.adminRegion + " " + item_street.region + " / " + item_street.area ) );

        // Highlighting runs after the final setText calls, since a later setText would replace the
        // underlined span.
        highlightQuery(street);
        highlightQuery(admin);

        return viewOfUI;
    }

}
