package com.calnedor.services.utils.wheel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel rows made of the given items, one centred TextView each. getView styles every row it
 * builds through configureItemView, which subclasses may extend.
 */
public class ArrayWheelAdapter<T> {
    private Context context;
    private T[] items;
    private int textSize = 18;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public View getView(int index, View cachedView, ViewGroup parent) {
        TextView textView = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
        textView.setText(String.valueOf(items[index]));
        configureItemView(textView);
        return textView;
    }

    protected void configureItemView(TextView textView) {
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(textSize);
    }

    /**
     * Size in sp of the rows built from now on.
     */
    protected void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
