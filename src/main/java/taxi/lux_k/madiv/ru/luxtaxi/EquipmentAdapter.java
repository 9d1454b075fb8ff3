/*
 * Shows a list of ListEntry rows in an Android list, drawing entries whose id is 6 with a
 * progress-style layout and all others with a button-style layout. Each inflated view is tagged
 * with the id it was built for. getView compares that tag with the current entry to decide whether
 * a recycled view can be reused.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

public class EquipmentAdapter extends BaseAdapter {
	Context context;    
    LayoutInflater inflater;
    ArrayList<ListEntry> items=null;     
	EquipmentAdapter(Context context, ArrayList<ListEntry> data) {		
		this.context = context;		
		items=data;
		inflater = (LayoutInflater) context            
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	ListEntry getItemAt(int position){
		return (ListEntry)getItem(position);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		//По позиции получим объект
		ListEntry item = getItemAt(position);
		//По его viewtype создаем разный тип view
		if(convertView == null || (((Integer)convertView.getTag()).intValue()==6) != (item.id==6)) {			
			// The layout is chosen when a new view is inflated, or when the recycled one was
			// inflated for the other kind of row.
			if (item.id ==6)convertView = 
					inflater.inflate(R.layout.main_item_precalc, parent, false);
			else convertView = 
					inflater.inflate(R.layout.main_item_button, parent, false);
			// Every inflated view needs this tag, because the getTag casts above and below would
			// throw a NullPointerException on an untagged view.
			convertView.setTag(item.id);
		}
		//Заполняем данными
		if (((Integer)convertView.getTag()).intValue()==6){			
			//выставляем текст
			TextView tv_precalc_text = (TextView)convertView.findViewById(R.id.PreCalcText);
			tv_precalc_text.setText(item.subtitle);
			// Both branches set visibility, because a recycled precalc view may still show the bar
			// from an earlier selected entry.
			if (item.selected){//видимость прогресса
				ProgressBar pb_find = (ProgressBar)convertView.findViewById(R.id.FindProgressBar);
				pb_find.setVisibility(android.widget.ProgressBar.VISIBLE);
			}else{
				ProgressBar pb_find = (ProgressBar)convertView.findViewById(R.id.FindProgressBar);
				pb_find.setVisibility(android.widget.ProgressBar.INVISIBLE);
			}
		}else{
			TextView tv_eqCaption = (TextView)convertView.findViewById(R.id.EquipName);
			tv_eqCaption.setText(item.title);
			TextView tv_eqParam = (TextView)convertView.findViewById(R.id.EquipParam);
			tv_eqParam.setText(item.subtitle);
			ImageView img = (ImageView)convertView.findViewById(R.id.EquipImage);
			// priority is passed as a drawable resource id.
			img.setImageResource(item.priority);
		}                            
		return convertView;
	}

}
