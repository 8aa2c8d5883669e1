/*
 * Holds twelve string fields and moves all of them by reflection. copyInfoTo copies them to
 * another instance, writeInfo puts them into a JSON object under their field names, and readInfo
 * reads them back from the same keys, so a write followed by a read restores the set.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The descriptive fields that Playlist and Playlist.PlaylistExpander share: the managers copy them
 * from a loaded playlist into the expander, and the loader keeps them in the JSON file.
 */
abstract class PlaylistInfo {
    public String name;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String version;
    public String homepage;
    public String language;
    public String genre;
    public String albumArt;
    public String thumbnailFileNames;
    public String metadata;

    /**
     * Only fields declared in PlaylistInfo itself are copied, not fields a subclass adds. Each
     * field is set on its own, so the order getDeclaredFields returns does not matter.
     */
    void copyInfoTo(PlaylistInfo other) {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                field.set(other, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeInfo(JSONObject json) throws JSONException {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                // putOpt skips null values, so a null field writes no key at all.
                json.putOpt(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every field is overwritten. A key missing from the JSON sets its field to null, so a field
     * that writeInfo left out reads back as null.
     */
    void readInfo(JSONObject json) {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                field.set(this, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
