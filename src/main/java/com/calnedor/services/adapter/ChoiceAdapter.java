/*
 * Drives a single-choice list of ScoreModel options, each a checkbox from the multi_check_btn
 * layout, and keeps an outside TextView showing the chosen option's price. The selected flags on
 * the models hold the state. A tap runs onItemChecked, which moves the flag and calls
 * notifyDataSetChanged. getView then redraws the rows and writes the price while binding the
 * selected row. getSelectedItem scans the flags to report the choice.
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
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.ScoreModel;

import java.util.List;

/**
 * 价格列表界面适配器
 */
public class ChoiceAdapter extends BaseAdapter {
    /**
     * The selected flag on each ScoreModel marks the chosen option; at most one is set through
     * onItemChecked.
     */
    private LayoutInflater inflater;
    private List<ScoreModel> items;
    private TextView priceView;
    private Context context;

    /**
     * Updated both on a tap and whenever getView binds the selected row.
     */
    private int selectedPosition;

    /**
     * priceView lives outside the list and shows the price of the chosen row whenever that row is
     * bound.
     */
    public ChoiceAdapter(Context context, List<ScoreModel> items, TextView priceView) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
        this.priceView = priceView;
    }

    private void onItemChecked(CompoundButton button, int position) {
        // Unchecking is ignored, and a checked box is disabled, so the only transition is
        // selecting a new row.
        if (button.isChecked()) {
            // Clearing all flags before setting one keeps at most one option selected. For
            // example, with options 0..2 and 1 selected, tapping 2 leaves only 2 selected.
            int i = 0;
            while (i < items.size()) {
                items.get(i).setSelected(false);
                i++;
            }
            items.get(position).setSelected(true);
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first selected model, or null when none is selected, including when the list is
     * empty.
     */
    public ScoreModel getSelectedItem() {
        ScoreModel select = new ScoreModel();
        boolean hasChoice = false;
        int i = 0;
        // Stops at the first selected entry, so if several flags were set outside this adapter,
        // the lowest position wins.
        while (i < items.size()) {
            if (items.get(i).isSelected()) {
                hasChoice = true;
                select = items.get(i);
                break;
            } else {
                i++;
            }
        }
        if (hasChoice) {
            return select;
        }
        return null;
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
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.multi_check_btn, null);
        }
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.btn_check);
        checkBox.setText(items.get(position).getName());
        // Detached before setChecked so that rebinding a recycled view does not fire onItemChecked
        // for this row.
        checkBox.setOnCheckedChangeListener(null);
        if (items.get(position).isSelected()) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            checkBox.setTextColor(Color.WHITE);
            // priceView is updated only while this row is bound. If the selected row is never
            // bound (for example, it is scrolled off screen), the shown price is not refreshed.
            this.selectedPosition = position;
            // The price is shown as plain digits, with no formatting.
            this.priceView.setText(String.valueOf(items.get(position).getPrice()));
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
        return view;
    }
}
