/*
 * Shows chat messages from a list of MenuEntry objects in a RecyclerView. getItemViewType picks a
 * type from each entry's enabled flag, and onCreateViewHolder inflates the left or right bubble
 * layout for that type. onBindViewHolder then fills the message, sender and time fields from the
 * entry.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import itaxi.felix.az.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * The list is untyped; every element must be a MenuEntry, or the casts in binding and in
     * getItemViewType throw ClassCastException.
     */
    private List items = null;

    private LayoutInflater inflater;

    public ChatAdapter( Context context, List items ) {

        this.items = items;
        this.inflater = LayoutInflater.from( context );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {

        MenuEntry item = (MenuEntry) items.get( position );
        MessageViewHolder vhItem = (MessageViewHolder) holder;
        // title and detail go through Html.fromHtml, so any markup in them is rendered rather than
        // shown as text; subtitle is set as plain text.
        vhItem.messageText.setText( Html.fromHtml(item.title) );
        vhItem.userNameText.setText( Html.fromHtml( item.detail) );
        vhItem.timeText.setText( item.subtitle );
    }

    // 1 = left-aligned bubble, 2 = right-aligned bubble
    @Override
    public int getItemViewType( int position ) {

        if( ( (MenuEntry) items.get( position ) ).enabled )
        return 1;
        else
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only 1 or 2, so exactly one of the branches below replaces this
        // null.
        MessageViewHolder mt = null;

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_left, parent, false);
            mt = new MessageViewHolder(v);
        }
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right, parent, false);
            mt = new MessageViewHolder(v);
        }
        return  mt;
    }

    /**
     * Static, so holders keep no reference to the adapter; they only cache the three text views.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageText = null;
        public TextView userNameText = null;
        public TextView timeText = null;

        public MessageViewHolder(View itemView) {
            super(itemView);

            bindViews( itemView );
        }

        private void bindViews( View parentView ) {

            this.messageText = (TextView) parentView.findViewById( R.id.singleMessage );
            this.userNameText = (TextView) parentView.findViewById( R.id.UserName );
            this.timeText = (TextView) parentView.findViewById( R.id.time_msg );
        }

    }
}
