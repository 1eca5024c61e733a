package com.solvovia.kumpulanlaguindiapopuler.constants;

/**
 * Keys of the extras and arguments that the screens, fragments and services hand each other.
 */
public class IntentExtras {
    /** ArrayList of Episode that a player plays, with "keypos" as the start index. */
    public static final String EXTRA_PLAYLIST = "com.solvovia.kumpulanlaguindiapopuler.PLAYLIST";
    /** The Episode that the download service downloads. */
    public static final String EXTRA_TRACK = "com.solvovia.kumpulanlaguindiapopuler.TRACK";
    /** The download queue, a track to cancel, or a request for the download state. */
    public static final String EXTRA_ITEM = "com.solvovia.kumpulanlaguindiapopuler.ITEM";
    /** The html text that ContentFragment shows. */
    public static final String EXTRA_CONTENT = "com.solvovia.kumpulanlaguindiapopuler.CONTENT";
    /** ArrayList of Episode that FeedTrackFragment lists. */
    public static final String EXTRA_FEED_TRACKS = "com.solvovia.kumpulanlaguindiapopuler.FEED_TRACKS";
}
