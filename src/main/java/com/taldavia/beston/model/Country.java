package com.taldavia.beston.model;

/**
 * A country picked for sign-up: its name and dialling code, e.g. "+86".
 */
public class Country {

    private String name;
    private String code;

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
}
