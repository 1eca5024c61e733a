package com.solvovia.kumpulanlaguindiapopuler.utils;

import android.util.Log;

import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a channel list, a JSON array of {"title", "author", "url"} objects, as in the raw
 * resources channel and lirikchannel.
 */
public class ChannelParser {

    /**
     * Closes the stream. On unreadable input the error is logged and the links read so far are
     * returned.
     */
    public static ArrayList<Link> parse(InputStream inputStream) {
        ArrayList<Link> links = new ArrayList<Link>();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
            JSONArray items = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Link link = new Link();
                link.setTitle(item.getString("title"));
                link.setAuthor(item.optString("author", null));
                link.setUrl(item.getString("url"));
                links.add(link);
            }
        } catch (Exception e) {
            Log.e("ChannelParser", "cannot read channel list", e);
        }
        return links;
    }
}
