/*
 * Tracks checked state for a list of TokenInfo options shown as check boxes, with the last row
 * acting as select-all. The constructor modifies the passed list in place, adding or checking that
 * row depending on how many options are checked. onItemChecked updates item flags and the shared
 * allSelected and forceUnchecked flags as boxes toggle. getView reads those flags to decide how
 * each box is drawn, and getCheckedValues reports the result. Every branch treats the last element
 * as the select-all row.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.calnedor.services.R;
import com.calnedor.services.model.TokenInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-box list of options. The last entry is a "select all" row with an empty id, which the
 * constructor appends when it is absent.
 */
public class MultiCheckAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<TokenInfo> items;

    private Context context;

    /**
     * Set when select-all is turned off, either directly or by unchecking a real row while it was
     * on. getView then draws every box unchecked, whatever the item flags say. Only checking
     * select-all clears it again.
     */
    private boolean forceUnchecked;

    /**
     * When true, getCheckedValues returns every real id.
     */
    private boolean allSelected;

    /**
     * Set only in the constructor, when some entry has an empty id.
     */
    private boolean hasEmptyItem;

    private boolean disabled;

    public MultiCheckAdapter(Context context, List<TokenInfo> items, boolean disabled) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Counts the checked entries and notes whether an entry with an empty id (select
        // all) is already present.
        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                selectedCount++;
            }

            // getId() must be non-null here, or equals throws.
            if (items.get(i).getId().equals("")) {
                hasEmptyItem = true;
            }
        }

        // Every real entry is checked and there is no select-all entry yet, so the entry is
        // appended already checked.
        if ((items != null) && (items.size() > 0) && (selectedCount == items.size()) && !hasEmptyItem) {
            items.add(new TokenInfo("", context.getString(R.string.total_select), true));
            allSelected = true;
        } else if ((items != null) && (items.size() > 0) && ((selectedCount != items.size()) && !hasEmptyItem)) {
            items.add(new TokenInfo("", context.getString(R.string.total_select), false));
        } else if ((items != null) && (items.size() > 0) && ((selectedCount == (items.size() - 1)) && hasEmptyItem)) {
            items.get(items.size() - 1).setChecked(true);
            allSelected = true;
        }

        this.items = items;
        this.context = context;
        this.disabled = disabled;
    }

    private void onItemChecked(CompoundButton button, int index) {
        // Toggling select-all changes the shared flags and refreshes the list, so every box is
        // redrawn from them.
        if (index == (items.size() - 1)) {
            if (button.isChecked()) {
                allSelected = true;
                forceUnchecked = false;
                items.get(index).setChecked(true);
                button.setTextColor(context.getResources().getColor(R.color.white));
                this.notifyDataSetChanged();
            } else {
                forceUnchecked = true;
                allSelected = false;
                items.get(index).setChecked(false);
                button.setTextColor(context.getResources().getColor(R.color.black));
                this.notifyDataSetChanged();
            }
        } else {
            // A real row changes only its own flag. Unchecking it while select-all is on also
            // clears select-all and sets forceUnchecked, so the refresh draws every box unchecked.
            // The other rows keep their own flags.
            if (button.isChecked()) {
                items.get(index).setChecked(true);
                button.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                items.get(index).setChecked(false);
                if (items.get(items.size() - 1).isChecked()) {
                    items.get(items.size() - 1).setChecked(false);
                    allSelected = false;
                    forceUnchecked = true;
                    this.notifyDataSetChanged();
                }

                button.setTextColor(context.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * With allSelected, every id is returned regardless of its own flag. Otherwise only
     * checked ids are returned.
     */
    public List<String> getCheckedValues() {
        List<String> ret = new ArrayList<String>();
        if (!allSelected) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    ret.add(items.get(i).getId());
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                ret.add(items.get(i).getId());
            }

            // This is remove(int), which removes by index. It drops the select-all row's empty
            // id from the end.
            ret.remove(items.size() - 1);
        }

        return ret;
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
            convertView = inflater.inflate(R.layout.multi_check_btn, null);
        }

        CheckBox button = (CheckBox) convertView.findViewById(R.id.btn_check);
        button.setText(items.get(position).getName());
        // Three display cases. If select-all is unchecked and not forced, each box follows its
        // item. If select-all is unchecked and forced, every box is unchecked. If select-all is
        // checked, every box is checked.
        if (!items.get(items.size() - 1).isChecked() && !forceUnchecked) {
            if (items.get(position).isChecked()) {
                button.setChecked(true);
                button.setTextColor(Color.WHITE);
            } else {
                button.setChecked(false);
                button.setTextColor(Color.BLACK);
            }
        } else if (!items.get(items.size() - 1).isChecked() && forceUnchecked) {
            button.setChecked(false);
            button.setTextColor(Color.BLACK);
        } else {
            button.setChecked(true);
            button.setTextColor(Color.WHITE);
        }

        // Each binding sets a listener tied to this position, replacing the one left on a recycled
        // box.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onItemChecked(buttonView, position);
            }
        });

        if (disabled) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        return convertView;
    }
}
