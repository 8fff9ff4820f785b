/*
 * Plain holder for a shared video's id, title, url, image and description, each read and written
 * through a getter and setter with no checks. Until set, the id is 0 and the strings are null.
 */
package com.alnolia.phone.share;

/**
 * 分享的影片信息
 */
public class ShareVideoInfo {
    private int id;
    private String title;
    private String url;
    private String image;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
