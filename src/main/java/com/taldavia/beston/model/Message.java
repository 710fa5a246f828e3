/*
 * Chat message model handed to the ChatKit message list, which reads it through the IMessage and
 * image-content interfaces. Setters fill the id, text, author, image URL and a raw creation-time
 * string. On each call, getCreatedAt turns that string into a Date using the shared AppController
 * formatter. The hasTimeTitle flag is extra state outside those interfaces.
 */
package com.taldavia.beston.model;

import com.taldavia.beston.util.AppController;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message implements IMessage, MessageContentType.Image {

    private String id;
    private String content;
    private Author author;
    private String image_url;
    private String create_at;
    private boolean hasTimeTitle;
    private SimpleDateFormat format = AppController.FORMATTER;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Author getUser() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    @Override
    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    /**
     * Starts from the current time, so a null or unparseable create_at still yields a Date; a
     * ParseException is printed and the fallback is returned.
     */
    @Override
    public Date getCreatedAt() {
        Date date = new Date(System.currentTimeMillis());
        try {
            if (create_at != null)
                date = format.parse(create_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void setCreateAt(String date) {
        this.create_at = date;
    }

    public boolean hasTimeTitle() {
        return hasTimeTitle;
    }

    public void setHasTimeTitle(boolean hasTimeTitle) {
        this.hasTimeTitle = hasTimeTitle;
    }
}
