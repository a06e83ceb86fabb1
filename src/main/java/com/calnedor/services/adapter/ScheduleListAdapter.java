package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.ArticleSummary;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds ArticleSummary fields by position: summary is loaded as the image, subtitle as the title,
 * imageUrl as the status text and author as the time text.
 */
public class ScheduleListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ArticleSummary> items;
    private Context context;

    public ScheduleListAdapter(Context context, List<ArticleSummary> items) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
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
        // Reuses the recycled row when one is given; every field is rebound below, so no text or
        // image from another row remains.
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.schedule_list_item, parent, false);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.my_schedule_list_item_img);
        Picasso.with(context).load(items.get(position).getSummary()).into(imageView);
        TextView titleView = (TextView) view.findViewById(R.id.schedule_list_item_title);
        titleView.setText(items.get(position).getSubtitle());
        TextView statusView = (TextView) view.findViewById(R.id.schedule_list_item_status);
        statusView.setText(items.get(position).getImageUrl());
        TextView timeView = (TextView) view.findViewById(R.id.schedule_list_item_time);
        timeView.setText(items.get(position).getAuthor());

        return view;
    }
}
