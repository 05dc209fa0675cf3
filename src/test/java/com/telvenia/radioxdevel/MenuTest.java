/*
 * Tests of the menu tab's four cards and the last songs, news and planning screens they open, plus
 * static helpers that other test classes import. The menu page is a MenuWrapperFragment whose
 * child fragment manager shows one screen in menu_wrapper_anchor: shown reads that screen, and
 * open clicks a card in it and returns the screen that replaced it. played and json read the
 * server's data straight over URL.openStream, outside the app's request queue, so expected values
 * come from the server itself. requests and pull let tests count the app's fetches and trigger a
 * refresh without a real drag.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.adapters.SongsAdapter;
import com.telvenia.radioxdevel.fragments.LastSongsFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.NewsFragment;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu tab: its four cards, last songs, news, and back to the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Set by openMenu; the private helpers read it.
     */
    private MainActivity main;

    @Test
    public void menuShowsItsFourCardsAndBackLeavesThePlaceholderPages() {
        Fragment menu = openMenu();
        assertTrue(main.getPageFragment(MainActivity.menuTabIndex) instanceof MenuWrapperFragment);
        assertTrue(menu instanceof MenuFragment);
        for (int card : new int[] {R.id.menu_last_songs_cardview, R.id.menu_planning_cardview,
                R.id.menu_news_cardview, R.id.menu_podcast_cardview}) {
            // isShown is true only if the card and all its ancestors are visible and attached.
            assertTrue(menu.getView().findViewById(card).isShown());
        }
        assertEquals("Menu", title());

        // Planning and podcast both open a PlanningFragment, and for each one back must bring the
        // menu back.
        for (int card : new int[] {R.id.menu_planning_cardview, R.id.menu_podcast_cardview}) {
            assertTrue(open(card) instanceof MainActivity.PlanningFragment);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppHarness.idle(200);
            assertTrue(shown() instanceof MenuFragment);
        }
    }

    @Test
    public void lastSongsListsWhatTheStreamHasPlayedAndBackReturnsToTheMenu() throws Exception {
        openMenu();
        // Read before the screen opens, so the rows can be compared with the server's list at two
        // moments.
        List<String> playedBefore = played();
        Fragment last = open(R.id.menu_last_songs_cardview);
        assertTrue(last instanceof LastSongsFragment);
        List<String> shown = new ArrayList<>();
        for (View row : rows(last, R.id.last_song_list_recycler_view)) {
            // Joins the two fields with " - " to rebuild the "artist - title" form the server's
            // items use.
            shown.add(text(row, R.id.artist_name) + " - " + text(row, R.id.song_title));
        }
        // The stream may move on to its next song meanwhile
        assertTrue(shown.toString(), shown.equals(playedBefore) || shown.equals(played()));
        assertEquals("Ultimi brani", title());
        assertTrue(main.findViewById(R.id.back_imagebutton).isShown());

        main.findViewById(R.id.back_imagebutton).performClick();
        AppHarness.idle(200);
        assertTrue(shown() instanceof MenuFragment);
        // The back button shows only while a screen is open over the menu.
        assertEquals(View.GONE, main.findViewById(R.id.back_imagebutton).getVisibility());
    }

    @Test
    public void lastSongsPullAsksAgainAndAServerErrorOnlyStopsTheSpinner() throws Exception {
        openMenu();
        Fragment last = open(R.id.menu_last_songs_cardview);
        // Waits for the first load so that recording below starts after it.
        rows(last, R.id.last_song_list_recycler_view);
        SwipeRefreshLayout spinner = last.getView().findViewById(R.id.last_song_list_swipe_refresh_layout);
        List<String> asked = requests();

        pull(spinner);
        AppHarness.idleUntil("the spinner to stop", () -> !spinner.isRefreshing());
        // A pull asks again for the menu item's URL.
        assertTrue(asked.contains(RadioTelveniaApplication.getRadioResult().getMenuItem().url));

        // The same station, with its Menu view pointing at a server that is not there
        RadioResult unreachable = AppHarness.station(result -> {
            for (JSONObject view : AppHarness.views(result)) {
                if (view.getString("ViewType").equals("Menu")) {
                    view.put("Url", "http://127.0.0.1:9/lastsongs");
                }
            }
        });
        // Swaps the app's station, so the next pull goes to the new URL.
        RadioTelveniaApplication.setRadioResult(unreachable, AppHarness.app());
        int before = rows(last, R.id.last_song_list_recycler_view).size();
        pull(spinner);
        AppHarness.idleUntil("the spinner to stop", () -> !spinner.isRefreshing());
        assertTrue(asked.contains("http://127.0.0.1:9/lastsongs"));
        // After the failed request the list keeps its earlier rows.
        assertEquals(before, rows(last, R.id.last_song_list_recycler_view).size());
    }

    @Test
    public void aLastSongsRowRefilledBeforeItsCoverReplyKeepsItsNewSong() throws Exception {
        openMenu();
        // The last songs list fetches each row's song from the server, as LastSongsFragment makes it
        SongsAdapter adapter = new SongsAdapter(new ArrayList<>(Arrays.asList(
                Song.SongBuilder.create("Mira Solenne", "Don't Wait for June").build(),
                Song.SongBuilder.create("Oscar Delmonte", "Notte di Vetro").build())), main, true);
        // The holder is bound by hand, with no list around it.
        SongsAdapter.SongViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        View row = ((RecyclerView.ViewHolder) holder).itemView;
        adapter.onBindViewHolder(holder, 0);
        // The first song's reply waits on the main looper, which does not run meanwhile, and the
        // stopped queue holds the second song's request back: the first reply comes late
        Thread.sleep(1000);
        RadioTelveniaApplication.getRequestQueue().stop();
        // Rebinding the same holder to the second song while the first song's reply is still
        // pending.
        adapter.onBindViewHolder(holder, 1);
        // Runs the main looper, which delivers the first song's late reply to a row that now holds
        // the second song.
        shadowOf(Looper.getMainLooper()).idle();
        row.performClick();
        AppHarness.idle(200);
        // The tap opens nothing: the late reply for the first song must not set what the row
        // plays.
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());

        // A tap plays the row's song once its own reply is in
        RadioTelveniaApplication.getRequestQueue().start();
        // Restarting the queue lets the second song's held request go out; one second allows its
        // reply.
        AppHarness.idle(1000);
        row.performClick();
        AppHarness.idle(200);
        View details = main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
        // The details show the row's current song, not the first one.
        assertEquals("Notte di Vetro", text(details, R.id.song_details_title));
    }

    @Test
    public void newsListsTheFeedWithItalianDatesAndATapOpensTheLink() {
        openMenu();
        Fragment news = open(R.id.menu_news_cardview);
        assertTrue(news instanceof NewsFragment);
        List<View> rows = rows(news, R.id.news_list_recycler_view);
        assertEquals("Notizie", title());

        // The served feed has three items, listed in feed order with their dates written out in
        // Italian.
        assertEquals(3, rows.size());
        assertEquals("Mira Solenne in concerto a Milano", text(rows.get(0), R.id.news_title_textview));
        assertEquals("Martedì 5 marzo 2019", text(rows.get(0), R.id.news_pub_date_textview));
        assertEquals("Radio Demo festeggia dieci anni", text(rows.get(2), R.id.news_title_textview));
        assertEquals("Domenica 3 marzo 2019", text(rows.get(2), R.id.news_pub_date_textview));

        rows.get(1).performClick();
        // A tap starts a VIEW intent for that item's link.
        Intent link = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news/2", link.getDataString());
    }

    // The titles the server says its stream has played, newest first
    private static List<String> played() throws Exception {
        // Fetched afresh on each call, so two calls can differ once the stream moves on.
        JSONArray items = json(RadioTelveniaApplication.getRadioResult().getMenuItem().url).getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    /**
     * Launches a fresh app, switches to the menu tab and returns the screen its container shows.
     */
    private Fragment openMenu() {
        main = AppHarness.launch();
        main.selectPage(MainActivity.menuTabIndex);
        AppHarness.idle(200);
        return shown();
    }

    // What the menu tab's container shows now
    private Fragment shown() {
        return main.getPageFragment(MainActivity.menuTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
    }

    /**
     * Clicks a card in the current screen and returns the screen that follows after the
     * transaction.
     */
    private Fragment open(int card) {
        shown().getView().findViewById(card).performClick();
        AppHarness.idle(200);
        return shown();
    }

    // Helpers that ListsTest and UserTabTest share

    // The list's rows once its adapter has them, laid out tall enough to hold them all
    static List<View> rows(Fragment fragment, int listId) {
        RecyclerView list = fragment.getView().findViewById(listId);
        // Waits until the list has an adapter with at least one item.
        AppHarness.idleUntil("the rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // An exact 1000 by 10000 px size makes the list lay out a child for every item that fits;
        // only laid-out children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View parent, int id) {
        // Casts to TextView, so the id must name a text view inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        // The title lives in the activity's toolbar, so it is looked up from the decor view.
        return text(main.getWindow().getDecorView(), R.id.main_textview_title);
    }

    // A pull that has passed the trigger distance: the layout spins and calls the app's listener
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is a private field, read by reflection; a different field name throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener itself, so the spinner is set first and then
        // onRefresh is called directly. Callers then wait for the app to stop the spinner.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // The URLs the app asks for from now on
    static List<String> requests() {
        List<String> urls = new ArrayList<>();
        // The listener is never removed, so the list keeps growing with every later request.
        // Callers read it after their actions.
        RadioTelveniaApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    static JSONObject json(String url) throws Exception {
        // Reads the whole body as UTF-8 and parses it as one JSON object.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
