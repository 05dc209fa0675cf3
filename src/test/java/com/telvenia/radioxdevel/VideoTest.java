/*
 * Tests the play page's video item: playback, pause with its cover, playing again, muting, and the
 * fullscreen player opened by a button or by turning to landscape. prepare() builds a
 * ShadowMediaPlayer from registered media info and passes it to the view's prepared listener.
 * Icons are matched through the resource id that the drawable shadow recorded. Each test reaches
 * the video through pickVideo, which waits for the autoplayed audio and then picks item 1 in the
 * station picker.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    // Picks the VideoLive item in the play page's station picker
    private static View pickVideo(MainActivity main) {
        // once the autoplayed audio has opened: an open still in flight would play on
        AppHarness.idleUntil("the audio to play", () -> PlaybackTest.state() == com.un4seen.bass.BASS.BASS_ACTIVE_PLAYING);
        // Another 300 ms of idling before the picker opens.
        AppHarness.idle(300);
        main.findViewById(R.id.play_radio_button).performClick();
        ListView stations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Radio Demo TV", stations.getAdapter().getItem(1));
        // Clicks position 1 with id 1. The view argument is null because no row view is needed.
        stations.performItemClick(null, 1, 1);
        AppHarness.idle(300);
        // The play page's root view, where the video widgets are looked up.
        return main.getPageFragment(MainActivity.playTabIndex).getView();
    }

    private static VideoView videoIn(View root, int container) {
        // Takes the container's first child on every call, so after a restart it returns the new
        // VideoView.
        return (VideoView) ((ViewGroup) root.findViewById(container)).getChildAt(0);
    }

    // Robolectric's VideoView has no player: hand its listener a prepared one, as the device would
    private static MediaPlayer prepare(VideoView video) {
        String url = shadowOf(video).getVideoURIString();
        // Registers a 60-second duration with no preparation delay for this URL, so the shadow
        // player can prepare the source synchronously.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.prepare();
        } catch (Exception e) {
            // Any failure while setting up the player fails the test as an assertion.
            throw new AssertionError(e);
        }
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static int icon(View root, int button) {
        // Robolectric records the resource a drawable was created from, so an icon can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoItemPlaysPausesShowingItsCoverPlaysAgainAndMutes() {
        AudioManager audio = (AudioManager) AppHarness.app().getSystemService(Context.AUDIO_SERVICE);
        MainActivity main = AppHarness.launch();
        View page = pickVideo(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_video_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play_audio_layout).getVisibility());
        // the card with the spinner and the cover is laid out 16:9 of its width
        View card = page.findViewById(R.id.play_video_progress_card_view);
        assertTrue(card.getWidth() > 0);
        // The height is the integer 16:9 share of the width; for example, a width of 1080 gives
        // 607.
        assertEquals(card.getWidth() * 9 / 16, card.getHeight());
        // the video, which has no picture size yet, leaves the play/pause button under the card on the page
        View playPause = page.findViewById(R.id.play_video_play_pause_button);
        Rect shown = new Rect();
        assertTrue(playPause.getGlobalVisibleRect(shown));
        // The visible rect must be the button's full height, so the whole button is on screen.
        assertEquals(playPause.getHeight(), shown.height());
        VideoView video = videoIn(page, R.id.play_video_view);
        assertEquals(AppHarness.server().baseUrl() + "/video.m3u8", shadowOf(video).getVideoURIString());

        MediaPlayer player = prepare(video);
        // The prepared listener must start the player.
        assertTrue(player.isPlaying());
        // the info listener is kept by VideoView itself, which Robolectric does not shadow there
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        // Rendering start is reported by hand, and after it the video must show and the button
        // must offer pause.
        info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(video.isShown());
        assertEquals(R.drawable.ic_ms_pause, icon(page, R.id.play_video_play_pause_button));

        video.start(); // the state the device's VideoView reports for the player started above
        page.findViewById(R.id.play_video_play_pause_button).performClick();
        assertEquals(R.drawable.ic_ms_play, icon(page, R.id.play_video_play_pause_button));
        // Pausing must show the play icon and leave the player in State.END, meaning it was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        ImageView cover = page.findViewById(R.id.play_video_card_imageview);
        assertTrue(cover.isShown());
        // The cover shows the station's video bitmap, which is 320 px wide.
        assertEquals(320, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        page.findViewById(R.id.play_video_play_pause_button).performClick();
        assertEquals(R.drawable.ic_ms_pause, icon(page, R.id.play_video_play_pause_button));
        // Playing again must put a new VideoView in the container instead of reusing the old one.
        assertNotSame(video, videoIn(page, R.id.play_video_view));

        page.findViewById(R.id.play_video_volume_button).performClick();
        // Muting must set the music stream to 0 and show the empty-volume icon. Unmuting must
        // restore 7 with the level-3 icon.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(page, R.id.play_video_volume_button));
        page.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, icon(page, R.id.play_video_volume_button));
    }

    @Test
    public void aStopTappedWhileTheVideoPreparesKeepsItStopped() {
        View page = pickVideo(AppHarness.launch());
        VideoView video = videoIn(page, R.id.play_video_view);
        // Stop is clicked before the view is prepared. After 1.6 s, a late prepare must not start
        // the player.
        page.findViewById(R.id.play_video_play_pause_button).performClick();
        AppHarness.idle(1600);
        assertFalse(prepare(video).isPlaying());
        assertEquals(R.drawable.ic_ms_play, icon(page, R.id.play_video_play_pause_button));
    }

    private static void assertOpensTheFullscreenPlayer(Intent intent) {
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The view reaches the fullscreen player as a Serializable extra under the key VideoLive.
        assertEquals("VideoLive", ((RadioView) intent.getSerializableExtra("VideoLive")).viewType);
    }

    @Test
    public void fullscreenButtonAndLandscapeOpenTheFullscreenPlayerWhichPlaysAndStopsTheAudio() {
        // Built through MainScreenTest.fromSplash and kept as a controller, so that it can later
        // deliver a configuration change.
        ActivityController<MainActivity> controller = MainScreenTest.fromSplash().setup();
        View page = pickVideo(controller.get());

        page.findViewById(R.id.play_video_fullscreen_button).performClick();
        AppHarness.idle(300);
        Intent fullscreen = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertOpensTheFullscreenPlayer(fullscreen);

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape must start the fullscreen player a second time.
        controller.configurationChange(landscape);
        assertOpensTheFullscreenPlayer(shadowOf(AppHarness.app()).getNextStartedActivity());

        // The fullscreen activity is built from the intent that the button queued.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, fullscreen).setup().get();
        VideoView video = videoIn(player.getWindow().getDecorView(), R.id.PlayVideoActivity_video_layout);
        assertEquals(AppHarness.server().baseUrl() + "/video.m3u8", shadowOf(video).getVideoURIString());
        // Drains the service stops recorded so far.
        while (shadowOf(AppHarness.app()).getNextStoppedService() != null) {
            // only the stops from here on count
        }
        prepare(video);
        assertTrue(video.isPlaying());
        // Preparing the fullscreen video must stop PlayService.
        assertEquals(PlayFragment.PlayService.class.getName(),
                shadowOf(AppHarness.app()).getNextStoppedService().getComponent().getClassName());
    }
}
