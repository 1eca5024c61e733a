/*
 * Parcelable audio item passed between Android components. writeToParcel and the Parcel
 * constructor move ten fields in one fixed order, and CREATOR lets the platform rebuild instances
 * from a Parcel.
 */
package com.solvovia.kumpulanlaguindiapopuler.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {
    private String title;
    private String artist;
    private String album;
    private String genre;
    private String description;
    private int duration = 0;
    /**
     * playCount and liked are not written to the parcel, so a Track rebuilt from one has 0 here
     * and liked false.
     */
    private int playCount = 0;
    private String imageUrl;
    private int trackNumber;
    private String url;
    private String path;
    private Boolean liked = false;

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Track() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings, then duration and trackNumber
     * as ints, then url and path. Adding, removing or reordering a field on one side alone shifts
     * every later read onto the wrong value.
     */
    public Track(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.genre = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.duration = in.readInt();
        this.trackNumber = in.readInt();
        this.url = in.readString();
        this.path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.genre);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.duration);
        dest.writeInt(this.trackNumber);
        dest.writeString(this.url);
        dest.writeString(this.path);
    }

    /**
     * The platform finds this static field by the name CREATOR when unparcelling; newArray gives
     * typed arrays for lists of tracks.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

}
