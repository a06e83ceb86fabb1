/*
 * Supplies rows for a city list grouped by the first character of each entry's sort letter, with a
 * letter header shown only above the first row of each group. getView asks getSectionForPosition
 * for the row's section, which is the character code of that first character. It then asks
 * getPositionForSection for the first row whose uppercased first character has that code, and
 * shows the header when that row is the current one. Rows sharing a letter therefore get exactly
 * one header, placed above the earliest of them in list order.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.SortListModel.CitySortModel;

import java.util.List;

/**
 * 城市列表数据适配器
 */
public class CitySortAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater inflater;

    /**
     * The caller's list itself is kept, not a copy, so getCount and getView read its current
     * contents.
     */
    private List<CitySortModel> cities;

    private Context context;

    public CitySortAdapter(Context context, List<CitySortModel> cities) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int i) {
        // Scans from the top and returns the first row whose uppercased first sort character
        // equals the section code, or -1 when no row matches.
        for (int j = 0; j < getCount(); j++) {
            if (cities.get(j).getSortLetter().toUpperCase().charAt(0) == i) {
                return j;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // The section is the code of the first sort character, e.g. "B" gives 66. An empty sort
        // letter makes charAt(0) throw.
        return cities.get(i).getSortLetter().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.city_list_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.city_list_item_name);
            holder.catalogView = (TextView) convertView.findViewById(R.id.city_list_item_catalog);
            // The holder is stored on the row, so a recycled row skips both findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Example with rows B, B, C: row 0 maps to 66 and back to 0, so its header shows. Row 1
        // also maps back to 0, so its header is hidden. Row 2 maps to 67 and then to 2, so it
        // shows "C".
        if (i == getPositionForSection(getSectionForPosition(i))) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(cities.get(i).getSortLetter());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }
        holder.nameView.setText(cities.get(i).getName());

        return convertView;
    }

    static final class ViewHolder {
        TextView nameView;
        TextView catalogView;
    }
}
