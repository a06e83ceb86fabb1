/*
 * Bean for one news or notification row with fifteen fields and no logic. All but state have a
 * getter and setter, while state can be set but not read back. The strings and the boxed Integer
 * fields are null until set.
 */
package com.calnedor.services.model;

/**
 * News / notification row; curl is the image URL and status 0 shows the unread icon.
 */
public class MyNewsListModel {

    private String id;
    private String title;
    private String time;
    private String curl;
    /**
     * status, city, bcat and state are Integer, not int, so each may be null. A test such as
     * status == 0 unboxes status and throws NullPointerException when it is null, while
     * Integer.valueOf(0).equals(status) returns false instead.
     */
    private Integer status;
    private String nid;
    private String content;
    private String jid;
    private String cat;
    /**
     * Two Integer objects compared with == match by reference, which is only guaranteed for cached
     * values from -128 to 127; city values such as 1000 should be compared with equals.
     */
    private Integer city;
    private String cid;
    private String jdate;
    private String bid;
    private Integer bcat;
    private Integer state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCurl() {
        return curl;
    }

    public void setCurl(String curl) {
        this.curl = curl;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public Integer getCity() {
        return city;
    }

    public void setCity(Integer city) {
        this.city = city;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getJdate() {
        return jdate;
    }

    public void setJdate(String jdate) {
        this.jdate = jdate;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public Integer getBcat() {
        return bcat;
    }

    public void setBcat(Integer bcat) {
        this.bcat = bcat;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
