/*
 * Holds a chat sender's id, display name and avatar url in the chatkit IUser shape. The values are
 * set once by the constructor and only read after that.
 */
package com.taldavia.beston.model;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * The sender of a chat message.
 */
public class Author implements IUser {

    private String id;
    private String name;
    private String avatar;

    public Author(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
