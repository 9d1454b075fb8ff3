/*
 * Shows saved payment cards as list rows, reusing the generic TariffInfo holder. thirdValue
 * carries the card's display text, parsed as HTML, and secondValue picks the brand icon. Rows are
 * recycled through convertView, and every bind resets both the text and the image, so a recycled
 * row never keeps the previous card's brand.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

public class CardAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<TariffInfo> cards = null;
	LayoutInflater inflater;
	Handler handler = null;
	
	CardAdapter(Context context, ArrayList<TariffInfo> cards){	
		this.context = context;
		this.cards = cards;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	TariffInfo getCard(int position){
		return ((TariffInfo) getItem(position) );
		
	}

	@Override
	public int getCount() {		
		return cards.size();
	}

	@Override
	public Object getItem(int position) {		
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		// Inflates a fresh row only when the list has none to recycle; attachToRoot is false
		// because the ListView adds the row itself.
		final View view = convertView == null ? inflater.inflate(R.layout.item_credit_card, parent,false) : convertView;		
		
		// выбираем наш класс из списка
		ImageView TypeCardImage =	(ImageView) view.findViewById(R.id.type_card_image);
		TextView CardorderNumber = (TextView) view.findViewById(R.id.order_number);
		
		TariffInfo card = getCard(position);	
		
		CardorderNumber.setText(Html.fromHtml(card.thirdValue));		
			
		// Matching is exact and case-sensitive, so "visa" falls through to the generic icon;
		// secondValue must not be null or this call throws.
		if (card.secondValue.equals("MASTERCARD")){
			TypeCardImage.setImageResource(R.drawable.master);		
		}else if ( card.secondValue.equals("VISA")){
			TypeCardImage.setImageResource(R.drawable.visa);
		}else{
			TypeCardImage.setImageResource(R.drawable.other_card);
		}
		
		return view;
	}

}
