/*
 * Pair set once by the constructor with no setters; only id can be read back.
 */
package com.calnedor.services.model;

/**
 * Group id and name.
 */
public class IdNamePair {

    private int id;
    private String name;

    public IdNamePair(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
