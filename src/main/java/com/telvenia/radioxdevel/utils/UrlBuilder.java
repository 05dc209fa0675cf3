package com.telvenia.radioxdevel.utils;

import android.net.Uri;

/**
 * Builds the URLs of the station's server. Its base address is one setting, the system property
 * "radio.server.url", which points at the server on this machine.
 */
public class UrlBuilder {

    public static String getBaseUrl() {
        // Read on every call, so setting the property later redirects every URL built after that.
        return System.getProperty("radio.server.url", "http://localhost:8366");
    }

    private static Uri.Builder base(String path) {
        // path is appended as raw text; only the query values are encoded.
        return Uri.parse(getBaseUrl() + path).buildUpon();
    }

    public static String getRadioResultUrl(String appId) {
        return base("/station").appendQueryParameter("app", appId).build().toString();
    }

    public static String buildTrackInfoUrl(String artist, String title) {
        return base("/track").appendQueryParameter("artist", artist).appendQueryParameter("title", title).build().toString();
    }

    public static String buildCoverUrl(String artist, String title) {
        return base("/cover").appendQueryParameter("artist", artist).appendQueryParameter("title", title).build().toString();
    }

    // the chart: a null chart name asks for the main one
    public static String buildUrl(String chartName, int limit) {
        // e.g. a null chart and limit 10 give the base followed by /chart/top?limit=10.
        return base("/chart/" + (chartName == null ? "top" : chartName)).appendQueryParameter("limit", String.valueOf(limit)).build().toString();
    }

    public static String buildShareUrl(String appId, String artist, String title, String coverUrl) {
        return base("/share/" + appId).appendQueryParameter("artist", artist).appendQueryParameter("title", title)
                .appendQueryParameter("cover", coverUrl).build().toString();
    }

    public static String buildShortUrl(String base64Url) {
        // Trimmed first; Android's Base64 in its default mode ends its output with a newline.
        return base("/shorten").appendQueryParameter("url", base64Url.trim()).build().toString();
    }
}
