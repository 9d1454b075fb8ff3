/*
 * Binds a list of saved addresses to list rows and reports taps on each row's edit icon to the
 * owning screen through a Handler. getView inflates a row only when none is recycled, attaches the
 * menu listener once at that point, and stamps the icon with the current position on every bind.
 * The listener reads that tag back and posts it in a Message, so the receiver gets an index into
 * the same items list that the adapter reads.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

public class AddressHistoryAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<Object> items;
	LayoutInflater inflater;
	/**
	 * Receives the address-menu messages; it must be non-null before any edit icon is clicked,
	 * because the listener posts to it without a check.
	 */
	Handler handler = null;
	
	AddressHistoryAdapter(Context context, ArrayList<Object> items, Handler handler){
		this.context = context;
		this.items = items;
		this.handler = handler;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Casts the stored element, so every entry in items must be an Address or binding throws
	 * ClassCastException.
	 */
	Address getAddress(int position){ 
		return ( (Address) getItem(position) );
	}
	
	 View.OnClickListener itemClickListener = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   Log.d("iTaxi", "Выбрали из списка " + v.getTag() );
		   }
		 };
	
	 View.OnClickListener menuClickListener = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   Log.d("iTaxi", "Показать меню " + v.getTag() );
			   Message m = new Message();
			   m.arg1 = 2; // показываем меню адреса
			   m.arg2 = (Integer) v.getTag();  // сам номер позиции
			   handler.sendMessage(m);			   
		   }
		 };
	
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
		if (view == null) {
            view = inflater.inflate(R.layout.item_history_addr, viewGroup, false);
            ImageView icon_edit_addrr =  (ImageView) view.findViewById(R.id.icon_edit_addrr);
            // The listener is attached only when the row is first inflated; recycled rows keep it
            // and only get a new tag.
            icon_edit_addrr.setOnClickListener(menuClickListener);
		}
		// recycled rows must report their current position
		view.findViewById(R.id.icon_edit_addrr).setTag(position);
		
		TextView FullTextHistoryAddr = (TextView) view.findViewById(R.id.FullTextHistoryAddr);
		TextView CommentHistoryAddr = (TextView) view.findViewById(R.id.CommentHistoryAddr);
		TextView admin_region_label = (TextView) view.findViewById(R.id.admin_region_label);
		
		Address addr = getAddress(position);
		// Joins street and house number with a comma, e.g. "Main" and "7" give "Main, 7"; a null
		// field is printed as "null".
		FullTextHistoryAddr.setText( addr.thoroughfareName + ", " + addr.premiseNumber );
		CommentHistoryAddr.setText(addr.comment);	
		admin_region_label.setText(addr.region + " " + addr.district);		
		
		return view;
	}

}
