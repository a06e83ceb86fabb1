/*
 * Plain holder for one room with up to two guests; the fields ending in 1 belong to the second
 * guest and mirror the first guest's four fields one for one. Every setter stores its value as
 * given, and nothing links name to firstName and lastName, so a caller that changes one part must
 * update the others itself.
 */
package com.calnedor.services.model;

/**
 * Room record: the first guest fills name, firstName, lastName and passport, the second name1,
 * firstName1, lastName1 and passport1; room is the room number.
 */
public class RecordDetail {

    /**
     * Kept as a String, so room numbers with letters or leading zeros survive unchanged.
     */
    private String room;
    private String name;
    private String firstName;
    private String lastName;
    private String passport;
    /**
     * The second guest's fields stay null until set, which is how a one-guest room looks here.
     */
    private String name1;
    private String firstName1;
    private String lastName1;
    private String passport1;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getFirstName1() {
        return firstName1;
    }

    public void setFirstName1(String firstName1) {
        this.firstName1 = firstName1;
    }

    public String getLastName1() {
        return lastName1;
    }

    public void setLastName1(String lastName1) {
        this.lastName1 = lastName1;
    }

    public String getPassport1() {
        return passport1;
    }

    public void setPassport1(String passport1) {
        this.passport1 = passport1;
    }
}
