package com.calnedor.services.utils.swipMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items revealed behind one row, left to right in the order they are added.
 */
public class SwipeMenu {
    private List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
