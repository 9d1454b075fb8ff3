/*
 * Callback contract reporting a clicked view together with its integer position.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.view.View;

public interface ViewClickListener {
	public void onItemViewClick(View v, int position);
}
