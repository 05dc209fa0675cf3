/*
 * Tests of the main screen around its pages: which tabs a station gets, the theme colours and page
 * titles, banner rotation and links, and how back steps through screens, tabs and the menu's
 * stack. Stations are varied by editing the served JSON in an AppHarness.station callback, mostly
 * through dropViews. fromSplash stops short of creating MainActivity, so a test can take a
 * timestamp before setup. tap both clicks a view and consumes the activity the click started, so
 * each call sees only its own click.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.model.RadioResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Removes from the first channel's Views every entry whose ViewType matches one of the types;
     * other channels are left as they are. The loop walks backwards so remove(i) never shifts an
     * entry that has not been checked yet. break stops at the first matching type, so a removed
     * index is not read again. Example: Views [Menu, Play, Chart] with types Chart and Menu: i=2
     * removes Chart, i=1 keeps Play, i=0 removes Menu, which leaves [Play].
     */
    static void dropViews(JSONObject result, String... types) throws JSONException {
        JSONArray views = result.getJSONArray("Channels").getJSONObject(0).getJSONArray("Views");
        for (int i = views.length() - 1; i >= 0; i--) {
            for (String type : types) {
                if (views.getJSONObject(i).getString("ViewType").equals(type)) {
                    views.remove(i);
                    break;
                }
            }
        }
    }

    // AppHarness.launch up to the main screen's controller, not yet created
    static ActivityController<MainActivity> fromSplash() {
        AppHarness.server();
        AppHarness.startSplash();
        // peekNextStartedActivity looks without consuming, so getNextStartedActivity below still
        // takes the splash's intent.
        AppHarness.idleUntil("the main screen", () -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        // The controller gets the splash's own intent and extras; the caller decides when to
        // create it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(AppHarness.app()).getNextStartedActivity());
    }

    // Taps the view and returns the link it opened, if any
    static String tap(View view) {
        view.performClick();
        Intent opened = shadowOf(AppHarness.app()).getNextStartedActivity();
        // Null when the click started nothing, for example a banner whose link has not arrived
        // yet.
        if (opened == null) {
            return null;
        }
        // Whatever the click started must be a VIEW intent; its data string is the link.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    /**
     * Returns, in tab order, the resource id each tab icon was made from, so the tab set can be
     * compared as an array.
     */
    private static int[] tabIcons(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tbl);
        int[] icons = new int[tabs.getTabCount()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
        }
        return icons;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    private static int background(MainActivity main, int id) {
        // Assumes a plain ColorDrawable background; any other drawable throws ClassCastException.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void servedStationGetsTheProTabsThemedWithTheirTitles() {
        MainActivity main = AppHarness.launch();
        TabLayout tabs = main.findViewById(R.id.tbl);
        assertEquals("pro", MainActivity.getAppVersionType());
        // The served station has every view, so it gets all four tabs: menu, play, chart and user.
        assertEquals(4, tabs.getTabCount());
        assertArrayEquals(new int[]{R.drawable.ic_ms_menu, R.drawable.ic_play_circle_outline_white_24dp,
                R.drawable.ic_chart_24dp, R.drawable.ic_account_circle_white_24dp}, tabIcons(main));

        assertEquals(Color.parseColor("#1A2340"), background(main, R.id.toolbar));
        assertEquals(Color.parseColor("#1A2340"), background(main, R.id.tbl));
        assertEquals(Color.parseColor("#25305A"), background(main, R.id.play_bar_view));
        assertEquals(Color.parseColor("#3A4470"), background(main, R.id.main_meter_view));

        tabs.getTabAt(2).select();
        assertEquals("Classifica", title(main));
        // The selected tab's icon and the others get different SRC_IN tints.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#FFC83D"), PorterDuff.Mode.SRC_IN), tabs.getTabAt(2).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.SRC_IN), tabs.getTabAt(1).getIcon().getColorFilter());
        tabs.getTabAt(3).select();
        assertEquals("Il mio profilo", title(main));
        tabs.getTabAt(0).select();
        assertEquals("Menu", title(main));
        tabs.getTabAt(1).select();
        assertEquals("Radio Demo", title(main));
    }

    @Test
    public void stationsWithoutChartOrMenuGetTheMenuOrBasicTabs() throws Exception {
        MainActivity menu = AppHarness.mainWith(AppHarness.station(result -> dropViews(result, "Chart")));
        assertEquals("menu", MainActivity.getAppVersionType());
        assertArrayEquals(new int[]{R.drawable.ic_ms_menu, R.drawable.ic_play_circle_outline_white_24dp,
                R.drawable.ic_account_circle_white_24dp}, tabIcons(menu));
        // With the chart gone, play sits at index 1 and is the tab selected at start.
        assertEquals(1, ((TabLayout) menu.findViewById(R.id.tbl)).getSelectedTabPosition());

        MainActivity basic = AppHarness.mainWith(AppHarness.station(result -> dropViews(result, "Chart", "Menu", "News")));
        assertEquals("basic", MainActivity.getAppVersionType());
        assertArrayEquals(new int[]{R.drawable.ic_play_circle_outline_white_24dp,
                R.drawable.ic_account_circle_white_24dp}, tabIcons(basic));
        // With menu, chart and news gone, only play and user remain, and play at index 0 is
        // selected.
        assertEquals(0, ((TabLayout) basic.findViewById(R.id.tbl)).getSelectedTabPosition());
    }

    @Test
    public void bannersShowTheFirstAtOnceAndTheNextAfterTheTimeoutAndOpenTheirLinks() {
        ActivityController<MainActivity> controller = fromSplash();
        // Taken before setup, so the elapsed time below counts from the screen's creation.
        long created = System.currentTimeMillis();
        MainActivity main = controller.setup().get();
        View banner = main.findViewById(R.id.banner_imageview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Each try clicks the banner and consumes what it opened, so the first banner's link is
        // read again below.
        AppHarness.idleUntil("the first banner", () -> tap(banner) != null);
        assertEquals("https://example.com/banner1", tap(banner));

        // Keeps clicking until the opened link ends in banner2, which means the banners have
        // rotated.
        AppHarness.idleUntil("the second banner", () -> tap(banner).endsWith("banner2"));
        // not before the channel's BannerTimeout of 7000 ms
        assertTrue(System.currentTimeMillis() - created >= 7000);
    }

    @Test
    public void oneBannerStillShowsAndOpensItsLinkWhenTheCollectorRunsBeforeItsImageArrives() throws Exception {
        MainActivity main = AppHarness.mainWith(AppHarness.station(result -> {
            JSONArray banners = result.getJSONArray("Banners");
            banners.remove(1);
            // a URL that Picasso has not cached, so the image reaches the banner later, through its Target
            banners.getJSONObject(0).put("ImageUrl", banners.getJSONObject(0).getString("ImageUrl") + "?one");
        }));
        // Asks the JVM for a collection while the image is still pending. Picasso keeps only a
        // weak reference to a Target, so the banner must stay reachable by other means to receive
        // its image and link.
        System.gc();
        View banner = main.findViewById(R.id.banner_imageview);
        AppHarness.idleUntil("the banner", () -> tap(banner) != null);
        assertEquals("https://example.com/banner1", tap(banner));
    }

    @Test
    public void stationWithoutBannersShowsNone() throws Exception {
        MainActivity main = AppHarness.mainWith(AppHarness.station(result -> result.remove("Banners")));
        // Without the Banners key at all, the banner view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());
    }

    private static void back(MainActivity main) {
        // A down followed by an up, as a real key press sends.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHarness.idle(300);
    }

    @Test
    public void backClosesTheScreenThenStepsLeftThenPopsTheMenuThenAsksToExit() {
        MainActivity main = AppHarness.launch();
        TabLayout tabs = main.findViewById(R.id.tbl);
        View pager = main.findViewById(R.id.pager);
        tabs.getTabAt(2).select();
        main.findViewById(R.id.mail_imagebutton).performClick();
        AppHarness.idle(300);
        // The mail screen covers the pager.
        assertEquals(View.GONE, pager.getVisibility());

        main.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
        assertEquals("Classifica", title(main));
        // The on-screen back button returns to the chart tab and its title.
        assertEquals(2, tabs.getSelectedTabPosition());

        back(main);
        // With no screen open, hardware back moves one tab left: 2 to 1, then 1 to 0.
        assertEquals(1, tabs.getSelectedTabPosition());
        back(main);
        assertEquals(0, tabs.getSelectedTabPosition());

        Fragment menu = main.getCurrentFragment();
        main.findViewById(R.id.menu_planning_cardview).performClick();
        AppHarness.idle(300);
        // The planning card pushes onto the menu tab's child back stack, so the next back pops it
        // instead of leaving the tab.
        assertEquals(1, menu.getChildFragmentManager().getBackStackEntryCount());
        back(main);
        assertEquals(0, menu.getChildFragmentManager().getBackStackEntryCount());
        // Popping the menu must not ask to exit.
        assertNull(ShadowDialog.getLatestDialog());

        back(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.exit_dialog_msg), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // Only back on tab 0 with an empty menu stack shows the exit dialog, and the tab stays
        // put.
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
