/*
 * Backs a single-choice list of TokenInfo entries, each shown as a checkbox from the
 * multi_check_btn layout. The checked flags on the model objects are the real selection state.
 * Tapping a box runs onItemChecked, which moves the flag and calls notifyDataSetChanged, and
 * getView then redraws every row from those flags. getSelectedValue reports the id of the chosen
 * entry.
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

import java.util.List;

/**
 * Single-choice list of TokenInfo. The checked flag marks the chosen entry, and selectedValue
 * holds its id. When enabled is true, every box is disabled, making the list read-only.
 */
public class CheckListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<TokenInfo> items;
    private Context context;

    private boolean enabled = false;
    /**
     * Written both by onItemChecked and by getView when it binds a checked row, so it stays null
     * until one of those runs.
     */
    private String selectedValue;

    public CheckListAdapter(Context context, List<TokenInfo> items, boolean enabled) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
        this.enabled = enabled;
    }

    /**
     * Only reacts to checking. Clearing every flag before setting this one keeps at most one entry
     * checked. The checked box is disabled, so it cannot be unchecked by tapping.
     */
    private void onItemChecked(CompoundButton button, int position) {
        if (button.isChecked()) {
            // Clears every entry first, so a flag left set on another entry cannot survive a new
            // choice.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setChecked(false);
            }

            items.get(position).setChecked(true);
            selectedValue = items.get(position).getId();
            // The rebind this triggers is what disables the new box, turns its text white, and
            // re-enables and blackens the box that was checked before.
            notifyDataSetChanged();
        }
    }

    public String getSelectedValue() {
        return selectedValue;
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
        // The id is just the position, so it changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.multi_check_btn, null);
        }
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.btn_check);
        checkBox.setText(items.get(position).getName());
        // Detaching the listener before setChecked stops the state change below from calling
        // onItemChecked with this row's position while a recycled view is rebound.
        checkBox.setOnCheckedChangeListener(null);

        if (items.get(position).isChecked()) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            checkBox.setTextColor(Color.WHITE);
            selectedValue = items.get(position).getId();
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
            checkBox.setTextColor(Color.BLACK);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onItemChecked(compoundButton, position);
            }
        });

        // Applied after the checked/unchecked branch so that read-only mode overrides the
        // setEnabled(true) given to unchecked rows.
        if (this.enabled) {
            checkBox.setEnabled(false);
        }

        return view;
    }
}
