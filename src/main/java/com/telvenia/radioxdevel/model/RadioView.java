/*
 * Models one app view, parsed from JSON by ViewBuilder.fromJson, together with its social links
 * and two lazily fetched images. fromJson requires "MobileAppViewId", reads the other keys
 * optionally, turns the integer "MetadataEnabled" into a Boolean, and converts an optional
 * "Socials" array into RadioSocial objects through parseList. The built view keeps its own copy of
 * the social list and fills per-instance caches on demand: the cover and background bitmaps are
 * fetched on the first call to their getters, and each social URL is looked up on the first call
 * to its getter. Equality and hashing depend only on the view id.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.ImageDownloader;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioView implements Serializable {
    private static final String TAG = "h";

    /**
     * The only identity of the view for equals and hashCode, which call methods on it. fromJson
     * always sets it, because getString throws when the key is absent.
     */
    public final String mobileAppViewId;
    /**
     * Stored as text only; nothing here resolves it to a RadioTheme.
     */
    public final String mobileAppThemeId;
    public final String viewType;
    public final String viewTitle;
    public final String streamUrl;
    public final String iconUrl;
    public final String defaultImageUrl;
    public final String defaultCoverImageUrl;
    public final String url;
    /**
     * Boxed. It is null when the view was built through create() without setMetadataEnabled, while
     * fromJson always sets it to true or false.
     */
    public final Boolean metadataEnabled;

    /**
     * Lazy caches for the social getters. Each stays null until a matching social entry with a
     * non-null link is found.
     */
    private String facebookUrl, twitterUrl, youtubeUrl, instagramUrl;
    /**
     * Filled on the first getRadioBgBitmap call; the cover field below works the same way through
     * getRadioCoverBitmap. Neither is marked transient, so Java serialization of a view includes
     * whatever has been fetched.
     */
    private BitmapDataObject radioBgBitmap;
    private BitmapDataObject radioCoverBitmap;
    /**
     * The view's own copy. The constructor copies the list it receives and getRadioSocialList
     * hands out copies, so outside code cannot add or remove entries, though the RadioSocial
     * elements themselves are shared.
     */
    private final ArrayList<RadioSocial> radioSocialList;

    private String cachedString;

    public RadioView(String mobileAppViewId, String mobileAppThemeId, String viewType, String viewTitle, String streamUrl, String iconUrl,
                     String defaultImageUrl, String defaultCoverImageUrl, String url, Boolean metadataEnabled, ArrayList<RadioSocial> radioSocialList) {
        this.mobileAppViewId = mobileAppViewId;
        this.mobileAppThemeId = mobileAppThemeId;
        this.viewType = viewType;
        this.viewTitle = viewTitle;
        this.streamUrl = streamUrl;
        this.iconUrl = iconUrl;
        this.defaultImageUrl = defaultImageUrl;
        this.defaultCoverImageUrl = defaultCoverImageUrl;
        this.url = url;
        this.metadataEnabled = metadataEnabled;

        // A null list from the builder, for example when the JSON had no "Socials" array, becomes
        // an empty list here, so the getters never see null.
        this.radioSocialList = new ArrayList<>();
        if (radioSocialList != null) {
            this.radioSocialList.addAll(radioSocialList);
        }
    }

    /**
     * Converts the elements in array order. An element that is not a JSON object makes
     * getJSONObject throw JSONException, and no list is returned. An empty array gives an empty
     * list.
     */
    public static ArrayList<RadioSocial> parseList(JSONArray socialsJson) throws JSONException {
        ArrayList<RadioSocial> result = new ArrayList<>();
        for (int i = 0; i < socialsJson.length(); i++) {
            JSONObject radioSocialJson = socialsJson.getJSONObject(i);
            RadioSocial radioSocial = RadioSocial.RadioSocialBuilder.fromJson(radioSocialJson).build();
            result.add(radioSocial);
        }
        return result;
    }

    public ArrayList<RadioSocial> getRadioSocialList() {
        return new ArrayList<>(radioSocialList);
    }

    /**
     * Fetches at most once. When the URL is null or the literal text "null", nothing is attempted
     * and null is returned. Once a wrapper is stored, no later call fetches again, whatever bitmap
     * it holds. The download call runs on the caller's thread.
     */
    public Bitmap getRadioCoverBitmap() {
        if (radioCoverBitmap == null && defaultCoverImageUrl != null && !defaultCoverImageUrl.equals("null")) {
            radioCoverBitmap = new BitmapDataObject(ImageDownloader.downloadBitmap(defaultCoverImageUrl));
        }
        return radioCoverBitmap != null ? radioCoverBitmap.getBitmap() : null;
    }

    /**
     * Follows the same rule as getRadioCoverBitmap, using defaultImageUrl instead.
     */
    public Bitmap getRadioBgBitmap() {
        if (radioBgBitmap == null && defaultImageUrl != null && !defaultImageUrl.equals("null")) {
            radioBgBitmap = new BitmapDataObject(ImageDownloader.downloadBitmap(defaultImageUrl));
        }
        return radioBgBitmap != null ? radioBgBitmap.getBitmap() : null;
    }

    /**
     * Scans a fresh copy of the social list for the first entry whose type is exactly "facebook"
     * (case-sensitive) and caches its link. For socials [twitter, facebook→A, facebook→B] it
     * returns A. When nothing matches, the field stays null and the scan repeats on every call.
     * Each entry scanned needs a non-null type. The three getters below follow the same pattern
     * with "twitter", "youtube" and "instagram".
     */
    public String getFacebookUrl() {
        if (facebookUrl == null) {
            for (RadioSocial radioSocial : getRadioSocialList()) {
                if (radioSocial.type.equals("facebook")) {
                    facebookUrl = radioSocial.link;
                    break;
                }
            }
        }
        return facebookUrl;
    }

    public String getTwitterUrl() {
        if (twitterUrl == null) {
            for (RadioSocial radioSocial : getRadioSocialList()) {
                if (radioSocial.type.equals("twitter")) {
                    twitterUrl = radioSocial.link;
                    break;
                }
            }
        }
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        if (youtubeUrl == null) {
            for (RadioSocial radioSocial : getRadioSocialList()) {
                if (radioSocial.type.equals("youtube")) {
                    youtubeUrl = radioSocial.link;
                    break;
                }
            }
        }
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        if (instagramUrl == null) {
            for (RadioSocial radioSocial : getRadioSocialList()) {
                if (radioSocial.type.equals("instagram")) {
                    instagramUrl = radioSocial.link;
                    break;
                }
            }
        }
        return instagramUrl;
    }

    /**
     * Views with the same id are equal whatever their titles, URLs or socials.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RadioView that = (RadioView) obj;
        if (!mobileAppViewId.equals(that.mobileAppViewId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mobileAppViewId.hashCode();
    }

    /**
     * The text is built on the first call and then reused, so bitmaps fetched after that call do
     * not appear in it.
     */
    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioView{" +
                    "mobileAppViewId='" + mobileAppViewId + '\'' +
                    ", mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", viewType='" + viewType + '\'' +
                    ", viewTitle='" + viewTitle + '\'' +
                    ", streamUrl='" + streamUrl + '\'' +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", defaultImageUrl='" + defaultImageUrl + '\'' +
                    ", defaultCoverImageUrl='" + defaultCoverImageUrl + '\'' +
                    ", url='" + url + '\'' +
                    ", metadataEnabled='" + metadataEnabled + '\'' +
                    ", radioSocialList=" + radioSocialList +
                    ", radioBgBitmap=" + radioBgBitmap +
                    ", radioCoverBitmap=" + radioCoverBitmap +
                    '}';
        }
        return cachedString;
    }

    public static class ViewBuilder {

        private String mobileAppViewId;
        private String mobileAppThemeId;
        private String viewType;
        private String viewTitle;
        private String streamUrl;
        private String iconUrl;
        private String defaultImageUrl;
        private String defaultCoverImageUrl;
        private String url;
        private Boolean metadataEnabled;
        private ArrayList<RadioSocial> radioSocialList;

        ViewBuilder(String mobileAppViewId) {
            this.mobileAppViewId = mobileAppViewId;
        }

        public static ViewBuilder create(String mobileAppViewId) {
            return new ViewBuilder(mobileAppViewId);
        }

        /**
         * The id uses getString and throws JSONException when missing, while the other strings use
         * optString and become "" when absent. "MetadataEnabled" uses optInt, which gives 0 for a
         * missing key, so such views get metadataEnabled false. Socials are parsed only when
         * "Socials" is present as an array; otherwise the list stays unset. An error while parsing
         * any social propagates, and no builder is returned.
         */
        public static ViewBuilder fromJson(JSONObject jsonObject) throws JSONException {
            ViewBuilder viewBuilder = create(jsonObject.getString("MobileAppViewId"))
                    .setMobileAppThemeId(jsonObject.optString("MobileAppThemeId"))
                    .setViewType(jsonObject.optString("ViewType"))
                    .setViewTitle(jsonObject.optString("ViewTitle"))
                    .setStreamUrl(jsonObject.optString("StreamUrl"))
                    .setIconUrl(jsonObject.optString("IconUrl"))
                    .setDefaultImageUrl(jsonObject.optString("DefaultImageUrl"))
                    .setDefaultCoverImageUrl(jsonObject.optString("DefaultCoverImageUrl"))
                    .setUrl(jsonObject.optString("Url"))
                    .setMetadataEnabled(jsonObject.optInt("MetadataEnabled"));
            JSONArray socialsJson = jsonObject.optJSONArray("Socials");
            if (socialsJson != null) {
                ArrayList<RadioSocial> radioSocialList = parseList(socialsJson);
                viewBuilder.setRadioSocialList(radioSocialList);
            }

            return viewBuilder;
        }

        /**
         * Any non-zero value means enabled: 1 or 2 give true, and 0 gives false. The raw integer
         * is also logged at debug level.
         */
        public ViewBuilder setMetadataEnabled(int metadataEnabledInt) {
            this.metadataEnabled = metadataEnabledInt != 0;
            Log.d(TAG, "addMetadataEnabled " + metadataEnabledInt);
            return this;
        }

        /**
         * Stores the caller's list by reference. The copy is made only when build() creates the
         * RadioView, so changes made to this list before build() are included.
         */
        public ViewBuilder setRadioSocialList(ArrayList<RadioSocial> radioSocialList) {
            this.radioSocialList = radioSocialList;
            return this;
        }

        /**
         * Each call creates a new RadioView with its own copy of the social list and empty caches.
         */
        public RadioView build() {
            return new RadioView(mobileAppViewId, mobileAppThemeId, viewType, viewTitle, streamUrl, iconUrl,
                    defaultImageUrl, defaultCoverImageUrl, url, metadataEnabled, radioSocialList);
        }

        public ViewBuilder setMobileAppThemeId(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
            return this;
        }

        public ViewBuilder setViewType(String viewType) {
            this.viewType = viewType;
            return this;
        }

        public ViewBuilder setViewTitle(String viewTitle) {
            this.viewTitle = viewTitle;
            return this;
        }

        public ViewBuilder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public ViewBuilder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public ViewBuilder setDefaultImageUrl(String defaultImageUrl) {
            this.defaultImageUrl = defaultImageUrl;
            return this;
        }

        public ViewBuilder setDefaultCoverImageUrl(String defaultCoverImageUrl) {
            this.defaultCoverImageUrl = defaultCoverImageUrl;
            return this;
        }

        public ViewBuilder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
