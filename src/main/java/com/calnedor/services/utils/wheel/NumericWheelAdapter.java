/*
 * Builds the decimal strings from minValue to maxValue inclusive and hands them to
 * ArrayWheelAdapter as items; 1 to 12 gives twelve items, "1" through "12".
 */
package com.calnedor.services.utils.wheel;

import android.content.Context;

/**
 * Rows minValue..maxValue, so item i shows minValue + i.
 */
public class NumericWheelAdapter extends ArrayWheelAdapter<String> {

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context, numbers(minValue, maxValue));
    }

    private static String[] numbers(int minValue, int maxValue) {
        String[] numbers = new String[maxValue - minValue + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(minValue + i);
        }
        return numbers;
    }
}
