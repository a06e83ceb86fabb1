/*
 * Supplies one freshly built Button per country entry. Each button shows the entry's value and
 * opens the European search result screen when clicked. A click first sets the global
 * Applications.searchType by the fromSearch flag chosen at construction. It then fills the Intent
 * extras from the clicked entry and starts the activity with a slide-in transition, so the context
 * passed in must be an Activity.
 */
package com.calnedor.services.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.EuropSearchResultActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.utils.ImageUtils;

import java.util.List;

public class CountryButtonAdapter extends BaseAdapter {

    private List<DualTextModel> countries;
    private Context context;
    private boolean fromSearch;

    /**
     * fromSearch decides, for every button, whether a click sends search type 1 or type 2 with the
     * extra country fields.
     */
    public CountryButtonAdapter(Context context, List<DualTextModel> countries, boolean fromSearch) {
        this.context = context;
        this.countries = countries;
        this.fromSearch = fromSearch;
    }

    @Override
    public int getCount() {
        return this.countries.size();
    }

    @Override
    public Object getItem(int position) {
        return this.countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call builds a new Button. Its id is the row
        // position, so position 3 gets id 3.
        Button btnNumber = new Button(this.context);
        btnNumber.setText(this.countries.get(position).getValue());
        btnNumber.setId(position);
        btnNumber.setTextColor(this.context.getResources().getColor(R.color.white));
        btnNumber.setTextSize(12);
        btnNumber.setSingleLine(true);
        btnNumber.setEllipsize(TextUtils.TruncateAt.END);
        // Only vertical padding of 8 dp is added, converted through ImageUtils, and the horizontal
        // padding is zero.
        btnNumber.setPadding(0, ImageUtils.dipToPx(this.context, 8), 0, ImageUtils.dipToPx(this.context, 8));
        btnNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener reads countries at click time with the captured position, so it
                // sees the list as it is when the button is pressed.
                Intent intent = new Intent(context, EuropSearchResultActivity.class);
                // From search, searchType is 1 and only cid and cname are sent. Otherwise
                // searchType is 2, and country_id and country_name are also sent from the countryId
                // and countryName fields.
                if (fromSearch)
                    Applications.searchType = 1;
                else {
                    Applications.searchType = 2;
                    intent.putExtra("country_id", countries.get(position).getCountryId());
                    intent.putExtra("country_name", countries.get(position).getCountryName());
                }
                // cid and cname come from the entry's key and value and are sent in both modes.
                intent.putExtra("cid", countries.get(position).getKey());
                intent.putExtra("cname", countries.get(position).getValue());
                ((Activity)context).startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        return btnNumber;
    }
}
