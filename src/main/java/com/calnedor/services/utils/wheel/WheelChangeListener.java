package com.calnedor.services.utils.wheel;

/**
 * Told every time a wheel's current item changes, by touch or by setCurrentItem.
 */
public interface WheelChangeListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
