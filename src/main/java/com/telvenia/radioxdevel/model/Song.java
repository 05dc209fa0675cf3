/*
 * Represents a song by artist and title with optional details, built from three JSON shapes and
 * compared only on artist and title. SongBuilder.fromJson reads a lookup result whose "request"
 * object supplies artist and title and whose "song", top-level and optional "charts" parts supply
 * the rest. parseSongTitles splits plain "items" titles, and parseSongList reads chart "items"
 * through fromChartJson. The favorite methods take the list from
 * RadioTelveniaApplication.getFavoriteSongs, change it, and pass it back through setFavoriteSongs
 * with the Context, relying on equals to find duplicates and matches.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final, so instances are immutable and the cached toString text never goes stale.
 */
public final class Song implements Serializable {
    private static final String TAG = "i";

    public final String artist;
    public final String title;
    public final String label;
    public final String radiodate;
    public final String trackViewUrl;
    public final String previewUrl;
    public final String album;
    public final String coverUrl;
    public final String position;
    /**
     * Boxed. It is false when fromJson finds no "success" key, and null for songs from
     * fromChartJson or parseSongTitles, which never set it.
     */
    public final Boolean success;
    public final String cover;
    public final String trendImage;
    public final String curPos;
    public final String score;

    private String cachedString;

    public Song(String artist, String title, String label, String radiodate, String trackViewUrl, String previewUrl, String album, String coverUrl, String position, Boolean success, String cover, String trendImage, String curPos, String score) {
        this.artist = artist;
        this.title = title;
        this.label = label;
        this.radiodate = radiodate;
        this.trackViewUrl = trackViewUrl;
        this.previewUrl = previewUrl;
        this.album = album;
        this.coverUrl = coverUrl;
        this.position = position;
        this.success = success;
        this.cover = cover;
        this.trendImage = trendImage;
        this.curPos = curPos;
        this.score = score;
    }

    /**
     * Delegates to SongBuilder.fromJson. JSONException propagates when "song" or "request" is
     * missing, or when the request lacks artist or title.
     */
    public static Song fromJson(JSONObject jsonObject) throws JSONException {
        SongBuilder songBuilder = SongBuilder.fromJson(jsonObject);
        return songBuilder == null ? null : songBuilder.build();
    }

    /**
     * Each "title" is split at its first " - ". For example, "A - B - C" gives artist "A" and
     * title "B - C". A title without the separator, such as a jingle, becomes the artist, with an
     * empty title.
     */
    public static ArrayList<Song> parseSongTitles(JSONObject jsonObject) throws JSONException {
        JSONArray songArray = jsonObject.getJSONArray("items");
        ArrayList<Song> songList = new ArrayList<>();

        for (int i = 0; i < songArray.length(); i++) {
            JSONObject jsonSongObject = songArray.getJSONObject(i);
            // getString makes "title" required. A single item without it throws JSONException, and
            // the whole list is lost, not just that item.
            String songTitle = jsonSongObject.getString("title");
            // The title is split first and HTML entities are decoded afterwards, so "Simon &amp;
            // Garfunkel - The Boxer" gives artist "Simon & Garfunkel" and title "The Boxer".
            String trackArtist = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringUtils.substringBefore(songTitle, " - "));
            // Both halves go through the same helper before the Song is built.
            String trackTitle = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringUtils.substringAfter(songTitle, " - "));
            Log.d(TAG, "lastSongListFromJsonObject " + songTitle + " " + trackArtist + " " + trackTitle);
            // Only artist and title are set; every other field of these songs is null.
            Song song = SongBuilder.create(trackArtist, trackTitle).build();
            songList.add(song);
        }

        return songList;
    }

    /**
     * Each item goes through fromChartJson, so each needs "artist" and "title". A missing one
     * throws JSONException for the whole call. An empty "items" array gives an empty list.
     */
    public static ArrayList<Song> parseSongList(JSONObject songsJson) throws JSONException {
        JSONArray songArray = songsJson.getJSONArray("items");
        ArrayList<Song> songList = new ArrayList<>();

        for (int i = 0; i < songArray.length(); i++) {
            JSONObject jsonSongObject = songArray.getJSONObject(i);
            Song song = SongBuilder.fromChartJson(jsonSongObject).build();
            songList.add(song);
        }

        return songList;
    }

    /**
     * Membership uses equals, so any favorite with the same artist and title counts, even one from
     * another source with different details. The result is never null.
     */
    public Boolean isFavorite() {
        ArrayList<Song> songList = RadioTelveniaApplication.getFavoriteSongs();
        boolean songExists = false;
        if (songList.contains(this)) {
            songExists = true;
        }
        return songExists;
    }

    /**
     * Appends at the end, because a null position selects the plain add.
     */
    public Boolean addToFavorites(Context context) {
        return addToFavorites(context, null);
    }

    public Boolean addToFavorites(Context context, Integer position) {
        Log.d(TAG, "addToFavoriteList 1 " + title);
        ArrayList<Song> songList = RadioTelveniaApplication.getFavoriteSongs();
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        // In the test below, && binds tighter than ||, so it reads as (artist equals the device
        // name and title equals the slogan) or (already present); either part alone skips the add.
        // The artist must be non-null here, since equals is called on it.
        boolean songAdded = false;
        // Not added when it matches the radio's name and slogan, or is already a favorite
        if (artist.equals(radioResult.getNameOnDevice()) && title.equals(radioResult.getSlogan()) || songList.contains(this)) {
            Log.d(TAG, "addToFavoriteList 3 " + title);
        } else {
            Log.d(TAG, "addToFavoriteList 2 " + title);
            // ArrayList.add(index, element) shifts later entries right and accepts indexes from 0
            // to size inclusive. For a list of 3, position 0 puts the song first, 3 appends it,
            // and 4 throws IndexOutOfBoundsException before anything is saved.
            if (position != null) {
                songList.add(position, this);
            } else {
                songList.add(this);
            }
            // Reached only after a successful insert, so a refused song causes no write.
            RadioTelveniaApplication.setFavoriteSongs(songList, context);
            songAdded = true;
        }

        return songAdded;
    }

    /**
     * Removes by equals, taking out the first favorite with the same artist and title.
     * setFavoriteSongs is called only when something was removed, and the return value says
     * whether that happened.
     */
    public Boolean removeFromFavorites(Context context) {
        Log.d(TAG, "removeFromFavoriteList 1 " + title);
        ArrayList<Song> songList = RadioTelveniaApplication.getFavoriteSongs();

        boolean songRemoved = false;
        if (songList.contains(this)) {
            Log.d(TAG, "removeFromFavoriteList 2 " + title);
            songList.remove(this);
            RadioTelveniaApplication.setFavoriteSongs(songList, context);
            songRemoved = true;
        } else {
            Log.d(TAG, "removeFromFavoriteList 3 " + title);
        }

        return songRemoved;
    }

    /**
     * Compares artist and title with Objects.equals, which handles nulls, so two songs with equal
     * artists and no titles match. Every other field is ignored, and hashCode hashes the same two
     * values, keeping the two methods consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Song song = (Song) obj;
        return Objects.equals(artist, song.artist) &&
                Objects.equals(title, song.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artist, title);
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "Song{" +
                    "artist='" + artist + '\'' +
                    ", title='" + title + '\'' +
                    ", label='" + label + '\'' +
                    ", radiodate='" + radiodate + '\'' +
                    ", trackviewurl='" + trackViewUrl + '\'' +
                    ", previewurl='" + previewUrl + '\'' +
                    ", album='" + album + '\'' +
                    ", coverurl='" + coverUrl + '\'' +
                    ", position='" + position + '\'' +
                    ", success=" + success +
                    ", cover='" + cover + '\'' +
                    ", trendimage='" + trendImage + '\'' +
                    ", curpos='" + curPos + '\'' +
                    ", score='" + score + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * A mutable collector. Artist and title are fixed at construction, the remaining values come
     * from chained setters that each return this, and any value never set stays null in the built
     * Song.
     */
    public static class SongBuilder {

        private String artist;
        private String title;
        private String label;
        private String radiodate;
        private String trackViewUrl;
        private String previewUrl;
        private String album;
        private String coverUrl;
        private String position;
        private Boolean success;
        private String cover;
        private String trendImage;
        private String curPos;
        private String score;

        SongBuilder(String artist, String title) {
            this.artist = artist;
            this.title = title;
        }

        public static SongBuilder create(String artist, String title) {
            return new SongBuilder(artist, title);
        }

        /**
         * Artist and title come from the "request" object, not from "song", and are required, as
         * are the "song" and "request" objects themselves. The other values use optString and
         * optBoolean, which give "" and false for missing keys.
         */
        public static SongBuilder fromJson(JSONObject jsonObject) throws JSONException {
            JSONObject songJson = jsonObject.getJSONObject("song");
            JSONObject requestJson = jsonObject.getJSONObject("request");
            SongBuilder songBuilder = create(requestJson.getString("artist"), requestJson.getString("title"))
                    .setTrackViewUrl(songJson.optString("trackviewurl"))
                    .setPreviewUrl(songJson.optString("previewurl"))
                    .setAlbum(songJson.optString("album"))
                    .setCoverUrl(songJson.optString("coverurl"))
                    .setSuccess(jsonObject.optBoolean("success"))
                    .setLabel(jsonObject.optString("label"))
                    .setRadiodate(jsonObject.optString("radiodate"));
            // The chart position is optional. If "charts" lacks "earone", or "earone" lacks
            // "weekly", optJSONObject gives null and the next call throws NullPointerException,
            // which is caught and logged, leaving position null. With {"earone":{"weekly":{}}} no
            // exception occurs and position becomes "", because optString returns "" for the
            // missing "curposition".
            JSONObject chartsJson = jsonObject.optJSONObject("charts");
            if (chartsJson != null) {
                try {
                    JSONObject earoneJson = chartsJson.optJSONObject("earone");
                    JSONObject weeklyJson = earoneJson.optJSONObject("weekly");
                    songBuilder.setPosition(weeklyJson.optString("curposition"));
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }

            return songBuilder;
        }

        /**
         * Reads a flat chart entry. "artist" and "title" are required, while label, cover,
         * trendimage, curpos and score default to "". The lookup-only values, such as album,
         * coverUrl, position and success, stay null.
         */
        public static SongBuilder fromChartJson(JSONObject songJson) throws JSONException {
            return create(songJson.getString("artist"), songJson.getString("title"))
                    .setLabel(songJson.optString("label"))
                    .setCover(songJson.optString("cover"))
                    .setTrendImage(songJson.optString("trendimage"))
                    .setCurPos(songJson.optString("curpos"))
                    .setScore(songJson.optString("score"));
        }

        public SongBuilder setSuccess(Boolean success) {
            this.success = success;
            return this;
        }

        public SongBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Passes the values by position in the constructor's order; each call gives a new Song.
         */
        public Song build() {
            return new Song(artist, title, label, radiodate, trackViewUrl, previewUrl, album, coverUrl, position, success, cover, trendImage, curPos, score);
        }

        public SongBuilder setRadiodate(String radiodate) {
            this.radiodate = radiodate;
            return this;
        }

        public SongBuilder setTrackViewUrl(String trackViewUrl) {
            this.trackViewUrl = trackViewUrl;
            return this;
        }

        public SongBuilder setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
            return this;
        }

        public SongBuilder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public SongBuilder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public SongBuilder setPosition(String position) {
            this.position = position;
            return this;
        }

        public SongBuilder setCover(String cover) {
            this.cover = cover;
            return this;
        }

        public SongBuilder setTrendImage(String trendImage) {
            this.trendImage = trendImage;
            return this;
        }

        public SongBuilder setCurPos(String curPos) {
            this.curPos = curPos;
            return this;
        }

        public SongBuilder setScore(String score) {
            this.score = score;
            return this;
        }
    }
}
