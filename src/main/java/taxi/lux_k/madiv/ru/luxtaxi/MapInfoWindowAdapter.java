/*
 * Supplies map marker popups, building a small themed view that shows the marker's title rendered
 * from HTML. The map calls getInfoWindow first; a null return there leads the Maps library to call
 * getInfoContents, which here also returns null, so the map's default window is used.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import itaxi.felix.az.R;

/**
 * Builds a themed view whose one text field shows marker.getTitle() rendered as HTML.
 */
public class MapInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

    private Context context;


    public MapInfoWindowAdapter(Context context){
        this.context = context;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        try {
            // An empty title yields null, so the map falls back to its default window instead of
            // an empty custom one.
            if (marker.getTitle().equals("")) {
                return null;
            } else {
                Context themedContext=null;
                // The wrapper applies AppTheme so the inflated layout resolves theme attributes,
                // whatever theme the given context has.
                themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
                // inflate
                LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.info_indow, null);

                ((TextView) view.findViewById(R.id.info_window_title_text)).setText(Html.fromHtml(marker.getTitle()));
                return view;
            }
        } catch (Exception ex) {
            return null;
        }

    }

    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        return null;
    }

}
