/*
 * Shows a list of ItemStats rows, each with a text label and an optional status icon chosen by the
 * row's state. getView reuses recycled row views, sets the icon's visibility and image from
 * getState, and fills the title from getLabel.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.ItemStats;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CatListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<ItemStats> items;


    /**
     * The raw List is stored unchecked as List<ItemStats>, so every element must really be an
     * ItemStats or getView fails with a ClassCastException when it reads a row.
     */
    public CatListAdapter(Context context, List items) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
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
        // A recycled row keeps whatever its previous position set, so every view it shows is
        // written again below.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.cat_list_item, parent, false);

        ImageView sImage = (ImageView)convertView.findViewById(R.id.cat_list_sms_img);
        // Check list item status
        if (this.items.get(position).getState() == 1) {
            sImage.setVisibility(View.VISIBLE);
            // Picasso loads a local mipmap resource id here, not a URL, into the status ImageView.
            Picasso.with(this.context).load(R.mipmap.red_radio).into(sImage);
        } else if (this.items.get(position).getState() == 2) {
            sImage.setVisibility(View.VISIBLE);
            Picasso.with(this.context).load(R.mipmap.icon_booking).into(sImage);
        } else if (this.items.get(position).getState() == 0) {
            // States other than 0, 1 and 2 change neither visibility nor image, so a recycled row
            // keeps the icon its earlier position left.
            sImage.setVisibility(View.GONE);
        }
        TextView sTitle = (TextView)convertView.findViewById(R.id.cat_list_item_title);
        sTitle.setText(this.items.get(position).getLabel());
        return convertView;
    }
}
