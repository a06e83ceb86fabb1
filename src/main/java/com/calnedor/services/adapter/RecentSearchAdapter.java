package com.calnedor.services.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Recent search keywords of EuropSearchActivity, one text row each (the layout's root is a TextView).
 */
public class RecentSearchAdapter extends ArrayAdapter<String> {

    public RecentSearchAdapter(Context context, int resource, List<String> keywords) {
        super(context, resource, keywords);
    }
}
