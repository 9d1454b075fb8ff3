/*
 * Supplies the pages of a swipeable help screen, one per entry in the images array.
 * instantiateItem inflates a page, adds it to the container and returns the page view itself as
 * its key. isViewFromObject compares views to that key by identity, and destroyItem removes the
 * same view again.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import itaxi.felix.az.R;

public class HelpPagerAdapter  extends PagerAdapter {

	int[] images = null;
	Context context;
	LayoutInflater inflater;
	
	public HelpPagerAdapter(Context context, int[] images) {
		this.context = context;
		this.images = images;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
	}
	
	@Override
	public int getCount() {		
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {		
		// The key is the page view itself, so this cast and the one in destroyItem need the root
		// of item_help_page to be a LinearLayout.
		return view == ((LinearLayout) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.item_help_page,  container, false);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.help_image);
		TextView myText = (TextView) itemView.findViewById(R.id.help_txt);
		
		// Only positions 0 to 3 get a caption; any later page keeps the layout's own text.
		if (position == 0) myText.setText(R.string.txt_help1);		
		if (position == 1) myText.setText(R.string.txt_help2);
		if (position == 2) myText.setText(R.string.txt_help3);
		if (position == 3) myText.setText(R.string.txt_help4);		 
		
		imageView.setImageResource(images[position]);
		
		container.addView(itemView);
				
		return itemView;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

}
