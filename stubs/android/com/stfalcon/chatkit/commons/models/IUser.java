// Stand-in for the stfalcon chatkit models, written for this project; not the vendor's code.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
