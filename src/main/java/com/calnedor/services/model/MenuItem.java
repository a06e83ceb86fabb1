package com.calnedor.services.model;

/**
 * Menu row: a title and its icon (a drawable id).
 */
public class MenuItem {

    private String title;
    private int imageUrl;

    public MenuItem(String title, int imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getImageUrl() {
        return imageUrl;
    }
}
