package com.telvenia.radioxdevel.model;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>News.</p>
 *
 */
public final class News implements Serializable {

    /** TAG */
    private static final String TAG = "a";

    /** title */
    public final String title;
    /** description */
    public final String description;
    /** category */
    public final String category;
    /** link */
    public final String link;
    /** pubDate */
    public final String pubDate;
    /** url */
    public final String url;

    private String cachedString;

    /**
     * <p>Constructor for News.</p>
     *
     * @param title a {@link String} object
     * @param description a {@link String} object
     * @param category a {@link String} object
     * @param link a {@link String} object
     * @param pubDate a {@link String} object
     * @param url a {@link String} object
     */
    public News(String title, String description, String category, String link, String pubDate, String url) {
        this.title = title;
        this.description = description;
        this.category = category;
        this.link = link;
        this.pubDate = pubDate;
        this.url = url;
    }

    /**
     * <p>parseFeed.</p>
     *
     * @param jsonAll a {@link JSONObject} object
     * @return a {@link java.util.ArrayList} object
     * @throws JSONException if any.
     */
    public static ArrayList<News> parseFeed(JSONObject jsonAll) throws JSONException {

        // Parsing stage
        JSONObject jsonRss = jsonAll.optJSONObject("rss");
        // Each level is read with opt, so a feed without "rss", "channel" or "item" gives null
        // here and the next dereference throws rather than returning an empty list.
        JSONObject jsonChannel = jsonRss.optJSONObject("channel");
        final JSONArray items = jsonChannel.optJSONArray("item");

        // Items are added in feed order. Duplicates are kept, even though equals compares titles
        // only.
        ArrayList<News> result = new ArrayList<>();

        int length = items.length();

        // An empty "item" array yields an empty list. A non-object entry makes getJSONObject
        // throw, so the whole parse fails rather than skipping that item.
        for (int i = 0; i < length; i++) {
            JSONObject itemJson = items.getJSONObject(i);
            NewsBuilder newsBuilder = NewsBuilder.fromJson(itemJson);
            result.add(newsBuilder.build());
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        // Equality rests on the title alone, so two items with the same stripped title but
        // different links or dates count as equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        News news = (News) o;

        return title != null ? title.equals(news.title) : news.title == null;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Must stay consistent with equals: only the title feeds the hash, and a null title hashes
        // to 0.
        return title != null ? title.hashCode() : 0;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The string is built once and reused. This is sound only because every field it reads is
        // final.
        if (cachedString == null) {
            cachedString = "News{" +
                    "title='" + title + '\'' +
                    ", category='" + category + '\'' +
                    ", link='" + link + '\'' +
                    ", pubDate='" + pubDate + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>NewsBuilder class.</p>
     *
     */
    public static class NewsBuilder {
        private String title;
        private String description;
        private String category;
        private String link;
        private String pubDate;
        private String url;

        /**
         * Takes the title exactly as given. fromTitle is the entry that strips HTML before calling
         * this.
         */
        NewsBuilder(String title) {
            this.title = title;
        }

        /**
         * <p>fromTitle.</p>
         *
         * @param title a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public static NewsBuilder fromTitle(String title) {
            return new NewsBuilder(stripHtml(title));
        }

        /**
         * <p>fromJson.</p>
         *
         * @param item a {@link JSONObject} object
         * @return a {@link News.NewsBuilder} object
         */
        public static NewsBuilder fromJson(JSONObject item) {
            // optString returns an empty string for a missing key, so absent fields become ""
            // after stripping, not null. An item without an enclosure has no url.
            JSONObject enclosure = item.optJSONObject("enclosure");
            return fromTitle(item.optString("title"))
                    .setDescription(item.optString("description"))
                    .setCategory(item.optString("category"))
                    .setLink(item.optString("link"))
                    .setPubDate(item.optString("pubDate"))
                    .setUrl(enclosure == null ? null : enclosure.optString("url"));
        }

        /**
         * The N and later overload needs an explicit mode. FROM_HTML_MODE_LEGACY is meant to keep
         * output in line with the older single-argument call on earlier versions.
         */
        static String stripHtml(final String html) {
            final Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(html);
            // The Spanned is turned into plain text, so markup is dropped and entities such as
            // &amp; come back as characters.
            return String.valueOf(spanned);
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link News} object
         */
        public News build() {

            return new News(title, description, category, link, pubDate, url);
        }

        /**
         * <p>setDescription.</p>
         *
         * @param description a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public NewsBuilder setDescription(String description) {
            // Every setter strips HTML, so values held by the builder are plain text whichever
            // entry point set them.
            this.description = stripHtml(description);

            return this;
        }

        /**
         * <p>setLink.</p>
         *
         * @param link a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public NewsBuilder setLink(String link) {
            this.link = stripHtml(link);

            return this;
        }

        /**
         * <p>setCategory.</p>
         *
         * @param category a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public NewsBuilder setCategory(String category) {
            this.category = stripHtml(category);

            return this;
        }

        /**
         * <p>setPubDate.</p>
         *
         * @param pubDate a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public NewsBuilder setPubDate(String pubDate) {
            this.pubDate = stripHtml(pubDate);

            return this;
        }

        /**
         * <p>setUrl.</p>
         *
         * @param url a {@link String} object
         * @return a {@link News.NewsBuilder} object
         */
        public NewsBuilder setUrl(String url) {
            this.url = url == null ? null : stripHtml(url);

            return this;
        }
    }
}
