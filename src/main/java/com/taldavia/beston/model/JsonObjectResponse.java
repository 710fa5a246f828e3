/*
 * Gson target for replies holding a user and/or delivery_info object; a missing key leaves that
 * field null.
 */
package com.taldavia.beston.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonObjectResponse {

    @SerializedName("user")
    @Expose
    public User user;

    @SerializedName("delivery_info")
    @Expose
    public DeliveryInfo deliveryInfo;
}
