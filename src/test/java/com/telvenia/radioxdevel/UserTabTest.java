/*
 * Tests the user tab, which holds a favorites list and a settings panel under its own tab layout.
 * Each test launches the main screen and can save favorite songs before opening the user page, so
 * the list is built with them. Assertions read rows, cards and switches from the page fragment and
 * from the FavoriteFragment found by its tag. Swipes reach the RecyclerView as raw touch events,
 * and favorites are compared through RadioTelveniaApplication's list. The h1000dp qualifier gives
 * a screen 1000 dp tall.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.MenuTest.rows;
import static com.telvenia.radioxdevel.MenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The user tab: the favorites and the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UserTabTest {

    /**
     * The running test's activity. openUserTab or the test sets it, and the helpers below read
     * views and fragments from it.
     */
    private MainActivity main;

    @Test
    public void userTabListsTheSavedFavoritesAndSwitchesToTheSettings() {
        UserFragment user = openUserTab("Lanterns on the Bay", "Paper Comets");
        TabLayout tabs = user.getView().findViewById(R.id.user_tab_layout);
        assertEquals(2, tabs.getTabCount());
        // Tab 0 is the favorites tab, labelled with the app's Italian string.
        assertEquals("Preferiti", tabs.getTabAt(0).getText());
        // With favorites saved, the empty-list card must be hidden.
        assertEquals(View.GONE, favorites().getView().findViewById(R.id.favorite_msg_card_view).getVisibility());
        // rows comes from MenuTest. Favorites are listed in the order they were saved, so row 1
        // holds the second title.
        List<View> rows = rows(favorites(), R.id.favorite_list_recycler_view);
        assertEquals(2, rows.size());
        assertEquals("Paper Comets", text(rows.get(1), R.id.song_title));

        // Selecting tab 1 must swap the content for the settings. selectTab(0) then goes back
        // through the fragment's own method rather than a tab click.
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, user.getView().findViewById(R.id.user_content).getVisibility());
        assertEquals(View.VISIBLE, user.getView().findViewById(R.id.user_settings).getVisibility());
        user.selectTab(0);
        assertEquals(View.VISIBLE, user.getView().findViewById(R.id.user_content).getVisibility());
        assertEquals(View.GONE, user.getView().findViewById(R.id.user_settings).getVisibility());
    }

    @Test
    public void withoutFavoritesTheEmptyListCardShows() {
        openUserTab();
        assertEquals(View.VISIBLE, favorites().getView().findViewById(R.id.favorite_msg_card_view).getVisibility());
    }

    @Test
    public void swipeLeftRemovesAFavoriteAndUndoPutsItBackInItsPlace() {
        openUserTab("One", "Two", "Three");
        RecyclerView list = favorites().getView().findViewById(R.id.favorite_list_recycler_view);
        // Waits until all three rows are attached, so that getChildAt(1) is the second song.
        AppHarness.idleUntil("the rows", () -> list.getChildCount() == 3);
        View second = list.getChildAt(1);
        // Swipes at the vertical centre of the second row; for example, a top of 100 and a height
        // of 80 give y = 140.
        swipeLeft(list, second.getTop() + second.getHeight() / 2f);
        AppHarness.idle(1000);
        assertEquals(Arrays.asList("One", "Three"), titles());
        assertEquals(2, list.getAdapter().getItemCount());

        // The undo action lives in the snackbar on the window's decor view, not in the list.
        View undo = main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Annulla", ((TextView) undo).getText().toString());
        undo.performClick();
        AppHarness.idle(500);
        // Undo must put the song back at index 1, not at the end.
        assertEquals(Arrays.asList("One", "Two", "Three"), titles());
        assertEquals("Two", text(rows(favorites(), R.id.favorite_list_recycler_view).get(1), R.id.song_title));
    }

    @Test
    public void settingSwitchesShowAndSaveWhatMainActivityReads() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHarness.app());
        // Autoplay is stored off before launch, so its switch must start unchecked, while the
        // meter switch must start checked.
        prefs.edit().putBoolean(AppHarness.app().getString(R.string.sp_key_settings_autoplay), false).commit();
        openUserTab();
        SwitchCompat autoplay = main.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = main.findViewById(R.id.settings_meter_switch);
        assertFalse(autoplay.isChecked());
        assertTrue(meter.isChecked());

        // One click flips each switch. The activity's getters must follow, and the true default
        // passed to getBoolean shows that false was really written.
        autoplay.performClick();
        meter.performClick();
        assertTrue(main.isAutoPlayEnabled());
        assertFalse(main.isMeterEnabled());
        assertFalse(prefs.getBoolean(main.getString(R.string.sp_key_settings_meter), true));
    }

    @Test
    public void withoutLiveAudioMetadataTheUserTabHasOnlyTheSettings() throws Exception {
        main = AppHarness.launch();
        // Every view of the station gets MetadataEnabled 0. Setting this result after launch but
        // before the user page opens makes the tab be built from it.
        RadioResult noMetadata = AppHarness.station(result -> {
            for (JSONObject view : AppHarness.views(result)) {
                view.put("MetadataEnabled", 0);
            }
        });
        RadioTelveniaApplication.setRadioResult(noMetadata, AppHarness.app());
        main.selectPage(MainActivity.userTabIndex);
        AppHarness.idle(200);

        View user = main.getPageFragment(MainActivity.userTabIndex).getView();
        TabLayout tabs = user.findViewById(R.id.user_tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Impostazioni", tabs.getTabAt(0).getText());
        assertEquals(View.VISIBLE, user.findViewById(R.id.user_settings).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.user_content).getVisibility());
        // No FavoriteFragment may be added when only the settings show.
        assertNull(favorites());
    }

    // Launches, saves these songs as favorites before the user tab is built, and opens it
    private UserFragment openUserTab(String... favoriteTitles) {
        main = AppHarness.launch();
        for (String title : favoriteTitles) {
            // Each title is saved as a favorite with the same fixed artist, in argument order.
            Song.SongBuilder.create("Radio Demo Artist", title).build().addToFavorites(main);
        }
        main.selectPage(MainActivity.userTabIndex);
        // 200 ms of idling lets the page and its child fragment be built before they are looked
        // up.
        AppHarness.idle(200);
        return (UserFragment) main.getPageFragment(MainActivity.userTabIndex);
    }

    private Fragment favorites() {
        return main.getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
    }

    private static List<String> titles() {
        return RadioTelveniaApplication.getFavoriteSongs().stream().map(song -> song.title).collect(Collectors.toList());
    }

    // A finger drawn from right to left across the row at y
    private static void swipeLeft(View list, float y) {
        long start = SystemClock.uptimeMillis();
        // Starts 10 px in from the right edge and moves left in 10 steps, each a tenth of the
        // start x, 10 ms apart, ending at x 0. With a 400 px list, from is 390 and step 3 lands at
        // 273. The UP follows 10 ms after the last move.
        float from = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, from - from * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 0, y, 0));
    }
}
