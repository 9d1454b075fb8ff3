/*
 * Feeds the drawer ListView from a list of DrawerItem kept by reference. Rows use the icon-item
 * layout with the icon hidden, and positions double as item ids. The text view is found through
 * one of two ids, depending on whether the row was just inflated or recycled.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

/**
 * Each row shows only the first string of its DrawerItem.
 */
public class DrawerMenuAdapter extends BaseAdapter {
	Context context;    
    LayoutInflater inflater;
    ArrayList<DrawerItem> items=null;     
    Handler handler=null;
	/**
	 * Logs each construction step under the "iTaxi" tag. The list passed in is stored as it is,
	 * not copied.
	 */
	DrawerMenuAdapter(Context context, ArrayList<DrawerItem> data) {
		Log.d("iTaxi","AM Create1");
		this.context = context;		
		items=data;
		Log.d("iTaxi","AM Create2");
		inflater = (LayoutInflater) context            
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d("iTaxi","AM Create3");
	}
	
	@Override
	public int getCount() {		
		return items.size();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		Log.d("iTaxi","MM position:"+position);
		TextView tv=null;
		// The icon is hidden and tagged with a position only when a view is first inflated; a
		// reused view keeps its original tag.
		if(convertView == null) {
			// Inflated against parent without attaching it, so the row gets layout parameters from
			// the list while the adapter still returns the view itself.
			convertView = inflater.inflate(R.layout.item_main_menu_icon, parent, false);
			ImageView iv = (ImageView)convertView.findViewById(R.id.item_main_menu_icon);
			iv.setVisibility(ImageView.INVISIBLE);
			iv.setTag(position);
			tv = (TextView)convertView.findViewById(R.id.item_main_menu_label);
		}
		// A reused view is looked up by R.id.CommentHistoryAddr instead of the label id used
		// above.
		if (tv==null) tv=(TextView)convertView.findViewById(R.id.CommentHistoryAddr);
		//прикрепляем данные
		DrawerItem stringPair = (DrawerItem)getItem(position);
		// If neither id is found, the view is returned without new text.
		if(tv!=null){
			tv.setText(stringPair.first);
		}
		
		return convertView;			
	}

}
