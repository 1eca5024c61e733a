/*
 * Serializable record of one audio item, carried whole in intent extras between the download and
 * player services. The download service sets localPath to the saved file and state to 1 once a
 * download finishes, then stores the record; the player plays from localPath. Every field starts
 * null except state and progress, which start at 0.
 */
package com.solvovia.kumpulanlaguindiapopuler.models;

import java.io.Serializable;

public class Episode implements Serializable {

    private String url;
    private String title;
    private String description;
    private String genre;
    private String artist;
    private String album;
    private String thumbnailUrl;
    private Integer id;
    /**
     * Null until a download completes; the player hands this value to MediaPlayer.setDataSource,
     * so this path is what gets played.
     */
    private String localPath;
    /**
     * 0 until a finished download sets 1; the download service asks the database whether a url has
     * state 0 or 1 to decide whether to download it again.
     */
    private int state = 0;
    private int progress = 0;
    private String subtitle;
    private String duration;
    private String size;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getProgress() {
        return progress;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public Integer getId() {
        return id;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
