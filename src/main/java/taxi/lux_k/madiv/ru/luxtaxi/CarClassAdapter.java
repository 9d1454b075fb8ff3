/*
 * Turns a list of Tariff objects into tappable rows in a RecyclerView, each with an icon, a title
 * and a price line. onCreateViewHolder inflates a row and wraps it in a CarViewHolder, which finds
 * the child views and forwards taps to the shared ViewClickListener. onBindViewHolder then styles
 * the row by the tariff's selected flag and builds the price text from string resources and
 * AppConfig.currency.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.ArrayList;

/**
 * Lists tariffs as rows showing the title and a price line. The tariff with selected 1 gets the
 * selected icon and black text.
 */
public class CarClassAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    /**
     * The list passed to the constructor is stored as given, so getItemCount and binding always
     * read its current contents.
     */
    private ArrayList<Tariff> cars;
    Context context;
    ViewClickListener listener;

    public CarClassAdapter( ArrayList<Tariff> cars,Context context,ViewClickListener listener ) {

        this.cars = cars;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from( context );
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {

        CarViewHolder vhItem = (CarViewHolder) holder;
        vhItem.nameText.setText( cars.get( position ).title );
        // Only the value 1 counts as selected; any other value gives the plain icon and gray text.
        if( cars.get(position ).selected == 1 ) {
            vhItem.icon.setImageResource( R.drawable.ic_standard_car_select );
            vhItem.nameText.setTextColor( Color.BLACK );
            vhItem.priceText.setTextColor( Color.BLACK );
        }
        else {
            vhItem.icon.setImageResource(R.drawable.ic_standard_car);
            vhItem.nameText.setTextColor( Color.GRAY );
            vhItem.priceText.setTextColor( Color.GRAY );
        }
        String price;
        // A fixed tariff shows PreCalcTrf with the currency appended and "@P1" replaced by
        // minPrice, so a minPrice of 150 puts "150" where "@P1" was. Any other tariff shows
        // MinCalcTrf with "@P2" set to the currency and "@P1" set to pricePerKm.
        if( cars.get( position ).isFixed )
            price = (context.getResources().getString(R.string.PreCalcTrf)+ AppConfig.currency).replace("@P1", cars.get( position ).minPrice+"");
        else
            price = context.getResources().getString(R.string.MinCalcTrf).replace("@P2", (AppConfig.currency)).replace("@P1", cars.get( position ).pricePerKm+"");

        vhItem.priceText.setText( price );
    }

    @Override
    public int getItemViewType( int position ) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position; onCreateViewHolder ignores viewType and always inflates the same layout.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate( R.layout.item_car_class, parent, false);
        return new CarViewHolder( v );
    }

    public class CarViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon = null;
        public TextView nameText = null;
        public TextView priceText = null;

        public FrameLayout background = null;

        public CarViewHolder( View itemView ) {
            super( itemView );

            // The listener is attached once per holder. getLayoutPosition() is evaluated at click time, not when
            // the holder is built.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The position reported is the holder's layout position, which the listener
                    // uses to find the tapped tariff.
                    listener.onItemViewClick( v, getLayoutPosition() );
                }
            });

            bindViews( itemView );
        }

        /**
         * Looks up the row's child views once per holder so that binding does not search the view
         * tree again.
         */
        private void bindViews( View parentView ) {

            this.icon = (ImageView) parentView.findViewById( R.id.trf_icon );
            this.nameText = (TextView) parentView.findViewById( R.id.trf_name );
            this.priceText = (TextView) parentView.findViewById( R.id.trf_money );
            this.background = (FrameLayout) parentView.findViewById( R.id.bkg_item_car_class );

        }

    }
}
