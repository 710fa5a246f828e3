/*
 * Holds one handler stage as plain strings from the server: name, creation time, location text,
 * logo, and the location's latitude and longitude. AppController.toTracking copies only the
 * location and both coordinates into a Tracking, so the map can show one stage or the whole track.
 * The name, time and logo stay on the product page.
 */
package com.taldavia.beston.model;

/**
 * One stage of the product page's track: who handled the product, when and where.
 */
public class Manufacturer {

    private String manufacturer_name;
    private String created_at;
    private String manufacturer_location;
    private String manufacturer_logo;
    /**
     * Kept as text like Tracking's coordinates, so toTracking copies them across without parsing.
     */
    private String manufacturer_location_latitude;
    private String manufacturer_location_longitude;

    public String getManufacturer_name() {
        return manufacturer_name;
    }

    public void setManufacturer_name(String manufacturer_name) {
        this.manufacturer_name = manufacturer_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getManufacturer_location() {
        return manufacturer_location;
    }

    public void setManufacturer_location(String manufacturer_location) {
        this.manufacturer_location = manufacturer_location;
    }

    public String getManufacturer_logo() {
        return manufacturer_logo;
    }

    public void setManufacturer_logo(String manufacturer_logo) {
        this.manufacturer_logo = manufacturer_logo;
    }

    public String getManufacturer_location_latitude() {
        return manufacturer_location_latitude;
    }

    public void setManufacturer_location_latitude(String manufacturer_location_latitude) {
        this.manufacturer_location_latitude = manufacturer_location_latitude;
    }

    public String getManufacturer_location_longitude() {
        return manufacturer_location_longitude;
    }

    public void setManufacturer_location_longitude(String manufacturer_location_longitude) {
        this.manufacturer_location_longitude = manufacturer_location_longitude;
    }
}
