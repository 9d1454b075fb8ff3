/*
 * Backs an Android list with the caller's PayOption list, stored by reference, and fills each row
 * from item_type_pay. With one layout only, getView reuses any recycled view as is and just
 * rewrites both text fields.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

/**
 * Every row uses the same layout and shows a PayOption's name and caption.
 */
public class PayTypeAdapter extends BaseAdapter {
	/**
	 * getCount and getItem read this list directly, so positions must lie below its size.
	 */
	ArrayList<PayOption> items=null;
	Context context;    
    LayoutInflater inflater;  
    Handler handler=null;
    
	PayTypeAdapter(Context context, ArrayList<PayOption> payTypes) {
		this.context = context;
		this.items=payTypes;
		inflater = (LayoutInflater) context            
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	PayOption getPayTypeAt(int position){
		return (PayOption)getItem(position);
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
		// Ids are positions, so they change when the list changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_type_pay, parent, false);
		}		
		TextView tv1 = (TextView)convertView.findViewById(R.id.type_pay_main1);
		TextView tv2 = (TextView)convertView.findViewById(R.id.type_pay_main2);
		PayOption payItem = getPayTypeAt(position);
		tv1.setText(payItem.name);
		tv2.setText(payItem.caption);
		return convertView;			
	}

}
