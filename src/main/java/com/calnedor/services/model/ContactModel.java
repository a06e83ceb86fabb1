package com.calnedor.services.model;

/**
 * Hotel entry of the schedule editor: hotelId holds "hid", date the date, hotelName the title,
 * phone and fax the two parts of the phone/fax value.
 */
public class ContactModel {

    private String hotelId;
    private String date;
    private String hotelName;
    private String phone;
    private String fax;

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHotelName() {
        return hotelName;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }
}
