/*
 * Gives the notification's album art, always decoded anew from the default_album_art drawable,
 * whichever track plays.
 */
package com.solvovia.kumpulanlaguindiapopuler.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvovia.kumpulanlaguindiapopuler.R;

/**
 * The album art of the expanded playback notification.
 */
public class AlbumArt {

    public static Bitmap getAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }
}
