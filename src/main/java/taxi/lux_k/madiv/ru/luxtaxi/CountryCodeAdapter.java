/*
 * Renders ServiceInfo entries as country rows for a phone-code list. Each row reuses the main menu
 * item layout: the text joins label and description, and the image is the drawable whose resource
 * name equals code. A ViewHolder stored in the row's tag saves the two view lookups when a row is
 * recycled. The adapter reads the list it was given and never changes it.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

/**
 * Lists countries as "name (phone code)" with their flag, for the phone code dialogs.
 */
public class CountryCodeAdapter extends BaseAdapter {
	
	private ArrayList<ServiceInfo> items = null; 		
	SharedPreferences prefs = null;
	Context context;
	LayoutInflater inflater;	
	
	/**
	 * Leaves every field null. getCount and getView need the two-argument constructor.
	 */
	CountryCodeAdapter(){ 
		this.context = null;
        this.items = null;
        this.prefs = null;
        this.inflater = null; 
	}
	
	CountryCodeAdapter(Context context, ArrayList<ServiceInfo> items) {		
		this.context = context;
        this.items = items;        
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context); 
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * Caches the two child views of a row. It is created only together with a freshly inflated
	 * row, so every tag read back is one of these.
	 */
	static class ViewHolder {
        TextView title;        
        ImageView icon;
        
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ServiceInfo ai = items.get(position);		
        ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so the layout_* attributes of the row root are not
            // applied.
            view = inflater.inflate(R.layout.item_main_menu, null);           
            holder = new ViewHolder();            
            holder.title = (TextView) view.findViewById(R.id.main_menu_textView);                        
            holder.icon = (ImageView) view.findViewById(R.id.Robot1_check);
            // CENTER shows the flag at its own size, unscaled, in the middle of the view.
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);       
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
            
        // A label "Russia" with description "+7" shows as "Russia (+7)".
        holder.title.setText(ai.label + " (" + ai.description + ")");        
		try{
			// The icon is looked up by drawable name taken from ai.code. If that throws, the row
			// shows no icon rather than a recycled row's.
			int id = this.context.getResources().getIdentifier(ai.code, "drawable", context.getPackageName());  
	        holder.icon.setImageResource(id); 
		}catch (Exception e){ holder.icon.setImageDrawable(null); }
		
		return view;
	}	

}
