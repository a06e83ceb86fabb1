/*
 * Shows a read-only list of ArticleSummary entries using the schedule_list_item layout, with no
 * click or selection handling. getView reuses a recycled row when one is given and rebinds every
 * field, so no value from a previous item is left behind.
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
import com.calnedor.services.model.ArticleSummary;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds ArticleSummary fields by position: imageUrl is loaded as the image, title as the title,
 * status as the status text and date as the time text.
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
        View view = convertView;

        if (view == null) {
            // Inflating with the parent but without attaching lets the row's layout parameters
            // apply while the list adds the view itself.
            view = inflater.inflate(R.layout.schedule_list_item, parent, false);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.my_schedule_list_item_img);
        // Picasso loads the image asynchronously, so the image can appear after the text fields
        // are set.
        Picasso.with(context).load(items.get(position).getImageUrl()).into(imageView);
        TextView titleView = (TextView) view.findViewById(R.id.schedule_list_item_title);
        titleView.setText(items.get(position).getTitle());
        TextView statusView = (TextView) view.findViewById(R.id.schedule_list_item_status);
        statusView.setText(items.get(position).getStatus());
        TextView timeView = (TextView) view.findViewById(R.id.schedule_list_item_time);
        timeView.setText(items.get(position).getDate());

        return view;
    }
}
