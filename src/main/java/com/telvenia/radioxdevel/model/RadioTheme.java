/*
 * Holds one app theme as an immutable set of strings, built either value by value or from a JSON
 * object. ThemeBuilder collects values through chained setters, and build() copies them into a new
 * RadioTheme whose public final fields callers read directly. ThemeBuilder.fromJson requires the
 * "MobileAppThemeId" key and reads every other key with optString, so absent keys become empty
 * strings while the id must be present. Identity rests on the id alone: equals and hashCode ignore
 * every other field, and toString renders all fields once and then reuses that text.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field that describes the theme is final and a String, so an instance cannot change after
 * construction and the cached toString text never goes stale. The cached text field is not marked
 * transient, so Java serialization writes it along with the theme values.
 */
public final class RadioTheme implements Serializable {
    private static final String TAG = "g";

    /**
     * The theme's identity. equals and hashCode read only this field and call methods on it, so a
     * theme used with either, or kept in a hash-based collection, needs a non-null id.
     * ThemeBuilder.fromJson always supplies one, because getString throws when the key is absent.
     */
    public final String mobileAppThemeId;
    /**
     * Kept as given. It is the empty string when fromJson finds no "Notes" key, and null when the
     * builder came from create() and setNotes was never called.
     */
    public final String notes;
    /**
     * This and every attribute below it are stored exactly as received. Nothing in this class
     * parses, validates or normalizes them as colors, so any format check belongs to whoever reads
     * the field.
     */
    public final String backgroundColor;
    /**
     * Only the text is kept. Nothing in this class loads the image it refers to, unlike the lazy
     * bitmap getters of RadioView.
     */
    public final String backgroundImage;
    public final String homeTextViewColor;
    public final String navigationButtonColor;
    public final String navigationBackgroundColor;
    public final String navigationImage;
    public final String headerTextColor;
    public final String headerBackgroundColor;
    /**
     * The three numbered list text colors are independent fields, each read from its own JSON key:
     * the field name with a capitalized first letter, such as "ListViewTextColor1".
     */
    public final String listViewTextColor1;
    public final String listViewTextColor2;
    public final String listViewTextColor3;
    public final String listViewDividerColor;
    public final String socialBarBackgroundColor;
    public final String bottomBarBackgroundColor;
    public final String bottomBarTintColor;
    public final String playerTintColor;
    public final String playerBackgroundColor;
    public final String meterColor;
    public final String meterBackgroundColor;
    /**
     * Although it names a style rather than a color, it is handled like the rest: an opaque string
     * copied from the "StatusBarStyle" key.
     */
    public final String statusBarStyle;
    public final String segmentedControlColor;
    public final String segmentedControlTextColor;
    public final String settingsTintColor;
    public final String companyLogoStyle;

    /**
     * Filled by toString on its first call and reused afterwards. Two threads calling toString at
     * once may each build the text, but every field it reads is final, so both produce the same
     * string.
     */
    private String cachedString;

    /**
     * Assigns each argument to its field with no copying and no checks, and accepts null for every
     * parameter, including the id. The argument order must match build(), which passes all
     * twenty-six values by position, so swapping two String parameters here would silently swap
     * those fields.
     */
    public RadioTheme(String mobileAppThemeId, String notes, String backgroundColor, String backgroundImage, String homeTextViewColor,
                      String navigationButtonColor, String navigationBackgroundColor, String navigationImage, String headerTextColor, String headerBackgroundColor,
                      String listViewTextColor1, String listViewTextColor2, String listViewTextColor3, String listViewDividerColor, String socialBarBackgroundColor,
                      String bottomBarBackgroundColor, String bottomBarTintColor, String playerTintColor, String playerBackgroundColor, String meterColor,
                      String meterBackgroundColor, String statusBarStyle, String segmentedControlColor, String segmentedControlTextColor, String settingsTintColor,
                      String companyLogoStyle) {
        this.mobileAppThemeId = mobileAppThemeId;
        this.notes = notes;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;
        this.homeTextViewColor = homeTextViewColor;
        this.navigationButtonColor = navigationButtonColor;
        this.navigationBackgroundColor = navigationBackgroundColor;
        this.navigationImage = navigationImage;
        this.headerTextColor = headerTextColor;
        this.headerBackgroundColor = headerBackgroundColor;
        this.listViewTextColor1 = listViewTextColor1;
        this.listViewTextColor2 = listViewTextColor2;
        this.listViewTextColor3 = listViewTextColor3;
        this.listViewDividerColor = listViewDividerColor;
        this.socialBarBackgroundColor = socialBarBackgroundColor;
        this.bottomBarBackgroundColor = bottomBarBackgroundColor;
        this.bottomBarTintColor = bottomBarTintColor;
        this.playerTintColor = playerTintColor;
        this.playerBackgroundColor = playerBackgroundColor;
        this.meterColor = meterColor;
        this.meterBackgroundColor = meterBackgroundColor;
        this.statusBarStyle = statusBarStyle;
        this.segmentedControlColor = segmentedControlColor;
        this.segmentedControlTextColor = segmentedControlTextColor;
        this.settingsTintColor = settingsTintColor;
        this.companyLogoStyle = companyLogoStyle;
    }

    /**
     * Two themes are equal when their ids match, whatever their colors hold. For example, a theme
     * with id "7" and a blue background equals one with id "7" and a red background, so adding the
     * second to a HashSet that holds the first returns false and keeps the first.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Compares exact classes rather than using instanceof. Because RadioTheme is final, no
        // subclass can appear, and an object of any other type gives false.
        if (obj == null || getClass() != obj.getClass()) return false;

        RadioTheme that = (RadioTheme) obj;
        if (!mobileAppThemeId.equals(that.mobileAppThemeId)) return false;

        return true;
    }

    /**
     * Hashes only the id, matching equals, so equal themes always share a hash code.
     */
    @Override
    public int hashCode() {
        return mobileAppThemeId.hashCode();
    }

    /**
     * Each value is wrapped in single quotes. An unset field prints as 'null', which looks the
     * same as a field holding the text "null", while an empty string from a missing JSON key
     * prints as ''.
     */
    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "RadioTheme{" +
                    "mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", notes='" + notes + '\'' +
                    ", backgroundColor='" + backgroundColor + '\'' +
                    ", backgroundImage='" + backgroundImage + '\'' +
                    ", homeTextViewColor='" + homeTextViewColor + '\'' +
                    ", navigationButtonColor='" + navigationButtonColor + '\'' +
                    ", navigationBackgroundColor='" + navigationBackgroundColor + '\'' +
                    ", navigationImage='" + navigationImage + '\'' +
                    ", headerTextColor='" + headerTextColor + '\'' +
                    ", headerBackgroundColor='" + headerBackgroundColor + '\'' +
                    ", listViewTextColor1='" + listViewTextColor1 + '\'' +
                    ", listViewTextColor2='" + listViewTextColor2 + '\'' +
                    ", listViewTextColor3='" + listViewTextColor3 + '\'' +
                    ", listViewDividerColor='" + listViewDividerColor + '\'' +
                    ", socialBarBackgroundColor='" + socialBarBackgroundColor + '\'' +
                    ", bottomBarBackgroundColor='" + bottomBarBackgroundColor + '\'' +
                    ", bottomBarTintColor='" + bottomBarTintColor + '\'' +
                    ", playerTintColor='" + playerTintColor + '\'' +
                    ", playerBackgroundColor='" + playerBackgroundColor + '\'' +
                    ", meterColor='" + meterColor + '\'' +
                    ", meterBackgroundColor='" + meterBackgroundColor + '\'' +
                    ", statusBarStyle='" + statusBarStyle + '\'' +
                    ", segmentedControlColor='" + segmentedControlColor + '\'' +
                    ", segmentedControlTextColor='" + segmentedControlTextColor + '\'' +
                    ", settingsTintColor='" + settingsTintColor + '\'' +
                    ", companyLogoStyle='" + companyLogoStyle + '\'' +
                    '}';
        }
        return cachedString;
    }

    /**
     * A mutable collector for the twenty-six values. Each setter stores one value and returns this
     * so calls chain. build() can be called repeatedly, each time giving a new RadioTheme from the
     * values current at that moment, and any value never set stays null.
     */
    public static class ThemeBuilder {

        private String mobileAppThemeId;
        private String notes;
        private String backgroundColor;
        private String backgroundImage;
        private String homeTextViewColor;
        private String navigationButtonColor;
        private String navigationBackgroundColor;
        private String navigationImage;
        private String headerTextColor;
        private String headerBackgroundColor;
        private String listViewTextColor1;
        private String listViewTextColor2;
        private String listViewTextColor3;
        private String listViewDividerColor;
        private String socialBarBackgroundColor;
        private String bottomBarBackgroundColor;
        private String bottomBarTintColor;
        private String playerTintColor;
        private String playerBackgroundColor;
        private String meterColor;
        private String meterBackgroundColor;
        private String statusBarStyle;
        private String segmentedControlColor;
        private String segmentedControlTextColor;
        private String settingsTintColor;
        private String companyLogoStyle;

        /**
         * Package-private, so code outside this package starts a builder through create or
         * fromJson. The id is the only value fixed at construction.
         */
        ThemeBuilder(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
        }

        /**
         * A thin factory over the constructor; it does not check the id for null or emptiness.
         */
        public static ThemeBuilder create(String mobileAppThemeId) {
            return new ThemeBuilder(mobileAppThemeId);
        }

        /**
         * Reads the id with getString, which throws JSONException when "MobileAppThemeId" is
         * absent and stops the whole build. Every other key uses optString, which gives an empty
         * string when the key is absent. Keys are the field names with a capitalized first letter;
         * for example, "HeaderTextColor" fills headerTextColor. The builder is returned unbuilt,
         * so callers can still override single values before calling build().
         */
        public static ThemeBuilder fromJson(JSONObject themeJson) throws JSONException {
            return create(themeJson.getString("MobileAppThemeId"))
                    .setNotes(themeJson.optString("Notes"))
                    .setBackgroundColor(themeJson.optString("BackgroundColor"))
                    .setBackgroundImage(themeJson.optString("BackgroundImage"))
                    .setHomeTextViewColor(themeJson.optString("HomeTextViewColor"))
                    .setNavigationButtonColor(themeJson.optString("NavigationButtonColor"))
                    .setNavigationBackgroundColor(themeJson.optString("NavigationBackgroundColor"))
                    .setNavigationImage(themeJson.optString("NavigationImage"))
                    .setHeaderTextColor(themeJson.optString("HeaderTextColor"))
                    .setHeaderBackgroundColor(themeJson.optString("HeaderBackgroundColor"))
                    .setListViewTextColor1(themeJson.optString("ListViewTextColor1"))
                    .setListViewTextColor2(themeJson.optString("ListViewTextColor2"))
                    .setListViewTextColor3(themeJson.optString("ListViewTextColor3"))
                    .setListViewDividerColor(themeJson.optString("ListViewDividerColor"))
                    .setSocialBarBackgroundColor(themeJson.optString("SocialBarBackgroundColor"))
                    .setBottomBarBackgroundColor(themeJson.optString("BottomBarBackgroundColor"))
                    .setBottomBarTintColor(themeJson.optString("BottomBarTintColor"))
                    .setPlayerTintColor(themeJson.optString("PlayerTintColor"))
                    .setPlayerBackgroundColor(themeJson.optString("PlayerBackgroundColor"))
                    .setMeterColor(themeJson.optString("MeterColor"))
                    .setMeterBackgroundColor(themeJson.optString("MeterBackgroundColor"))
                    .setStatusBarStyle(themeJson.optString("StatusBarStyle"))
                    .setSegmentedControlColor(themeJson.optString("SegmentedControlColor"))
                    .setSegmentedControlTextColor(themeJson.optString("SegmentedControlTextColor"))
                    .setSettingsTintColor(themeJson.optString("SettingsTintColor"))
                    .setCompanyLogoStyle(themeJson.optString("CompanyLogoStyle"));
        }

        /**
         * Passes the values by position in the constructor's parameter order. A new theme value
         * needs a builder field, a setter, a constructor parameter and the matching position here.
         */
        public RadioTheme build() {
            return new RadioTheme(mobileAppThemeId, notes, backgroundColor, backgroundImage, homeTextViewColor, navigationButtonColor, navigationBackgroundColor, navigationImage,
                    headerTextColor, headerBackgroundColor, listViewTextColor1, listViewTextColor2, listViewTextColor3, listViewDividerColor,
                    socialBarBackgroundColor, bottomBarBackgroundColor, bottomBarTintColor, playerTintColor, playerBackgroundColor, meterColor, meterBackgroundColor,
                    statusBarStyle, segmentedControlColor, segmentedControlTextColor, settingsTintColor, companyLogoStyle);
        }

        /**
         * Like every setter below it, this overwrites any earlier value, including one set by
         * fromJson, and accepts null.
         */
        public ThemeBuilder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public ThemeBuilder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public ThemeBuilder setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public ThemeBuilder setHomeTextViewColor(String homeTextViewColor) {
            this.homeTextViewColor = homeTextViewColor;
            return this;
        }

        public ThemeBuilder setNavigationButtonColor(String navigationButtonColor) {
            this.navigationButtonColor = navigationButtonColor;
            return this;
        }

        public ThemeBuilder setNavigationBackgroundColor(String navigationBackgroundColor) {
            this.navigationBackgroundColor = navigationBackgroundColor;
            return this;
        }

        public ThemeBuilder setNavigationImage(String navigationImage) {
            this.navigationImage = navigationImage;
            return this;
        }

        public ThemeBuilder setHeaderTextColor(String headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        public ThemeBuilder setHeaderBackgroundColor(String headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public ThemeBuilder setListViewTextColor1(String listViewTextColor1) {
            this.listViewTextColor1 = listViewTextColor1;
            return this;
        }

        public ThemeBuilder setListViewTextColor2(String listViewTextColor2) {
            this.listViewTextColor2 = listViewTextColor2;
            return this;
        }

        public ThemeBuilder setListViewTextColor3(String listViewTextColor3) {
            this.listViewTextColor3 = listViewTextColor3;
            return this;
        }

        public ThemeBuilder setListViewDividerColor(String listViewDividerColor) {
            this.listViewDividerColor = listViewDividerColor;
            return this;
        }

        public ThemeBuilder setSocialBarBackgroundColor(String socialBarBackgroundColor) {
            this.socialBarBackgroundColor = socialBarBackgroundColor;
            return this;
        }

        public ThemeBuilder setBottomBarBackgroundColor(String bottomBarBackgroundColor) {
            this.bottomBarBackgroundColor = bottomBarBackgroundColor;
            return this;
        }

        public ThemeBuilder setBottomBarTintColor(String bottomBarTintColor) {
            this.bottomBarTintColor = bottomBarTintColor;
            return this;
        }

        public ThemeBuilder setPlayerTintColor(String playerTintColor) {
            this.playerTintColor = playerTintColor;
            return this;
        }

        public ThemeBuilder setPlayerBackgroundColor(String playerBackgroundColor) {
            this.playerBackgroundColor = playerBackgroundColor;
            return this;
        }

        public ThemeBuilder setMeterColor(String meterColor) {
            this.meterColor = meterColor;
            return this;
        }

        public ThemeBuilder setMeterBackgroundColor(String meterBackgroundColor) {
            this.meterBackgroundColor = meterBackgroundColor;
            return this;
        }

        public ThemeBuilder setStatusBarStyle(String statusBarStyle) {
            this.statusBarStyle = statusBarStyle;
            return this;
        }

        public ThemeBuilder setSegmentedControlColor(String segmentedControlColor) {
            this.segmentedControlColor = segmentedControlColor;
            return this;
        }

        public ThemeBuilder setSegmentedControlTextColor(String segmentedControlTextColor) {
            this.segmentedControlTextColor = segmentedControlTextColor;
            return this;
        }

        public ThemeBuilder setSettingsTintColor(String settingsTintColor) {
            this.settingsTintColor = settingsTintColor;
            return this;
        }

        public ThemeBuilder setCompanyLogoStyle(String companyLogoStyle) {
            this.companyLogoStyle = companyLogoStyle;
            return this;
        }
    }

}
