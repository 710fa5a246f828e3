package com.taldavia.beston.model;

/**
 * A state, city or suburb from the server's region list. A region's code is the parent_code of
 * its children; zip is set on suburbs.
 */
public class Region {

    private String id;
    private String name;
    private String code;
    private String parent_code;
    private String zip;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getParent_code() {
        return parent_code;
    }

    public String getZip() {
        return zip;
    }
}
