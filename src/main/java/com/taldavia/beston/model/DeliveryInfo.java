package com.taldavia.beston.model;

/**
 * A delivery address. The server sends state, city and suburb as names; the Obj fields hold the
 * regions picked on the form, whose ids are what a save sends.
 */
public class DeliveryInfo {

    private String id;
    private String address;
    private String suburb;
    private String city;
    private String state;
    private String postcode;
    private String receiver_name;
    private String phone;
    private boolean default_info;
    private transient Region stateObj;
    private transient Region cityObj;
    private transient Region suburbObj;

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isDefault_info() {
        return default_info;
    }

    /**
     * The region getters never return null: an unpicked level reads as an empty Region.
     */
    public Region getStateObj() {
        return stateObj == null ? new Region() : stateObj;
    }

    public void setStateObj(Region stateObj) {
        this.stateObj = stateObj;
    }

    public Region getCityObj() {
        return cityObj == null ? new Region() : cityObj;
    }

    public void setCityObj(Region cityObj) {
        this.cityObj = cityObj;
    }

    public Region getSuburbObj() {
        return suburbObj == null ? new Region() : suburbObj;
    }

    public void setSuburbObj(Region suburbObj) {
        this.suburbObj = suburbObj;
    }
}
