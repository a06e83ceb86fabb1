package com.calnedor.services.model;

/**
 * Room entry of the schedule editor. "room" fills line1 (circle icon) and, with a suffix,
 * line2; "title" fills line3 (row text) and "mans" line4; the header is passed on as an extra.
 */
public class AddressBlock {

    private String header;
    private String line1;
    private String line2;
    private String line3;
    private String line4;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getLine4() {
        return line4;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }
}
