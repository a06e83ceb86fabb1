package com.calnedor.services.model;

/**
 * Room entry of the schedule editor. "room" fills iconText (circle icon) and, with a suffix,
 * roomLabel; "title" fills guestNames (row text) and "mans" guestDetails; the room is passed on as
 * an extra.
 */
public class AddressBlock {

    private String room;
    private String iconText;
    private String roomLabel;
    private String guestNames;
    private String guestDetails;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getIconText() {
        return iconText;
    }

    public void setIconText(String iconText) {
        this.iconText = iconText;
    }

    public void setRoomLabel(String roomLabel) {
        this.roomLabel = roomLabel;
    }

    public String getGuestNames() {
        return guestNames;
    }

    public void setGuestNames(String guestNames) {
        this.guestNames = guestNames;
    }

    public String getGuestDetails() {
        return guestDetails;
    }

    public void setGuestDetails(String guestDetails) {
        this.guestDetails = guestDetails;
    }
}
