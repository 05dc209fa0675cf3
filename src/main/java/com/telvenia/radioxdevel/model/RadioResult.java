package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.ImageDownloader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>RadioResult.</p>
 *
 */
public final class RadioResult implements Serializable {

    /** TAG */
    private static final String TAG = "e";

    /** apiVersion */
    public final int apiVersion;
    /** success */
    public final String success;
    /** message */
    public final String message;
    /** info */
    public final RadioInfo info;

    private final ArrayList<RadioChannel> radioChannelList;
    private final HashMap<String, RadioTheme> radioThemeMap;
    private final ArrayList<RadioBanner> radioBannerList;

    private String cachedString;
    private ArrayList<RadioView> liveAudioList;
    private ArrayList<RadioView> liveVideoList;
    private ArrayList<RadioView> liveList;
    private RadioView newsItem;
    private RadioView menuItem;
    private BitmapDataObject logoBitmap;
    private BitmapDataObject backgroundBitmap;
    private RadioView chartItem;
    private RadioView contactsItem;

    /**
     * <p>Constructor for RadioResult.</p>
     *
     * @param apiVersion a int
     * @param success a {@link String} object
     * @param message a {@link String} object
     * @param info a {@link RadioInfo} object
     * @param radioChannelList a {@link java.util.ArrayList} object
     * @param radioThemeMap a {@link java.util.HashMap} object
     * @param radioBannerList a {@link java.util.ArrayList} object
     */
    public RadioResult(int apiVersion, String success, String message, RadioInfo info,
                       ArrayList<RadioChannel> radioChannelList,
                       HashMap<String, RadioTheme> radioThemeMap,
                       ArrayList<RadioBanner> radioBannerList
    ) {
        this.apiVersion = apiVersion;
        this.success = success;
        this.message = message;
        this.info = info;

        // Each collection is copied into a fresh one, and a null argument becomes empty. This is
        // why the getters never return null.
        this.radioChannelList = new ArrayList<>();
        if (radioChannelList != null) {
            this.radioChannelList.addAll(radioChannelList);
        }

        this.radioThemeMap = new HashMap<>();
        if (radioThemeMap != null) {
            this.radioThemeMap.putAll(radioThemeMap);
        }

        this.radioBannerList = new ArrayList<>();
        if (radioBannerList != null) {
            this.radioBannerList.addAll(radioBannerList);
        }
    }

    /**
     * <p>parseChannels.</p>
     *
     * @param radioChannelArray a {@link JSONArray} object
     * @return a {@link java.util.ArrayList} object
     * @throws JSONException if any.
     */
    public static ArrayList<RadioChannel> parseChannels(JSONArray radioChannelArray) throws JSONException {
        ArrayList<RadioChannel> result = new ArrayList<>();
        int channelLength = radioChannelArray.length();

        for (int i = 0; i < channelLength; i++) {
            JSONObject radioChannelJson = radioChannelArray.getJSONObject(i);

            RadioChannel.RadioChannelBuilder channelBuilder = RadioChannel.RadioChannelBuilder.fromJson(radioChannelJson);
            result.add(channelBuilder.build());
        }

        return result;
    }

    /**
     * <p>parseThemes.</p>
     *
     * @param themeObject a {@link JSONObject} object
     * @return a {@link java.util.HashMap} object
     * @throws JSONException if any.
     */
    public static HashMap<String, RadioTheme> parseThemes(JSONObject themeObject) throws JSONException {
        HashMap<String, RadioTheme> result = new HashMap<>();

        // Map keys are the theme ids used by channels, looked up later through mobileAppThemeId.
        final Iterator<String> themeIterator = themeObject.keys();

        while (themeIterator.hasNext()) {
            String themeId = themeIterator.next();
            // A key whose value is not an object yields null here, which is then passed to the
            // theme builder.
            JSONObject themeDetailObject = themeObject.optJSONObject(themeId);
            result.put(themeId, RadioTheme.ThemeBuilder.fromJson(themeDetailObject)
                    .build());
        }

        return result;
    }

    /**
     * <p>parseBanners.</p>
     *
     * @param radioBannersArray a {@link JSONArray} object
     * @return a {@link java.util.ArrayList} object
     * @throws JSONException if any.
     */
    public static ArrayList<RadioBanner> parseBanners(JSONArray radioBannersArray) throws JSONException {
        ArrayList<RadioBanner> result = new ArrayList<>();
        int bannerLength = radioBannersArray.length();

        for (int i = 0; i < bannerLength; i++) {
            JSONObject bannerObject = radioBannersArray.getJSONObject(i);
            RadioBanner.RadioBannerBuilder bannerBuilder = RadioBanner.RadioBannerBuilder.fromJson(bannerObject);
            result.add(bannerBuilder.build());
        }

        return result;
    }

    /**
     * <p>Getter for the field <code>radioChannelList</code>.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioChannel> getRadioChannelList() {
        // Returns a copy each call, so callers cannot change the stored channels.
        return new ArrayList<>(radioChannelList);
    }

    /**
     * <p>Getter for the field <code>radioThemeMap</code>.</p>
     *
     * @return a {@link java.util.HashMap} object
     */
    public HashMap<String, RadioTheme> getRadioThemeMap() {
        return new HashMap<>(radioThemeMap);
    }

    /**
     * <p>Getter for the field <code>radioBannerList</code>.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioBanner> getRadioBannerList() {
        return new ArrayList<>(radioBannerList);
    }

    /**
     * <p>getBannerTimeout.</p>
     *
     * @return a {@link Long} object
     */
    public Long getBannerTimeout() {
        // Reads the global result's first channel, not this instance's, and needs at least one
        // channel. The value is in the same units as the 7000 default.
        String strBannerTimeout = RadioTelveniaApplication.getRadioResult().getRadioChannelList().get(0).bannerTimeout;
        // A missing value, the literal text "null" (how optString renders a JSON null) or an empty
        // string all fall back to 7000. Any other non-numeric text makes Long.valueOf throw.
        if (strBannerTimeout == null || strBannerTimeout.equals("null") || strBannerTimeout.equals("")) {
            return 7000L;
        } else {
            return Long.valueOf(strBannerTimeout);
        }

    }

    /**
     * <p>getNameOnDevice.</p>
     *
     * @return a {@link String} object
     */
    public String getNameOnDevice() {
        return info.nameOnDevice;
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
        RadioResult other = (RadioResult) o;
        // Results are equal when the API version and the info match. Since info equality uses the
        // app id and LastModified, a refreshed payload with a new LastModified counts as
        // different.
        return apiVersion == other.apiVersion &&
                Objects.equals(info, other.info);
    }

    /**
     * <p>getSlogan.</p>
     *
     * @return a {@link String} object
     */
    public String getSlogan() {
        String slogan = info.slogan;
        // Turns both a null slogan and the text "null" into "".
        return (slogan != null && !slogan.equals("null")) ? slogan : "";
    }

    /**
     * <p>getRadioTheme.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioTheme} object
     */
    public RadioTheme getRadioTheme() {
        // The theme is picked by the first channel's theme id. If no theme has that key, the
        // result is null.
        return getRadioThemeMap().get(getRadioChannelList().get(0).mobileAppThemeId);
    }

    /**
     * <p>hasAudioLive.</p>
     *
     * @return a {@link Boolean} object
     */
    public Boolean hasAudioLive() {
        return !getAudioLiveItems().isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        // Uses the same fields as equals.
        return Objects.hash(apiVersion, info);
    }

    /**
     * <p>hasDefaultAudio.</p>
     *
     * @return a {@link Boolean} object
     */
    public Boolean hasDefaultAudio() {
        // Returns true only when some audio live view has metadata enabled.
        if (getAudioLiveItems().isEmpty()) {
            return false;
        }

        for (RadioView audioLive : getAudioLiveItems()) {
            if (audioLive.metadataEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>getPrimaryThumbnail.</p>
     *
     * @return a {@link Bitmap} object
     */
    public Bitmap getPrimaryThumbnail() {
        RadioView primaryItem = getPrimaryLiveItem();
        if (primaryItem != null) {
            return primaryItem.getRadioBgBitmap();
        }
        return null;
    }

    /**
     * <p>getPrimaryImage.</p>
     *
     * @return a {@link Bitmap} object
     */
    public Bitmap getPrimaryImage() {
        RadioView primaryItem = getPrimaryLiveItem();
        if (primaryItem != null) {
            return primaryItem.getRadioCoverBitmap();
        }
        return null;
    }

    /**
     * <p>getVideoBitmap.</p>
     *
     * @return a {@link Bitmap} object
     */
    public Bitmap getVideoBitmap() {
        if (!getVideoLiveItems().isEmpty()) {
            RadioView videoLive = getVideoLiveItems().get(0);
            if (videoLive != null) {
                return videoLive.getRadioCoverBitmap();
            }
        }
        return null;
    }

    /**
     * <p>getAudioLiveItems.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioView> getAudioLiveItems() {
        // Built lazily from the first channel and then cached. The list is returned by reference,
        // so changes by a caller persist here.
        if (liveAudioList == null) {
            liveAudioList = new ArrayList<>();
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                // The type match is exact and case-sensitive. A null viewType would throw.
                if (view.viewType.equals("AudioLive")) {
                    liveAudioList.add(view);
                }
            }
        }
        return liveAudioList;
    }

    /**
     * <p>getVideoLiveItems.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioView> getVideoLiveItems() {
        if (liveVideoList == null) {
            liveVideoList = new ArrayList<>();
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                if (view.viewType.equals("VideoLive")) {
                    liveVideoList.add(view);
                }
            }
        }
        return liveVideoList;
    }

    /**
     * <p>getLiveItems.</p>
     *
     * @return a {@link java.util.ArrayList} object
     */
    public ArrayList<RadioView> getLiveItems() {
        if (liveList == null) {
            liveList = new ArrayList<>();
            // Audio views come before video views, so the primary item is the first audio view
            // when one exists.
            liveList.addAll(getAudioLiveItems());
            liveList.addAll(getVideoLiveItems());
        }
        return liveList;
    }

    /**
     * <p>getPrimaryLiveItem.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioView} object
     */
    public RadioView getPrimaryLiveItem() {
        // Null when there are no live views, which the thumbnail and image getters check for.
        return getLiveItems().isEmpty() ? null : getLiveItems().get(0);
    }

    /**
     * <p>getMenuItem.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioView} object
     */
    public RadioView getMenuItem() {
        // A missing "Menu" view leaves the field null, so every later call scans the list again.
        // The same holds for the news, chart and contacts lookups.
        if (menuItem == null) {
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                if (view.viewType.equals("Menu")) {
                    menuItem = view;
                    break;
                }
            }
        }
        return menuItem;
    }

    /**
     * <p>getNewsItem.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioView} object
     */
    public RadioView getNewsItem() {
        if (newsItem == null) {
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                if (view.viewType.equals("News")) {
                    newsItem = view;
                    break;
                }
            }
        }
        return newsItem;
    }

    /**
     * <p>getChartItem.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioView} object
     */
    public RadioView getChartItem() {
        if (chartItem == null) {
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                if (view.viewType.equals("Chart")) {
                    chartItem = view;
                    break;
                }
            }
        }
        return chartItem;
    }


    /**
     * <p>getContactsItem.</p>
     *
     * @return a {@link com.telvenia.radioxdevel.model.RadioView} object
     */
    public RadioView getContactsItem() {
        if (contactsItem == null) {
            for (RadioView view : getRadioChannelList().get(0).getRadioViewList()) {
                if (view.viewType.equals("Contacts")) {
                    contactsItem = view;
                    break;
                }
            }
        }
        return contactsItem;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioResult{" +
                    "success='" + success + '\'' +
                    ", message='" + message + '\'' +
                    ", info=" + info +
                    ", radioChannelList=" + radioChannelList +
                    ", radioThemeMap=" + radioThemeMap +
                    ", radioBannerList=" + radioBannerList +
                    '}';
        }
        return cachedString;
    }

    /**
     * <p>Getter for the field <code>logoBitmap</code>.</p>
     *
     * @return a {@link Bitmap} object
     */
    public Bitmap getLogoBitmap() {
        // The download runs only once per instance and only when the theme image is set and not
        // "null". Otherwise the field stays null and so does the bitmap.
        if (logoBitmap == null) {
            RadioTheme theme = getRadioTheme();

            if (theme.navigationImage != null && !theme.navigationImage.equals("null")) {
                logoBitmap = new BitmapDataObject(ImageDownloader.downloadBitmap(theme.navigationImage));
            }
        }
        return logoBitmap != null ? logoBitmap.getBitmap() : null;
    }

    /**
     * <p>Getter for the field <code>backgroundBitmap</code>.</p>
     *
     * @return a {@link Bitmap} object
     */
    public Bitmap getBackgroundBitmap() {
        // Same lazy pattern as the logo, using the theme background image.
        if (backgroundBitmap == null) {
            RadioTheme theme = getRadioTheme();

            if (theme.backgroundImage != null && !theme.backgroundImage.equals("null")) {
                backgroundBitmap = new BitmapDataObject(ImageDownloader.downloadBitmap(theme.backgroundImage));
            }
        }
        return backgroundBitmap != null ? backgroundBitmap.getBitmap() : null;
    }

    /**
     * <p>RadioResultBuilder class.</p>
     *
     */
    public static class RadioResultBuilder {
        private String success;
        private String message;
        private RadioInfo info;
        private ArrayList<RadioChannel> radioChannelList;
        private HashMap<String, RadioTheme> radioThemeMap;
        private ArrayList<RadioBanner> radioBannerList;

        RadioResultBuilder(String success, String message, RadioInfo info) {
            this.message = message;
            this.success = success;
            this.info = info;
        }

        /**
         * <p>create.</p>
         *
         * @param success a {@link String} object
         * @param message a {@link String} object
         * @param radioInfo a {@link RadioInfo} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult.RadioResultBuilder} object
         */
        public static RadioResultBuilder create(String success, String message, RadioInfo radioInfo) {

            return new RadioResultBuilder(success, message, radioInfo);
        }

        /**
         * <p>fromJson.</p>
         *
         * @param resultObject a {@link JSONObject} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult.RadioResultBuilder} object
         * @throws JSONException if any.
         */
        public static RadioResultBuilder fromJson(JSONObject resultObject) throws JSONException {
            // Result, Info, Channels and Themes are required and throw if absent. Banners is
            // optional and stays null, which the constructor turns into an empty list.
            JSONObject radioResult = resultObject.getJSONObject("Result");
            JSONObject radioInfoObject = radioResult.getJSONObject("Info");
            RadioInfo radioInfo = RadioInfo.RadioInfoBuilder.fromJson(radioInfoObject).build();

            JSONArray radioChannelArray = radioResult.getJSONArray("Channels");
            ArrayList<RadioChannel> radioChannelList = RadioResult.parseChannels(radioChannelArray);

            JSONObject radioThemeObject = radioResult.getJSONObject("Themes");
            HashMap<String, RadioTheme> radioThemeMap = RadioResult.parseThemes(radioThemeObject);

            ArrayList<RadioBanner> radioBannerList = null;
            JSONArray radioBannerArray = radioResult.optJSONArray("Banners");
            if (radioBannerArray != null) {
                radioBannerList = RadioResult.parseBanners(radioBannerArray);
            }

            // Success and Message are read from the top-level object, not from "Result".
            return create(resultObject.getString("Success"), resultObject.getString("Message"), radioInfo)
                    .setRadioChannelList(radioChannelList)
                    .setRadioThemeMap(radioThemeMap)
                    .setRadioBannerList(radioBannerList);
        }

        /**
         * <p>setRadioChannelList.</p>
         *
         * @param radioChannelList a {@link java.util.ArrayList} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult.RadioResultBuilder} object
         */
        public RadioResultBuilder setRadioChannelList(ArrayList<RadioChannel> radioChannelList) {
            this.radioChannelList = radioChannelList;
            return this;
        }

        /**
         * <p>setRadioThemeMap.</p>
         *
         * @param radioThemeMap a {@link java.util.HashMap} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult.RadioResultBuilder} object
         */
        public RadioResultBuilder setRadioThemeMap(HashMap<String, RadioTheme> radioThemeMap) {
            this.radioThemeMap = radioThemeMap;
            return this;
        }

        /**
         * <p>build.</p>
         *
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult} object
         */
        public RadioResult build() {

            // The API version is fixed at 2 for every built result.
            return new RadioResult(2, success, message, info, radioChannelList, radioThemeMap, radioBannerList);
        }

        /**
         * <p>setRadioBannerList.</p>
         *
         * @param radioBannerList a {@link java.util.ArrayList} object
         * @return a {@link com.telvenia.radioxdevel.model.RadioResult.RadioResultBuilder} object
         */
        public RadioResultBuilder setRadioBannerList(ArrayList<RadioBanner> radioBannerList) {
            this.radioBannerList = radioBannerList;
            return this;
        }
    }
}
