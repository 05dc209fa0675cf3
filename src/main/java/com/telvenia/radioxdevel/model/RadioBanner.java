package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>RadioBanner.</p>
 *
 */
public final class RadioBanner implements Serializable {

    /** TAG */
    private static final String TAG = "b";

    /** imageUrl */
    public final String imageUrl;
    /** link */
    public final String link;
    /** googleAdUnitId */
    public final String googleAdUnitId;

    private String cachedString;

    /**
     * <p>Constructor for RadioBanner.</p>
     *
     * @param imageUrl a {@link String} object
     * @param link a {@link String} object
     * @param googleAdUnitId a {@link String} object
     */
    public RadioBanner(String imageUrl, String link, String googleAdUnitId) {
        this.imageUrl = imageUrl;
        this.link = link;
        this.googleAdUnitId = googleAdUnitId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RadioBanner that = (RadioBanner) o;
        // Banners match on image URL and link only; the ad unit id plays no part.
        return Objects.equals(imageUrl, that.imageUrl) &&
                Objects.equals(link, that.link);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        // Hashes the same two fields equals compares, keeping the two consistent.
        return Objects.hash(imageUrl, link);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (cachedString == null) {
            // Cached after the first call. The fields are final, so the text cannot go stale.
            cachedString = "RadioBanner{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", link='" + link + '\'' +
                    ", googleAdUnitId='" + googleAdUnitId + '\'' +
                    ", toString='" + cachedString + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>RadioBannerBuilder class.</p>
     *
     */
    public static class RadioBannerBuilder {
        private String imageUrl;
        private String link;
        private String googleAdUnitId;

        RadioBannerBuilder(String imageUrl, String link) {
            this.imageUrl = imageUrl;
            this.link = link;
        }

        /**
         * <p>create.</p>
         *
         * @param imageUrl a {@link String} object
         * @param link a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioBanner.RadioBannerBuilder} object
         */
        public static RadioBannerBuilder create(String imageUrl, String link) {

            return new RadioBannerBuilder(imageUrl, link);
        }

        /**
         * <p>fromJson.</p>
         *
         * @param radioBannerJson a {@link JSONObject} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioBanner.RadioBannerBuilder} object
         * @throws JSONException if any.
         */
        public static RadioBannerBuilder fromJson(JSONObject radioBannerJson) throws JSONException {
            // ImageUrl and Link are required: getString throws if either is missing.
            // GoogleAdUnitId is optional and becomes "" when absent.
            return create(radioBannerJson.getString("ImageUrl"), radioBannerJson.getString("Link"))
                    .setGoogleAdUnitId(radioBannerJson.optString("GoogleAdUnitId"));
        }

        /**
         * <p>setGoogleAdUnitId.</p>
         *
         * @param googleAdUnitId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioBanner.RadioBannerBuilder} object
         */
        public RadioBannerBuilder setGoogleAdUnitId(String googleAdUnitId) {
            this.googleAdUnitId = googleAdUnitId;
            return this;
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link com.telvenia.radioxdevel.model.RadioBanner} object
         */
        public RadioBanner build() {
            return new RadioBanner(imageUrl, link, googleAdUnitId);
        }
    }
}
