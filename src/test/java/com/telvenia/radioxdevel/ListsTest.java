/*
 * Robolectric tests for the chart tab, the song details screen that a chart row or the play logo
 * opens, and the list adapters when they are bound by hand. Most tests launch the app through
 * AppHarness and then wait with idle or idleUntil before asserting. The field main holds the
 * activity of the current test and the private helpers read it, so openChart or AppHarness must
 * set it first. Rows, texts, pulls and request recording come from MenuTest's static helpers.
 * requests records only URLs queued after it is called, so each count covers only the actions that
 * follow it.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.MenuTest.pull;
import static com.telvenia.radioxdevel.MenuTest.requests;
import static com.telvenia.radioxdevel.MenuTest.rows;
import static com.telvenia.radioxdevel.MenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.adapters.FavoritesAdapter;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.adapters.SongsAdapter;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.model.News;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The chart tab, and the song details that a tap on a song opens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Set by openChart or by the test itself. JUnit makes a new instance for each test, so nothing
     * carries over between tests.
     */
    private MainActivity main;

    @Test
    public void chartListsTheServerChartWithPositionsAndCovers() {
        List<View> rows = openChart();
        // rows lays the list out tall enough that all six chart songs the server returns become
        // child views.
        assertEquals(6, rows.size());
        assertEquals("1", text(rows.get(0), R.id.favorite_item_pos_textview));
        assertEquals("Don't Wait for June", text(rows.get(0), R.id.song_title));
        assertEquals("Mira Solenne", text(rows.get(0), R.id.artist_name));
        assertEquals("6", text(rows.get(5), R.id.favorite_item_pos_textview));
        assertEquals("Static Hearts", text(rows.get(5), R.id.song_title));

        // Until the cover arrives, and if it fails, the row shows the launcher icon
        ImageView cover = rows.get(0).findViewById(R.id.song_cover);
        // The wait ends only once the cover holds a drawable that was not made from the launcher
        // icon resource.
        AppHarness.idleUntil("the cover", () -> cover.getDrawable() != null
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.mipmap.ic_launcher);
    }

    @Test
    public void chartIsKeptForAMinuteUnlessPulled() throws Exception {
        openChart();
        // Counted as an exact string, so this must match the chart fragment's URL in full,
        // including the limit.
        String chart = AppHarness.server().baseUrl() + "/chart/top?limit=20";
        // Recording starts after the first load, so the counts below include only later fetches.
        List<String> asked = requests();

        leaveAndReturnToTheChart();
        // The view is rebuilt inside the helper, yet no fetch happens: the chart is kept within
        // the minute.
        assertEquals(0, Collections.frequency(asked, chart));

        SwipeRefreshLayout spinner = main.getPageFragment(MainActivity.chartTabIndex).getView()
                .findViewById(R.id.chart_list_swipe_refresh_layout);
        pull(spinner);
        AppHarness.idleUntil("the spinner to stop", () -> !spinner.isRefreshing());
        // A pull fetches again even within the minute.
        assertEquals(1, Collections.frequency(asked, chart));

        // 61000 ms is past the minute, so the next return to the chart must fetch, which brings
        // the count to 2.
        AppHarness.idle(61000);
        leaveAndReturnToTheChart();
        assertEquals(2, Collections.frequency(asked, chart));
    }

    @Test
    public void aTapOnAChartSongShowsItsDetailsOverThePagerAndBackClosesThem() {
        View row = openChart().get(1);
        row.performClick();
        // Gives the details fragment transaction time to run before the anchor is read.
        AppHarness.idle(200);
        SongDetailsFragment details = shownDetails();
        assertEquals("Notte di Vetro", text(details.getView(), R.id.song_details_title));
        assertEquals("Oscar Delmonte", text(details.getView(), R.id.song_details_artist));
        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());

        // A song from a list has its own heart, which saves it
        details.getView().findViewById(R.id.song_details_heart_button).performClick();
        // Compared through Song equality on a freshly built song with the same artist and title.
        assertEquals(Song.SongBuilder.create("Oscar Delmonte", "Notte di Vetro").build(),
                RadioTelveniaApplication.getFavoriteSongs().get(0));

        main.findViewById(R.id.back_imagebutton).performClick();
        AppHarness.idle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        // The back button both restores the pager and hides the details container.
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
    }

    @Test
    public void aTapOnThePlayLogoShowsTheSongPlayingOnceOneIsKnown() {
        main = AppHarness.launch();
        View logo = main.getPageFragment(MainActivity.playTabIndex).getView().findViewById(R.id.logo_radio);
        // PlayFragment.currentSong is static and is filled by the now-playing lookup, so the tap
        // must wait for it.
        AppHarness.idleUntil("the song playing", () -> PlayFragment.currentSong != null);
        logo.performClick();
        AppHarness.idle(200);
        View details = shownDetails().getView();
        assertEquals(PlayFragment.currentSong.title, text(details, R.id.song_details_title));
        // Unlike details opened from a list, the playing song's details hide the heart.
        assertEquals(View.GONE, details.findViewById(R.id.song_details_heart_button).getVisibility());

        main.findViewById(R.id.back_imagebutton).performClick();
        AppHarness.idle(200);
        // As before the now-playing lookup has answered
        PlayFragment.currentSong = null;
        logo.performClick();
        AppHarness.idle(200);
        // With no known song, the tap leaves the details container hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
    }

    @Test
    public void listsShowTheItemsTheyAreGivenAndARefilledRowOnlyItsOwnSong() throws Exception {
        // The station callback changes nothing; this test only needs an activity to pass to the
        // adapters.
        main = AppHarness.mainWith(AppHarness.station(result -> { }));
        // A bare parent for onCreateViewHolder; the rows are never attached to a list.
        ViewGroup parent = new FrameLayout(main);

        // The last songs: a title without " - ", such as a jingle, is the artist alone
        SongsAdapter lastSongs = new SongsAdapter(new ArrayList<>(), main);
        // parseSongTitles makes one song for each entry in items, so the two titles give two rows.
        lastSongs.setItems(Song.parseSongTitles(new JSONObject(
                "{\"items\":[{\"title\":\"Mira Solenne - Don't Wait for June\"},{\"title\":\"Radio Demo\"}]}")));
        assertEquals(2, lastSongs.getItemCount());
        SongsAdapter.SongViewHolder songRow = lastSongs.onCreateViewHolder(parent, 0);
        lastSongs.onBindViewHolder(songRow, 1);
        // Position 1 is the jingle, and its whole title lands in the artist field.
        assertEquals("Radio Demo", text(((RecyclerView.ViewHolder) songRow).itemView, R.id.artist_name));

        // The chart: a row refilled with a song without label or position shows neither
        FavoritesAdapter chart = new FavoritesAdapter(new ArrayList<>(), main);
        chart.setItems(new ArrayList<>(Arrays.asList(
                Song.SongBuilder.create("Mira Solenne", "Don't Wait for June").setAlbum("Summer Letters").setCurPos("1")
                        .setTrendImage(AppHarness.server().baseUrl() + "/img/trend_up.png").build(),
                Song.SongBuilder.create("Radio Demo", "Jingle").build())));
        assertEquals(2, chart.getItemCount());
        FavoritesAdapter.FavoriteViewHolder chartRow = chart.onCreateViewHolder(parent, 0);
        View row = ((RecyclerView.ViewHolder) chartRow).itemView;
        // One holder is bound twice. Binding position 1 after position 0 checks that values left
        // by the first song are cleared, not kept.
        chart.onBindViewHolder(chartRow, 0);
        assertEquals("Summer Letters", text(row, R.id.label_name));
        chart.onBindViewHolder(chartRow, 1);
        // After the first bind this held "Summer Letters"; the second song has no album, so it
        // must be empty.
        assertEquals("", text(row, R.id.label_name));
        assertEquals("", text(row, R.id.favorite_item_pos_textview));

        // The news: an item without a picture is listed too
        NewsAdapter news = new NewsAdapter(new ArrayList<>(), main);
        // The single feed item has a title and a date but no picture field.
        news.setItems(News.parseFeed(new JSONObject(
                "{\"rss\":{\"channel\":{\"item\":[{\"title\":\"Senza foto\",\"pubDate\":\"Tue, 05 Mar 2019\"}]}}}")));
        assertEquals(1, news.getItemCount());
        NewsAdapter.NewsViewHolder newsRow = news.onCreateViewHolder(parent, 0);
        news.onBindViewHolder(newsRow, 0);
        assertEquals("Senza foto", text(((RecyclerView.ViewHolder) newsRow).itemView, R.id.news_title_textview));
    }

    /**
     * Launches a fresh app, switches to the chart tab and returns its rows once they exist. It
     * also sets main for the rest of the test.
     */
    private List<View> openChart() {
        main = AppHarness.launch();
        main.selectPage(MainActivity.chartTabIndex);
        AppHarness.idle(200);
        return rows(main.getPageFragment(MainActivity.chartTabIndex), R.id.chart_list_recycler_view);
    }

    // Two tabs away the pager drops the chart's view; coming back builds it again
    private void leaveAndReturnToTheChart() {
        Fragment chart = main.getPageFragment(MainActivity.chartTabIndex);
        View before = chart.getView();
        // Tab order is menu, play, chart, user. Going from chart through play to menu moves two
        // tabs away, then the loop returns to chart.
        for (int tab : new int[] {MainActivity.playTabIndex, MainActivity.menuTabIndex, MainActivity.chartTabIndex}) {
            main.selectPage(tab);
            AppHarness.idle(200);
        }
        // Proves that the view was really rebuilt, so a zero request count means the kept chart
        // was used.
        assertNotEquals(before, chart.getView());
    }

    private SongDetailsFragment shownDetails() {
        // Checked first so a hidden container fails here rather than at the cast.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_anchor_point).getVisibility());
        return (SongDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }
}
