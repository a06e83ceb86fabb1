package com.calnedor.services.model;

import java.util.List;

/**
 * Schedule editor data: headline holds "cid", with its date sections, hotels and rooms.
 */
public class ScheduleDetail {

    private String headline;
    private String subhead;
    private String status;
    private String footer;
    private String code;
    private List<SectionModel> sections;
    private List<ContactModel> contacts;
    private List<AddressBlock> entries;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<SectionModel> getSections() {
        return sections;
    }

    public void setSections(List<SectionModel> sections) {
        this.sections = sections;
    }

    public List<ContactModel> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactModel> contacts) {
        this.contacts = contacts;
    }

    public List<AddressBlock> getEntries() {
        return entries;
    }

    public void setEntries(List<AddressBlock> entries) {
        this.entries = entries;
    }
}
