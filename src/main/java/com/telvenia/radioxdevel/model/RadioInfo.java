package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>RadioInfo.</p>
 *
 */
public final class RadioInfo implements Serializable {

    /** TAG */
    private static final String TAG = "d";


    /** mobileAppId */
    public final String mobileAppId;
    /** userId */
    public final String userId;
    /** nameOnDevice */
    public final String nameOnDevice;
    /** lang */
    public final String lang;
    /** facebookAppId */
    public final String facebookAppId;
    /** privacyUrl */
    public final String privacyUrl;
    /** cookieUrl */
    public final String cookieUrl;
    /** email */
    public final String email;
    /** description */
    public final String description;
    /** mobilePhone */
    public final String mobilePhone;
    /** slogan */
    public final String slogan;
    /** lastModified */
    public final String lastModified;

    private String cachedString;

    /**
     * <p>Constructor for RadioInfo.</p>
     *
     * @param mobileAppId a {@link String} object
     * @param userId a {@link String} object
     * @param nameOnDevice a {@link String} object
     * @param lang a {@link String} object
     * @param facebookAppId a {@link String} object
     * @param privacyUrl a {@link String} object
     * @param cookieUrl a {@link String} object
     * @param email a {@link String} object
     * @param description a {@link String} object
     * @param mobilePhone a {@link String} object
     * @param slogan a {@link String} object
     * @param lastModified a {@link String} object
     */
    public RadioInfo(String mobileAppId, String userId, String nameOnDevice,
                     String lang, String facebookAppId, String privacyUrl,
                     String cookieUrl, String email, String description,
                     String mobilePhone, String slogan, String lastModified) {


        this.mobileAppId = mobileAppId;
        this.userId = userId;
        this.nameOnDevice = nameOnDevice;
        this.lang = lang;
        this.facebookAppId = facebookAppId;
        this.privacyUrl = privacyUrl;
        this.cookieUrl = cookieUrl;
        this.email = email;
        this.description = description;
        this.mobilePhone = mobilePhone;
        this.slogan = slogan;
        this.lastModified = lastModified;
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
        RadioInfo radioInfo = (RadioInfo) o;
        // Two infos are equal when both the app id and the LastModified value match, so a changed
        // LastModified marks a new version of the same app.
        return Objects.equals(mobileAppId, radioInfo.mobileAppId) &&
                Objects.equals(lastModified, radioInfo.lastModified);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        // Uses the same two fields as equals.
        return Objects.hash(mobileAppId, lastModified);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (cachedString == null) {
            // Built once and reused. The fields are final, so the cache stays accurate.
            cachedString = "RadioInfo{" +
                    "mobileAppId='" + mobileAppId + '\'' +
                    ", userId='" + userId + '\'' +
                    ", nameOnDevice='" + nameOnDevice + '\'' +
                    ", lang='" + lang + '\'' +
                    ", facebookAppId='" + facebookAppId + '\'' +
                    ", privacyUrl='" + privacyUrl + '\'' +
                    ", cookieUrl='" + cookieUrl + '\'' +
                    ", email='" + email + '\'' +
                    ", description='" + description + '\'' +
                    ", mobilePhone='" + mobilePhone + '\'' +
                    ", slogan='" + slogan + '\'' +
                    ", lastModified='" + lastModified + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>RadioInfoBuilder class.</p>
     *
     */
    public static class RadioInfoBuilder {
        private String mobileAppId;
        private String userId;
        private String nameOnDevice;
        private String lang;
        private String facebookAppId;
        private String privacyUrl;
        private String cookieUrl;
        private String email;
        private String description;
        private String mobilePhone;
        private String slogan;
        private String lastModified;

        RadioInfoBuilder(String mobileAppId) {
            this.mobileAppId = mobileAppId;
        }

        /**
         * <p>create.</p>
         *
         * @param mobileAppId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public static RadioInfoBuilder create(String mobileAppId) {

            return new RadioInfoBuilder(mobileAppId);
        }

        /**
         * <p>fromJson.</p>
         *
         * @param infoObject a {@link JSONObject} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         * @throws JSONException if any.
         */
        public static RadioInfoBuilder fromJson(JSONObject infoObject) throws JSONException {
            // MobileAppId is the only required key, and getString throws without it. Every other
            // key uses optString, so a missing one is stored as "", while a JSON null comes back
            // as the text "null".
            return create(infoObject.getString("MobileAppId"))
                    .setUserId(infoObject.optString("UserId"))
                    .setNameOnDevice(infoObject.optString("NameOnDevice"))
                    .setLang(infoObject.optString("Lang"))
                    .setFacebookAppId(infoObject.optString("FacebookAppId"))
                    .setPrivacyUrl(infoObject.optString("PrivacyUrl"))
                    .setCookieUrl(infoObject.optString("CookieUrl"))
                    .setEmail(infoObject.optString("Email"))
                    .setDescription(infoObject.optString("Description"))
                    .setMobilePhone(infoObject.optString("MobilePhone"))
                    .setSlogan(infoObject.optString("Slogan"))
                    .setLastModified(infoObject.optString("LastModified"));
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo} object
         */
        public RadioInfo build() {
            return new RadioInfo(mobileAppId, userId, nameOnDevice, lang, facebookAppId, privacyUrl, cookieUrl, email, description, mobilePhone, slogan, lastModified);
        }

        /**
         * <p>setUserId.</p>
         *
         * @param userId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * <p>setNameOnDevice.</p>
         *
         * @param nameOnDevice a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setNameOnDevice(String nameOnDevice) {
            this.nameOnDevice = nameOnDevice;
            return this;
        }

        /**
         * <p>setLang.</p>
         *
         * @param lang a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setLang(String lang) {
            this.lang = lang;
            return this;
        }

        /**
         * <p>setFacebookAppId.</p>
         *
         * @param facebookAppId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setFacebookAppId(String facebookAppId) {
            this.facebookAppId = facebookAppId;
            return this;
        }

        /**
         * <p>setPrivacyUrl.</p>
         *
         * @param privacyUrl a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        /**
         * <p>setCookieUrl.</p>
         *
         * @param cookieUrl a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setCookieUrl(String cookieUrl) {
            this.cookieUrl = cookieUrl;
            return this;
        }

        /**
         * <p>setEmail.</p>
         *
         * @param email a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * <p>setDescription.</p>
         *
         * @param description a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * <p>setMobilePhone.</p>
         *
         * @param mobilePhone a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        /**
         * <p>setSlogan.</p>
         *
         * @param slogan a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setSlogan(String slogan) {
            this.slogan = slogan;
            return this;
        }

        /**
         * <p>setLastModified.</p>
         *
         * @param lastModified a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioInfo.RadioInfoBuilder} object
         */
        public RadioInfoBuilder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }
    }
}
