package com.taldavia.beston.model;

import java.util.ArrayList;

/**
 * The signed-in user as the server sends it. A blank User (no id or token) stands for nobody.
 */
public class User {

    private String id;
    private String access_token;
    private String fullname;
    private String avatar_url;
    private ArrayList<DeliveryInfo> delivery_infos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * Never null: a user without addresses gets an empty list.
     */
    public ArrayList<DeliveryInfo> getDelivery_infos() {
        if (delivery_infos == null) delivery_infos = new ArrayList<>();
        return delivery_infos;
    }

    /**
     * Signed in means both the id and the token are set, the same rule RestClient uses to send
     * the account headers.
     */
    public boolean isLoggedIn() {
        return id != null && access_token != null;
    }
}
