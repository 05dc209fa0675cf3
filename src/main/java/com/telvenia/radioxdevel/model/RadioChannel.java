package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>RadioChannel.</p>
 *
 */
public final class RadioChannel implements Serializable {

    /** TAG */
    private static final String TAG = "c";


    /** mobileAppChannelId */
    public final String mobileAppChannelId;
    /** mobileAppThemeId */
    public final String mobileAppThemeId;
    /** name */
    public final String name;
    /** homeUrl */
    public final String homeUrl;
    /** bannerTimeout */
    public final String bannerTimeout;

    private final ArrayList<RadioView> radioViewList;

    private String cachedString;

    /**
     * <p>Constructor for RadioChannel.</p>
     *
     * @param mobileAppChannelId a {@link String} object
     * @param mobileAppThemeId a {@link String} object
     * @param name a {@link String} object
     * @param homeUrl a {@link String} object
     * @param bannerTimeout a {@link String} object
     * @param radioViewList a {@link java.util.ArrayList} object
     */
    public RadioChannel(String mobileAppChannelId, String mobileAppThemeId,
                        String name, String homeUrl, String bannerTimeout,
                        ArrayList<RadioView> radioViewList) {

        this.mobileAppChannelId = mobileAppChannelId;
        this.mobileAppThemeId = mobileAppThemeId;
        this.name = name;
        this.homeUrl = homeUrl;
        this.bannerTimeout = bannerTimeout;
        // The list is copied, so later changes to the caller's list do not reach this channel. A
        // null argument leaves an empty list.
        this.radioViewList = new ArrayList<>();

        if (radioViewList != null) {
            this.radioViewList.addAll(radioViewList);
        }
    }

    /**
     * <p>parseViews.</p>
     *
     * @param radioViewArray a {@link JSONArray} object
     * @return a {@link java.util.ArrayList} object
     * @throws JSONException if any.
     */
    public static ArrayList<RadioView> parseViews(JSONArray radioViewArray) throws JSONException {
        // Views keep their JSON order, and one malformed entry makes the whole parse throw.
        ArrayList<RadioView> result = new ArrayList<>();
        int viewLength = radioViewArray.length();

        for (int i = 0; i < viewLength; i++) {
            JSONObject viewObject = radioViewArray.getJSONObject(i);
            RadioView.ViewBuilder viewBuilder = RadioView.ViewBuilder.fromJson(viewObject);

            result.add(viewBuilder.build());
        }

        return result;
    }

    /**
     * <p>Getter for the field <code>radioViewList</code>.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioView> getRadioViewList() {
        // Hands out a copy, so callers cannot change the channel's own views.
        return new ArrayList<>(radioViewList);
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
        RadioChannel that = (RadioChannel) o;
        // Identity is the channel id alone. A null id would throw here and in hashCode; fromJson
        // avoids this by reading the id with getString.
        return mobileAppChannelId.equals(that.mobileAppChannelId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return mobileAppChannelId.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioChannel{" +
                    "mobileAppChannelId='" + mobileAppChannelId + '\'' +
                    ", mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", name='" + name + '\'' +
                    ", homeUrl='" + homeUrl + '\'' +
                    ", bannerTimeout='" + bannerTimeout + '\'' +
                    ", radioViewList=" + radioViewList +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>RadioChannelBuilder class.</p>
     *
     */
    public static class RadioChannelBuilder {
        private String mobileAppChannelId;
        private String mobileAppThemeId;
        private String name;
        private String homeUrl;
        private String bannerTimeout;
        private ArrayList<RadioView> radioViewList;

        RadioChannelBuilder(String mobileAppChannelId) {
            this.mobileAppChannelId = mobileAppChannelId;
        }

        /**
         * <p>create.</p>
         *
         * @param mobileAppChannelId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public static RadioChannelBuilder create(String mobileAppChannelId) {

            return new RadioChannelBuilder(mobileAppChannelId);
        }

        /**
         * <p>fromJson.</p>
         *
         * @param radioChannelJson a {@link JSONObject} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         * @throws JSONException if any.
         */
        public static RadioChannelBuilder fromJson(JSONObject radioChannelJson) throws JSONException {
            // Views is required and parsed before the builder is made, so a missing or bad array
            // fails the whole channel.
            ArrayList<RadioView> radioViewArray = RadioChannel.parseViews(radioChannelJson.getJSONArray("Views"));

            // Only MobileAppChannelId is mandatory; the other text fields become "" when absent.
            return create(radioChannelJson.getString("MobileAppChannelId"))
                    .setMobileAppThemeId(radioChannelJson.optString("MobileAppThemeId"))
                    .setName(radioChannelJson.optString("Name"))
                    .setHomeUrl(radioChannelJson.optString("HomeUrl"))
                    .setBannerTimeout(radioChannelJson.optString("BannerTimeout"))
                    .setRadioViewList(radioViewArray);
        }

        /**
         * <p>setRadioViewList.</p>
         *
         * @param radioViewList a {@link java.util.ArrayList} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public RadioChannelBuilder setRadioViewList(ArrayList<RadioView> radioViewList) {
            // Stores the caller's list as is. The RadioChannel constructor makes the defensive
            // copy.
            this.radioViewList = radioViewList;
            return this;
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel} object
         */
        public RadioChannel build() {

            return new RadioChannel(mobileAppChannelId, mobileAppThemeId, name, homeUrl, bannerTimeout, radioViewList);
        }

        /**
         * <p>setMobileAppThemeId.</p>
         *
         * @param mobileAppThemeId a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public RadioChannelBuilder setMobileAppThemeId(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
            return this;
        }

        /**
         * <p>setName.</p>
         *
         * @param name a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public RadioChannelBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * <p>setHomeUrl.</p>
         *
         * @param homeUrl a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public RadioChannelBuilder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        /**
         * <p>setBannerTimeout.</p>
         *
         * @param bannerTimeout a {@link String} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioChannel.RadioChannelBuilder} object
         */
        public RadioChannelBuilder setBannerTimeout(String bannerTimeout) {
            this.bannerTimeout = bannerTimeout;
            return this;
        }
    }
}
