/*
 * Tests of the play page's actions: volume from the slider, the keys and the play bar panel; the
 * notification and its actions; the favorites heart and snackbar; sharing; and a destroyed
 * PlayService ignoring foreground broadcasts. Autoplay is switched off through PlaybackTest's
 * setPreference before launch when a test needs no song. launchWithSong waits for the static
 * PlayFragment.currentCover before going on. Playback state is read through PlaybackTest.state,
 * which is compared with BASS constants.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.PlaybackTest.setPreference;
import static com.telvenia.radioxdevel.PlaybackTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Song;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PlayPageActionsTest {

    private static MainActivity launchWithSong() {
        MainActivity main = AppHarness.launch();
        // currentCover is static and shared, and its being set is what this helper treats as the
        // song being known.
        AppHarness.idleUntil("the song", () -> PlayFragment.currentCover != null);
        AppHarness.idle(1500);
        return main;
    }

    @Test
    public void theSliderTheVolumeKeysAndThePlayBarPanelSetTheMusicVolume() {
        // Set before launch so the page starts without playing.
        setPreference(R.string.sp_key_settings_autoplay, false);
        MainActivity main = AppHarness.launch();
        AudioManager audio = main.getSystemService(AudioManager.class);

        main.findViewById(R.id.play_volume_button).performClick();
        SeekBar slider = main.findViewById(R.id.play_volume_seek_bar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // a drag: the page lets the first change after its view was made pass
        slider.setProgress(3);
        // The slider's second change reaches the stream volume: 4.
        slider.setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One key press is one step: 4 becomes 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        main.selectPage(MainActivity.chartTabIndex);
        AppHarness.idle(500);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume keys work from any tab: 5 becomes 4 on the chart tab.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View panel = main.findViewById(R.id.playbar_volume_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The play bar swaps its info for the volume panel.
        assertEquals(View.GONE, main.findViewById(R.id.playbar_info_layout).getVisibility());
        AppHarness.idle(1500);
        // The panel is still there after 1.5 s and hides only later, when the info comes back.
        assertEquals(View.VISIBLE, panel.getVisibility());
        AppHarness.idleUntil("the panel to hide", () -> panel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.playbar_info_layout).getVisibility());
    }

    /**
     * Finds the action by its title, takes the intent saved in its PendingIntent and runs
     * NotificationIntentService with it as a started service. It then idles one second. A missing
     * title fails with AssertionError.
     */
    private static void notificationAction(Notification notification, String name) {
        for (Notification.Action action : notification.actions) {
            if (action.title.equals(name)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
                AppHarness.idle(1000);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    @Test
    public void theNotificationShowsTheSongAndItsActionsWorkOnThePlayPage() {
        MainActivity main = launchWithSong();
        Song song = PlayFragment.currentSong;
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(366);
        // The notification's title carries the artist and its text the song title.
        assertEquals(song.artist, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(song.title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);

        notificationAction(notification, "favorite");
        assertTrue(RadioTelveniaApplication.getFavoriteSongs().contains(song));

        // Saved before muting, so the second volume action can be checked to restore it.
        int volume = MainActivity.currentVolume;
        notificationAction(notification, "volume");
        // The first volume action mutes the music stream, and the second restores the saved level.
        assertEquals(0, main.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        notificationAction(notification, "volume");
        assertEquals(volume, main.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        notificationAction(notification, "play");
        // The play action toggles: the first press stops and the second plays again.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        notificationAction(notification, "play");
        AppHarness.idleUntil("playing again", () -> state() == BASS.BASS_ACTIVE_PLAYING);

        // a tap reopens the app: the main screen when it is there, else from the splash
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationPlayerActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<NotificationPlayerActivity> inTask = Robolectric.buildActivity(NotificationPlayerActivity.class, tap);
        // Not the task root means the app is already open, so the tap brings MainActivity to the
        // front.
        shadowOf(inTask.get()).setIsTaskRoot(false);
        inTask.create();
        Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // A fresh activity is the task root, so the tap starts the app from the splash.
        Robolectric.buildActivity(NotificationPlayerActivity.class, tap).create();
        assertEquals(SplashActivity.class.getName(), shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDestroyedPlayServiceNoLongerTakesTheForegroundBroadcasts() {
        MainActivity main = AppHarness.launch();
        ServiceController<PlayFragment.PlayService> earlier =
                Robolectric.buildService(PlayFragment.PlayService.class).create().startCommand(0, 1);
        earlier.destroy();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.telvenia.lombardiaradiotv.startforeground"));
        AppHarness.idle(200);
        // No foreground notification means the destroyed service no longer received the broadcast.
        assertNull(shadowOf(earlier.get()).getLastForegroundNotification());
    }

    @Test
    public void theHeartAddsAndRemovesTheSongAndTheSnackbarLeadsToTheFavorites() {
        MainActivity main = launchWithSong();
        Song song = PlayFragment.currentSong;
        // Favorites are stored under this key in the default shared preferences and are checked by
        // song title.
        String key = main.getString(R.string.sp_key_favorite_songs);

        main.findViewById(R.id.play_heart_button).performClick();
        assertTrue(RadioTelveniaApplication.getFavoriteSongs().contains(song));
        AppHarness.idle(300);
        // The save is checked after a short idle.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString(key, "").contains(song.title));

        main.findViewById(R.id.snackbar_action).performClick();
        AppHarness.idle(500);
        // The snackbar's action leads to the user tab and shows its content.
        assertEquals(MainActivity.userTabIndex, main.getViewPager().getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_content).getVisibility());

        main.findViewById(R.id.play_heart_button).performClick();
        // A second tap on the heart removes the song, and the stored value loses its title.
        assertFalse(RadioTelveniaApplication.getFavoriteSongs().contains(song));
        AppHarness.idle(300);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getString(key, "").contains(song.title));
    }

    @Test
    public void shareSendsTheStationNameOrTheSongsShortLink() throws Exception {
        setPreference(R.string.sp_key_settings_autoplay, false);
        MainActivity main = AppHarness.launch();
        main.findViewById(R.id.play_share_button).performClick();
        Intent chooser = shadowOf(AppHarness.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With no song yet, the shared text is the message followed by the station name.
        assertEquals(main.getString(R.string.share_msg_1) + " Radio Demo", share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.play_play_pause_button).performClick();
        AppHarness.idleUntil("the song", () -> PlayFragment.currentCover != null);
        main.findViewById(R.id.play_share_button).performClick();
        // With a song, the share waits until the chooser is started, so the test polls for it.
        AppHarness.idleUntil("the share chooser", () -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        share = shadowOf(AppHarness.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        HttpURLConnection shortLink = (HttpURLConnection) new URL(share.getStringExtra(Intent.EXTRA_TEXT)).openConnection();
        // Redirects are not followed, so the short link's own 302 and its Location header can be
        // read.
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(302, shortLink.getResponseCode());
        // Only the first word of the title is matched, so spaces and their encoding in the URL do
        // not matter.
        assertTrue(shortLink.getHeaderField("Location").contains("title=" + PlayFragment.currentSong.title.split(" ")[0]));
    }
}
