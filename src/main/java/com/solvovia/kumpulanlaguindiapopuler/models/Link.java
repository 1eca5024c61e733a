/*
 * Serializable holder for a url with its title and author, all three null until set, with nothing
 * beyond getters and setters.
 */
package com.solvovia.kumpulanlaguindiapopuler.models;

import java.io.Serializable;

public class Link implements Serializable {
    private String url;
    private String title;
    private String author;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
