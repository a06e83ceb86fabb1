/*
 * Supplies rows for a generic selection list grouped by the first character of each entry's
 * initial, with a letter header only above the first row of each group. getView gets the row's
 * section as the character code of that first character. It then looks up the first row whose
 * uppercased first character has that code, and shows the header when that row is the current one.
 * getNames exposes the entries' names in row order.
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
import com.calnedor.services.model.SortListModel.SortEntry;

import java.util.List;

/**
 * 普通数据选择列表数据适配器
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater inflater;

    /**
     * The caller's list itself is kept, so getItems returns that same list and edits to it show
     * after a refresh.
     */
    private List<SortEntry> items;

    private Context context;

    public SortAdapter(Context context, List<SortEntry> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    public List<SortEntry> getItems() {
        return items;
    }

    /**
     * Builds one name per entry in list order, so index i matches row i. An empty list gives an
     * empty array.
     */
    public String[] getNames() {
        String[] names = new String[items.size()];

        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
        }

        return names;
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
    public int getPositionForSection(int i) {
        // Returns the first row whose uppercased first initial character equals the section code,
        // or -1 when none does.
        for (int j = 0; j < getCount(); j++) {
            if (items.get(j).getInitial().toUpperCase().charAt(0) == i) {
                return j;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // The section is the code of the first initial character, e.g. "M" gives 77. An empty
        // initial makes charAt(0) throw.
        return items.get(i).getInitial().charAt(0);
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
            // The holder is stored on the row, so recycling skips both lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Example with initials A, A, B: rows 0 and 2 map back to themselves and show "A" and "B",
        // while row 1 maps back to 0 and hides its header.
        if (i == getPositionForSection(getSectionForPosition(i))) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(items.get(i).getInitial());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }
        holder.nameView.setText(items.get(i).getName());

        return convertView;
    }

    static final class ViewHolder {
        TextView nameView;
        TextView catalogView;
    }
}
