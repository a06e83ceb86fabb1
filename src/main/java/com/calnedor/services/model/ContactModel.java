package com.calnedor.services.model;

/**
 * Hotel entry of the schedule editor: name holds "hid", phone the date, address the title,
 * email and website the two parts of the phone/fax value.
 */
public class ContactModel {

    private String name;
    private String phone;
    private String address;
    private String email;
    private String website;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
