/*
 * Describes one stop with a label, info text, date, location name and coordinates. Only location
 * and the coordinates have setters, which is how AppController.toTracking fills a stop from a
 * Manufacturer. The label, info and date are only read.
 */
package com.taldavia.beston.model;

/**
 * One stop of a product's route. Coordinates are kept as text, as the server sends them.
 */
public class Tracking {

    private String label;
    private String info;
    private String date;
    private String location;
    /**
     * Longitude and latitude stay unparsed strings, so any conversion to numbers happens where
     * they are used.
     */
    private String longitude;
    private String latitude;

    public String getLabel() {
        return label;
    }

    public String getInfo() {
        return info;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
