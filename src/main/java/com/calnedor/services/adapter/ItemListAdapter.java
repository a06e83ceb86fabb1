/*
 * Lists menu entries; each row shows a title and an icon loaded by Picasso, in a layout resource
 * chosen by the caller. That layout must contain views with ids main_list_item_txt and
 * main_list_item_img, because getView looks up both on every call.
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
import com.calnedor.services.model.MenuItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * <p>逻辑模块名称 : 菜单列表适配器
 */
public class ItemListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<MenuItem> items;

    /**
     * Any layout id works only if it contains both views that getView looks up.
     */
    private int layoutResId;

    private Context context;

    public ItemListAdapter(Context context, List<MenuItem> items, int layoutResId) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.context = context;
        this.layoutResId = layoutResId;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with no parent, so layout parameters declared on the XML root are not
            // applied.
            convertView = inflater.inflate(layoutResId, null);
        }

        TextView txtView = (TextView) convertView.findViewById(R.id.main_list_item_txt);
        txtView.setText(items.get(position).getTitle());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.main_list_item_img);
        // Picasso replaces any earlier request on this ImageView, so a recycled row does not
        // receive an icon meant for its previous position.
        Picasso.with(context).load(items.get(position).getIcon()).into(imageView);

        return convertView;
    }
}
