package com.taldavia.beston.model;

/**
 * One product review; create_at is kept as raw text.
 */
public class Comment {

    private String comment;
    private String create_at;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }
}
