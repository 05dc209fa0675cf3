/*
 * Robolectric tests of the play page's audio playback. Each test drives the buttons on the play
 * page and the play bar, then checks the BASS channel state behind PlayFragment's channel handle.
 * Each test gets its main screen from AppHarness, and several first turn autoplay off in the
 * default shared preferences so that only a click starts the stream. The error cases point the
 * station's first view at an /offline URL or clear the active network. They then search
 * Robolectric's record of shown dialogs for the play page's error message. The other tests cover
 * the now-playing lookup, the station picker and the level meter.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Writes a boolean under the key named by the given string resource. commit() stores it
     * synchronously, so the value is in place before a launch that follows reads it.
     */
    static void setPreference(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putBoolean(AppHarness.app().getString(key), value).commit();
    }

    /**
     * The channel's activity as BASS reports it, for example BASS_ACTIVE_STOPPED or
     * BASS_ACTIVE_PLAYING. VideoTest also waits on it.
     */
    static int state() {
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
    }

    @Test
    public void playPageAndPlayBarButtonsStartAndStopTheStream() {
        // With autoplay off, the channel is stopped at launch, so only the button can start it.
        setPreference(R.string.sp_key_settings_autoplay, false);
        MainActivity main = AppHarness.launch();
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        main.findViewById(R.id.play_play_pause_button).performClick();
        // Checked straight after the click, before any idling, so the click itself must set the
        // buffering flag.
        assertTrue(PlayFragment.buffering);
        // The wait ends only when the channel plays and the spinner has gone, so the buffering
        // view must have been hidden as well.
        AppHarness.idleUntil("playing", () -> state() == BASS.BASS_ACTIVE_PLAYING
                && main.findViewById(R.id.play_circle_progress_bar).getVisibility() == View.GONE);
        // Robolectric's NotificationManager shadow counts posted notifications, and at least one
        // must be up while the stream plays.
        assertTrue(shadowOf(main.getSystemService(android.app.NotificationManager.class)).size() > 0);

        // A second click on the same button stops the stream, and 200 ms of idling lets the stop
        // take effect before the state is read.
        main.findViewById(R.id.play_play_pause_button).performClick();
        AppHarness.idle(200);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        // The play bar's button must restart the stream by itself, without the play page's button.
        main.findViewById(R.id.playbar_play_pause_button).performClick();
        AppHarness.idleUntil("playing from the play bar", () -> state() == BASS.BASS_ACTIVE_PLAYING);
    }

    @Test
    public void aStreamThatCannotOpenShowsWhyInADialog() throws Exception {
        setPreference(R.string.sp_key_settings_autoplay, false);
        // The station's first view gets a stream URL on the server's /offline path, so opening it
        // must fail.
        MainActivity main = AppHarness.mainWith(AppHarness.station(result ->
                AppHarness.views(result).get(0).put("StreamUrl", AppHarness.server().baseUrl() + "/offline")));

        main.findViewById(R.id.play_play_pause_button).performClick();
        AppHarness.idleUntil("the error dialog", () -> errorMessage(main) != null);
        // The dialog must give the offline reason, and the failed open must leave the channel
        // stopped.
        assertTrue(errorMessage(main).contains(main.getString(R.string.radio_offline_msg)));
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        // The reset clears the recorded dialogs, so errorMessage sees only those shown after this
        // point.
        ShadowDialog.reset();
        // With no active network, the open fails for another reason, and the dialog must ask the
        // user to check the connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.play_play_pause_button).performClick();
        // the open fails before the main looper runs the buffering view that the open asked for
        Thread.sleep(500);
        AppHarness.idleUntil("the error dialog", () -> errorMessage(main) != null);
        assertTrue(errorMessage(main).contains(main.getString(R.string.splash_dialog_check_connection_msg)));

        // so a tap after the error opens the stream again, and tells again why it cannot play
        ShadowDialog.reset();
        main.findViewById(R.id.play_play_pause_button).performClick();
        AppHarness.idleUntil("the error dialog", () -> errorMessage(main) != null);
    }

    // The message of the play page's error dialog, once it shows; the application's own fetch,
    // pointed at nothing, may show its retry dialog after it
    private static String errorMessage(MainActivity main) {
        // Scans every dialog recorded since the last ShadowDialog.reset and returns the first
        // whose message starts with the can't-play text. A dialog without a message view counts as
        // empty text, and null means no such dialog has shown yet.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            String text = message == null ? "" : String.valueOf(message.getText());
            if (text.startsWith(main.getString(R.string.cant_play_error_msg))) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void theStreamTitleIsLookedUpAndShownOnThePlayPageAndThePlayBar() {
        MainActivity main = AppHarness.launch();
        // Waits until the cover is set, then idles 1.5 s more so the text views are filled before
        // they are read.
        AppHarness.idleUntil("the cover", () -> PlayFragment.currentCover != null);
        AppHarness.idle(1500);
        // The stream's metadata tag must contain the resolved song as "artist - title". The tag is
        // also the assertion message, so a failure prints it.
        String tag = (String) BASS.BASS_ChannelGetTags(PlayFragment.getChannelHandle(), BASS.BASS_TAG_META);
        assertTrue(tag, tag.contains(PlayFragment.currentSong.artist + " - " + PlayFragment.currentSong.title));
        assertTrue(PlayFragment.currentSong.success);
        assertEquals(PlayFragment.currentSong.artist, text(main, R.id.play_artist_text_view));
        assertEquals(PlayFragment.currentSong.title, text(main, R.id.play_title_text_view));
        assertEquals(PlayFragment.currentSong.artist, text(main, R.id.playbar_artist_text_view));
        assertEquals(PlayFragment.currentSong.title, text(main, R.id.playbar_title_text_view));
        // The logo view carries the cover as its tag, so it must equal currentCover.
        assertEquals(PlayFragment.currentCover, main.findViewById(R.id.logo_radio).getTag());
    }

    @Test
    public void theStationPickerListsTheLiveItemsAndSwitchesToTheChosenOne() {
        MainActivity main = AppHarness.launch();
        // Autoplay is on here, so the test waits for the stream before it opens the picker.
        AppHarness.idleUntil("playing", () -> state() == BASS.BASS_ACTIVE_PLAYING);

        main.findViewById(R.id.play_radio_button).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = picker.getListView();
        // The picker must list two live items, and index 1 is the video item.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Radio Demo TV", items.getAdapter().getItem(1));
        // Picking the video item must show the video layout, hide the audio one and stop the audio
        // channel.
        shadowOf(items).performItemClick(1);
        AppHarness.idle(500);

        assertTrue(PlayFragment.getVideoFlag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_video_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.play_audio_layout).getVisibility());
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
    }

    @Test
    public void theMeterFollowsPlaybackAndItsSetting() throws Exception {
        MainActivity main = AppHarness.launch();
        ProgressBar left = main.findViewById(R.id.db_level_progress_bar_left);
        ProgressBar right = main.findViewById(R.id.db_level_progress_bar_right);
        View playButton = main.findViewById(R.id.play_play_pause_button);
        AppHarness.idleUntil("playing", () -> state() == BASS.BASS_ACTIVE_PLAYING);
        // the meter started by onResume samples the stopped channel for half a second
        Thread.sleep(600);
        // Stop, then start again, so that a new meter run samples a channel that is playing.
        playButton.performClick();
        playButton.performClick();
        // Both channel bars must rise above zero while the stream plays.
        AppHarness.idleUntil("the meter", () -> left.getProgress() > 0 && right.getProgress() > 0);

        playButton.performClick();
        // Stopping must bring both bars back to zero.
        AppHarness.idleUntil("the meter to stop", () -> left.getProgress() == 0 && right.getProgress() == 0);

        // With the meter setting off, a fresh start followed by 500 ms of playing must leave the
        // left bar at zero.
        setPreference(R.string.sp_key_settings_meter, false);
        playButton.performClick();
        AppHarness.idleUntil("playing", () -> state() == BASS.BASS_ACTIVE_PLAYING);
        Thread.sleep(500);
        assertEquals(0, left.getProgress());
    }
}
