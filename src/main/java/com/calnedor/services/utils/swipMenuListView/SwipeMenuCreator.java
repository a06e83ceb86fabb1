package com.calnedor.services.utils.swipMenuListView;

/**
 * Fills the menu of each new list row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
