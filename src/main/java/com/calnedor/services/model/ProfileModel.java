package com.calnedor.services.model;

/**
 * Booking card of a schedule day: name holds "bbid", code the title, count "bcat", remark
 * "hurl" and type "curl".
 */
public class ProfileModel {

    private String name;
    private String code;
    private Integer count;
    private String remark;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
