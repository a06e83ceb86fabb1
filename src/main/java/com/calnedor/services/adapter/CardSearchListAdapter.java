package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.SortListModel;

import java.util.List;

/**
 * Card search list adapter
 */
public class CardSearchListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<SortListModel.SortItem> items;

    public CardSearchListAdapter(Context context, List<SortListModel.SortItem> items) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every text field is overwritten below to clear the previous row's
        // data.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.card_search_list_item, parent, false);

        // The view ids do not follow the data: area goes to the addr view, address to shop_addr
        // and phone to shop_time.
        TextView sTitle = (TextView)convertView.findViewById(R.id.card_search_list_addr);
        sTitle.setText(this.items.get(position).getArea());
        TextView sLabel = (TextView)convertView.findViewById(R.id.card_search_list_shop_addr);
        sLabel.setText(this.items.get(position).getAddress());
        TextView sTime = (TextView)convertView.findViewById(R.id.card_search_list_time);
        // t1 and t2 are joined with " - ", so t1 "A" and t2 "B" show "A - B". A null
        // field prints as "null".
        sTime.setText(this.items.get(position).getT1()+" - "+this.items.get(position).getT2());
        TextView sShTime = (TextView)convertView.findViewById(R.id.card_search_list_shop_time);
        sShTime.setText(this.items.get(position).getPhone());
        return convertView;
    }
}
