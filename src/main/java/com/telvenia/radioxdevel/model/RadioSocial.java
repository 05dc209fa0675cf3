package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>RadioSocial.</p>
 *
 */
public final class RadioSocial implements Serializable {

    /** TAG */
    private static final String TAG = "f";

    /** type */
    public final String type;
    /** link */
    public final String link;
    private String cachedString;

    /**
     * <p>Constructor for RadioSocial.</p>
     *
     * @param type a {@link String} object
     * @param link a {@link String} object
     */
    public RadioSocial(String type, String link) {
        this.type = type;
        this.link = link;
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
        RadioSocial that = (RadioSocial) o;
        // Social entries match on both type and link.
        return Objects.equals(type, that.type) &&
                Objects.equals(link, that.link);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        // Hashes the same pair as equals.
        return Objects.hash(type, link);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (cachedString == null) {
            // Both fields are final, so caching the text once is enough.
            cachedString = "RadioSocial{" +
                    "type='" + type + '\'' +
                    ", link='" + link + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>RadioSocialBuilder class.</p>
     *
     */
    public static class RadioSocialBuilder {
        private String type;
        private String link;

        RadioSocialBuilder(String type) {
            this.type = type;
        }

        /**
         * <p>create.</p>
         *
         * @param type a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioSocial.RadioSocialBuilder} object
         */
        public static RadioSocialBuilder create(String type) {

            return new RadioSocialBuilder(type);
        }

        /**
         * <p>fromJson.</p>
         *
         * @param radioSocialObject a {@link JSONObject} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioSocial.RadioSocialBuilder} object
         * @throws JSONException if any.
         */
        public static RadioSocialBuilder fromJson(JSONObject radioSocialObject) throws JSONException {
            // Type is required and getString throws without it. A missing Link becomes "".
            return create(radioSocialObject.getString("Type"))
                    .setLink(radioSocialObject.optString("Link"));
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link com.telvenia.radioxdevel.model.RadioSocial} object
         */
        public RadioSocial build() {
            return new RadioSocial(type, link);
        }

        /**
         * <p>setLink.</p>
         *
         * @param link a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioSocial.RadioSocialBuilder} object
         */
        public RadioSocialBuilder setLink(String link) {
            this.link = link;
            return this;
        }
    }
}
