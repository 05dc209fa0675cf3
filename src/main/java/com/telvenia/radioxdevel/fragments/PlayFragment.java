/*
 * Plays a station's live audio through the BASS library and its live video through a VideoView,
 * and keeps this page, the activity's play bar and the notification in step with what is playing.
 * A chosen station goes through playSelected and then playItem. Audio starts in togglePlayback,
 * which either starts PlayService or calls openStream; UrlOpener then opens the URL on a worker
 * thread, attaches BASS syncs and starts pollRunnable to follow the channel state. Stream tags
 * read by updateMetadata feed a Volley track lookup, and its reply loads a cover with Picasso and
 * ends in setCoverBitmap, which animates the logo and refreshes the texts. The channel handle,
 * current song, cover and play flags are static, so PlayService and other classes can read them
 * without holding this instance.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.ImageDownloader;
import com.telvenia.radioxdevel.utils.LogoRotateAnimation;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement PlayerControls, or onAttach throws. The code also casts it to
 * MainActivity in several places and looks up the play-bar views in its layout, so this fragment
 * only works inside that activity.
 */
public class PlayFragment extends Fragment {

    public static final String TAG = "PlayFragment";

    /**
     * Set in onAttach and set to null in onDetach. Autoplay checks, notification refreshes, page
     * switching and the level meter all go through it.
     */
    public PlayerControls radioInterface;

    /**
     * The station logo, the current cover and the song are static, so a recreated view or another
     * class sees the last values. A null currentCover means the station logo is shown in place of
     * a cover.
     */
    public static Bitmap defaultLogo;
    public static Bitmap currentCover;
    public static Song currentSong;

    /**
     * The station name and slogan stand in for artist and title whenever no song text is known: in
     * refreshTrackInfo, in updateMetadata's fallbacks and in shareTrack's test for a real song.
     */
    public static String stationSlogan = "";
    public static String stationName = "";

    /**
     * True while a video item is the selected station; onResume takes its video branch or its
     * audio branch by this flag.
     */
    public static Boolean videoFlag = false;
    public static Boolean flagB = false;
    /**
     * Set by startVideo and read in the VideoView's onPrepared: true there starts playback, while
     * false leaves the prepared video stopped. A stop during preparation and a playback error both
     * clear it.
     */
    public static Boolean videoPending = false;
    public static final Integer blurSampling = 1;
    /**
     * Set by PlayService.onStartCommand and cleared by stopAudioAndService. When it is true,
     * togglePlayback opens the stream directly; otherwise it starts the service, which opens the
     * stream itself.
     */
    public static Boolean serviceRunning = false;

    /**
     * True from a start request until showPlaying or showStopped runs. togglePlayback counts it as
     * active, so a tap while a stream is still opening stops it instead of opening a second one.
     */
    public static Boolean buffering = false;
    /**
     * Handle of the current BASS stream. Only UrlOpener writes it, and only for the newest
     * request; it is 0 after a failed create.
     */
    private static int channelHandle;

    private AppCompatTextView titleBarText;

    private FrameLayout videoFrame;
    private CardView videoProgressCard;
    private CardView videoCard;
    private ProgressBar videoProgressBar;
    LinearLayout audioLayout;
    LinearLayout videoLayout;

    private AppCompatImageButton videoChannelButton;
    private AppCompatImageButton videoPlayPauseButton;
    private ProgressBar videoCircleProgress;
    private AppCompatImageButton videoFullscreenButton;
    private AppCompatImageButton videoVolumeButton;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton radioButton;

    public AppCompatImageButton heartButton;

    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private ProgressBar circleProgress;

    private AppCompatImageButton barPlayPauseButton;
    private ProgressBar barCircleProgress;
    private AppCompatImageButton barVolumeButton;

    private TextView artistText;
    private TextView titleText;
    private TextView barArtistText;
    private TextView barTitleText;

    private AppCompatImageView logoImage;
    private AppCompatImageView barLogoImage;
    private Drawable defaultLogoDrawable;
    private final String radioLogoTag = "radioLogoTag";
    /**
     * Both are set by playItem when the audio station changes. pendingSwitch makes
     * restorePlayerState load the new station's name, URL and images. wasActive records whether
     * the old stream was playing, so onResume can restart the new one.
     */
    private Boolean pendingSwitch = false;
    private Boolean wasActive = false;

    private Bitmap defaultCoverBitmap = null;
    Drawable savedLogoDrawable;
    /**
     * The hide thread started by showVolumeBar runs until 3 s have passed since
     * lastVolumeChangeTime, so every change recorded here or in the seek bar listener postpones
     * the hiding. volumeHideRunning keeps that thread single.
     */
    private Boolean volumeHideRunning = false;
    private long lastVolumeChangeTime;
    /**
     * Guards the single marquee thread; clearing it, as onDetach does, makes the thread return at
     * its next check.
     */
    private Boolean marqueeRunning = false;
    /**
     * While true, setCoverBitmap only refreshes the texts and starts no new animation. It is
     * cleared when each animation ends, by onPause, by UrlOpener when a stream starts, and on the
     * early returns that skip the animation.
     */
    private Boolean logoAnimating = false;
    /**
     * Set while a metadata read runs and cleared 500 ms later, so calls to updateMetadata inside
     * that window skip the tag read.
     */
    private Boolean metaBusy = false;

    /**
     * Limits toggleVideo to one delayed stop at a time.
     */
    private Boolean videoToggleBusy = false;
    /**
     * Reset to true each time the view is built. Outside the basic version, the volume seek bar
     * listener uses it to let one progress change pass without touching the system volume.
     */
    private Boolean creatingView = true;

    /**
     * playItem leaves one of these set and the other null: a video item sets currentVideoItem and
     * clears lastItem, and a new audio item does the reverse. updateMetadata and
     * restorePlayerState also read lastItem.
     */
    private RadioView currentVideoItem;
    private RadioView lastItem;

    /**
     * The player handed over in the VideoView's onPrepared. stopVideo stops, releases and clears
     * it; while it is null, stopVideo only resets the video controls.
     */
    MediaPlayer mediaPlayer;
    private VideoView videoView;

    /**
     * Created on the thread that constructs the fragment. pollRunnable is posted here from the
     * stall sync and from UrlOpener, which run on other threads, and it runs on this handler's
     * looper.
     */
    Handler handler = new Handler();

    /**
     * Built in initBass. It stays null when the station list has no live audio, because initBass
     * returns before building it.
     */
    Runnable pollRunnable;
    /**
     * Every UrlOpener.open takes the next streamCounter value under lock. After the slow stream
     * create, only the opener whose value still equals streamCounter keeps its stream.
     */
    Object lock = new Object();
    int streamCounter;
    /**
     * Counts consecutive polls that found the channel neither playing nor stopped. pollRunnable
     * resets it on either of those states and when it reopens the stream.
     */
    double stallCount = 0;

    private String argParam1;
    private String argParam2;

    private String streamUrl;

    private View rootView;

    /**
     * BASS calls these syncs on its own threads, so the ones that touch views hand their work to
     * the UI thread. They are kept in fields so the same objects serve every stream.
     */
    BASS.SYNCPROC metaSync;
    BASS.SYNCPROC stallSync;
    BASS.SYNCPROC downloadSync;
    BASS.SYNCPROC endSync;
    BASS.DOWNLOADPROC downloadProc;

    /**
     * The Volley listeners and the Picasso target are built once in the constructor and reused for
     * every request. The target needs a strong reference such as this field, because Picasso keeps
     * only a weak one to it.
     */
    private Response.Listener<JSONObject> infoCallback;
    private Response.ErrorListener infoErrorCallback;
    private Response.Listener<String> shareCallback;
    private Response.ErrorListener shareErrorCallback;
    private Target coverCallback;

    /**
     * All callbacks are created here, before any view exists. The ones that touch views assume
     * onCreateView has bound them by the time they fire.
     */
    public PlayFragment() {
        coverCallback = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "coverUrl 3a");
                // A loaded bitmap replaces the logo. A null one, like a failed load, falls back to
                // the station logo through setCoverBitmap(null).
                if (bitmap != null) {
                    Log.d(TAG, "coverUrl 3b");
                    setCoverBitmap(bitmap);
                } else {
                    setCoverBitmap(null);
                }
            }

            @Override
            public void onBitmapFailed(Drawable placeHolderDrawable) {
                setCoverBitmap(null);
                Log.d(TAG, "coverUrl 3c failded " + placeHolderDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d(TAG, "coverUrl 3d");
            }
        };

        metaSync = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                // Runs on a BASS thread. The tag read and the lookup are moved to the UI thread
                // because they change text views.
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "dometa 2");
                        updateMetadata();
                    }
                });
            }
        };

        stallSync = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                Log.d(TAG, "mtimer step5a");
                // A data value of 0 is the stall; other values are ignored here. Once the channel
                // plays again, the poll scheduled here shows the playing state.
                if (data == 0) {
                    // stream stalled: poll its state again
                    Log.d(TAG, "mtimer step5b");
                    handler.postDelayed(pollRunnable, 100);
                }
            }
        };

        downloadSync = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                Log.d(TAG, "mtimer step7a");
                // On a 0 report the stream is opened again from streamUrl on a new thread, which
                // replaces channelHandle and frees the old stream.
                if (data == 0) {
                    Log.d(TAG, "mtimer step7b");
                    openStream();
                }
            }
        };

        endSync = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                Log.d(TAG, "mtimer step6");
                // The end of the stream moves the page to its stopped state on the UI thread. The
                // stream was created with auto-free, so BASS releases it once it ends.
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback();
                    }
                });
            }
        };

        // Receives each downloaded block and does nothing with it.
        downloadProc = new BASS.DOWNLOADPROC() {
            @Override
            public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            }
        };

        infoCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                try {
                    // currentSong is replaced before the cover is handled, so the texts refreshed
                    // by setCoverBitmap show the new song even if its cover fails to load.
                    Song song = Song.fromJson(response);
                    currentSong = song;
                    if (song != null) {
                        String coverUrl = song.coverUrl;
                        Log.d(TAG, "coverUrl song " + song);
                        Log.d(TAG, "coverUrl 1 " + coverUrl);
                        // The literal string "null" marks a song without a cover. A coverUrl that
                        // is itself null throws here and is handled by the catch below.
                        if (!coverUrl.equals("null")) {
                            Log.d(TAG, "coverUrl 2");
                            // The return means setCoverBitmap runs once, from coverCallback,
                            // rather than once for the song and again for its cover.
                            Picasso.with(getContext()).load(coverUrl).into(coverCallback);
                            return;
                        }
                        Log.d(TAG, "no coverUrl 1");
                    } else {
                        Log.d(TAG, "no coverUrl 2");
                    }
                    setCoverBitmap(null);
                } catch (NullPointerException | JSONException e) {
                    Log.e(TAG, e.toString());
                    Log.d(TAG, "no coverUrl 4");
                    // A reply that cannot be parsed clears the song, so the texts fall back to the
                    // station name and slogan and the station logo returns.
                    currentSong = null;
                    setCoverBitmap(null);
                }
            }
        };

        infoErrorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                    // A failed lookup keeps whatever song was already set but shows the station
                    // logo.
                    setCoverBitmap(null);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        shareCallback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "Get Response " + response.toString());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // extract the shortened url from the JSON response
                    int start = response.indexOf("shortUrl\":\"") + 11;
                    // Trace: for the reply {"shortUrl":"a\/b"}, shortUrl is found at index 2, so
                    // start is 13. The substring up to the closing quote and brace is a\/b, and
                    // removing every backslash gives a/b, which is shared as plain text.
                    String shareBody = response.substring(start, response.indexOf("\"}", start)).replaceAll("\\\\", "");
                    Log.d(TAG, "shareBody " + shareBody);
                    share.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // Any exception while reading the reply or starting the chooser is logged, and
                    // nothing is shared.
                    startActivity(Intent.createChooser(share, getString(R.string.share_msg)));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        shareErrorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Carries one message into a Runnable. showError subclasses it and shows the message in its
     * own run; this base run does nothing.
     */
    class MessageRunnable implements Runnable {
        Object message;

        MessageRunnable(Object msg) {
            message = msg;
        }

        @Override
        public void run() {

        }
    }

    // New instance
    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    public static int getChannelHandle() {
        return channelHandle;
    }

    public static Boolean getVideoFlag() {
        return videoFlag;
    }

    public static void setVideoFlag(Boolean flag) {
        videoFlag = flag;
    }

    /**
     * Cancels notification id 366, the same id PlayService passes to startForeground, which
     * removes the playback notification.
     */
    public static void cancelNotification(Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Integer.valueOf("366"));
    }

    /**
     * Dispatches on viewType: only "AudioLive" and "VideoLive" items are played, and a null or
     * other item is ignored. A live video with autoplay goes straight to onVideoLiveSelected;
     * without autoplay it is only shown stopped.
     */
    private void playSelected(RadioView item) {
        if (item != null) {
            Boolean autoStart;

            // For audio the autoplay setting is passed on, but playItem's audio branch does not
            // read the flag. Whether the new station starts is decided later by onResume, from
            // wasActive and autoplay.
            if (item.viewType.equals("AudioLive")) {
                autoStart = radioInterface.isAutoPlayEnabled();
            } else if (item.viewType.equals("VideoLive")) {
                if (radioInterface.isAutoPlayEnabled()) {
                    onVideoLiveSelected(item);
                    return;
                } else {
                    autoStart = false;
                }
            } else {
                // Other item types are not played
                return;
            }

            playItem(item, autoStart);
        }

        return;
    }

    /*
     Metodo chiamato al cambio di canale o ad inizio riproduzione
     */
    private void playItem(RadioView item, Boolean videoAutoPlay) {

        // Switches the page to the given item. A video item stops audio, lays out the video card
        // and, when videoAutoPlay is true, builds a new VideoView and starts loading the stream.
        // An audio item only records the switch and stops both players; the new URL is read later
        // by restorePlayerState.
        if (item.viewType.equals("VideoLive")) {
            // Nuovo tipo di item a video
            stopAudioAndService();
            // Audio and its service are stopped first and then any earlier video, so at most one
            // player runs after the switch.
            stopVideo();

            // Turn on video flag
            setVideoFlag(true);

            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);

            // Show progress bar and hide video card view
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            // Gives the card a 16:9 box from its measured width: a card 320 px wide gets 320 * 9 /
            // 16 = 180 px of height. Before layout getWidth is 0, so the height is 0 too; this is
            // why onCreateView posts restorePlayerState when there is no audio.
            videoProgressCard.getLayoutParams().height = (int) ((double) videoProgressCard.getWidth() * 9 / 16);
            // The video card takes the same place, so a video without a picture size yet does not
            // grow it past the page.
            videoCard.getLayoutParams().height = videoProgressCard.getLayoutParams().height;

            videoCard.setVisibility(View.INVISIBLE);

            refreshVideoVolumeIcon();

            // Clearing lastItem makes any audio station chosen later count as a change in the
            // audio branch below.
            lastItem = null;

            this.currentVideoItem = item;

            // The background bitmap is taken from the station config once and kept for later
            // blurs.
            if (defaultCoverBitmap == null) {
                defaultCoverBitmap = RadioTelveniaApplication.getRadioResult().getBackgroundBitmap();
            }
            try {
                // Blurry works asynchronously. Out-of-memory errors from blurring a large bitmap
                // are caught along with other failures, so they only cost the background.
                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCoverBitmap).into((AppCompatImageView) rootView.findViewById(R.id.logo_bg));
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            // The station title also goes to the activity's title bar.
            stationName = this.currentVideoItem.viewTitle;
            AppCompatTextView defaultTitleText = (AppCompatTextView) Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
            defaultTitleText.setText(stationName);

            // Without autoplay no VideoView is created; the card shows the stopped state and the
            // video cover.
            if (!videoAutoPlay) {
                showVideoStopped();
                return;
            }

            final String url = item.streamUrl;

            LinearLayout playVideoView;

            playVideoView = (LinearLayout) rootView.findViewById(R.id.play_video_view);
            // A fresh VideoView is built each time and replaces any earlier one in the container,
            // so listeners from an earlier item do not stay attached. canPause is overridden to
            // report true.
            videoView = new VideoView(getContext()) {
                public boolean canPause() {
                    return true;
                }
            };
            // clear existing videoview
            playVideoView.removeAllViews();
            playVideoView.addView(videoView);

            // handle errors returned by the video playback
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true tells MediaPlayer the error is handled, so it does not go on to
                // call a completion listener.
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "mVideoView onError ");
                    String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                    // show connection error dialog
                    if (!ImageDownloader.isNetworkAvailable(getContext())) {
                        errorMessage += getString(R.string.splash_dialog_check_connection_msg);
                    }
                    showError(errorMessage);
                    stopVideo();
                    // Cleared so that a later onPrepared leaves the failed video stopped.
                    videoPending = false;
                    return true;
                }
            });

            videoView.setVideoURI(Uri.parse(url));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Stored so stopVideo and toggleVideo can reach the player. Until this runs,
                    // mediaPlayer stays null and stopVideo only resets the controls.
                    mediaPlayer = mp;
                    // A stop tapped while the video was still preparing clears videoPending.
                    if (videoPending) {
                        videoPending = false;
                        showVideoBuffering();
                        mp.start();
                    } else {
                        showVideoStopped();
                    }

                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Rendering start and buffering end show the picture; buffering start shows
                    // the spinner over the progress card.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoPlaying();
                    }

                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoBuffering();
                    }

                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoPlaying();
                    }

                    // With no network the video stops and an error is shown. With a network it is
                    // rebuilt from scratch, because startVideo goes through playItem and creates a
                    // new VideoView.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                        // show connection error dialog
                        if (!ImageDownloader.isNetworkAvailable(getContext())) {
                            String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n" + getString(R.string.splash_dialog_check_connection_msg);
                            showError(errorMessage);
                            stopVideo();
                        } else {
                            stopVideo();
                            startVideo();
                        }
                    }

                    if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }

                    if (MediaPlayer.MEDIA_ERROR_IO == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }

                    if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }

                    if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }

                    // Returning false reports the info as not handled.
                    return false;
                }
            });


        } else { // audio item
            // Choosing the station already held in lastItem does nothing; the comparison uses
            // RadioView.equals.
            if (!item.equals(lastItem)) {

                // Turn off video flag
                setVideoFlag(false);

                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                videoProgressCard.setVisibility(View.VISIBLE);
                videoProgressBar.setVisibility(View.VISIBLE);
                videoCard.setVisibility(View.INVISIBLE);

                lastItem = item;

                currentVideoItem = null;

                // The old stream's state is read before stopPlayback below, which would leave it
                // stopped.
                pendingSwitch = true;
                if (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING) {
                    wasActive = true;
                } else {
                    wasActive = false;
                }

                // Both players are stopped here. The new station's URL only reaches streamUrl when
                // restorePlayerState runs, and this class calls that from onCreateView.
                stopVideo();
                stopPlayback();

                radioInterface.refreshPages();
            }
        }
    }

    // Request track information based on track's title and artist
    private void lookupTrackInfo(String artist, String title) {

        // The title views show the looking-for message until the lookup answers. showBuffering
        // checks for this message to report the buffering as complete.
        titleText.setText(R.string.buffering_msg_looking_for);
        barTitleText.setText(R.string.buffering_msg_looking_for);
        String mGetUrl = UrlBuilder.buildTrackInfoUrl(artist, title);
        Log.d(TAG, "GetUrl " + mGetUrl);

        // The reply goes to infoCallback or infoErrorCallback, and both end in setCoverBitmap.
        RadioTelveniaApplication.addJsonObjectRequest(mGetUrl, infoCallback, infoErrorCallback);

    }

    /**
     * With live audio, applies a pending station switch: name, slogan, stream URL, logo and
     * background come from the config and lastItem. The first call picks the primary live item.
     * Without live audio, it plays the primary live item through playSelected instead.
     */
    private void restorePlayerState() {
        RadioResult config = RadioTelveniaApplication.getRadioResult();
        if (config.hasAudioLive()) {
            // If no last item yet, take the default one and switch to it
            if (lastItem == null) {
                lastItem = config.getPrimaryLiveItem();
                pendingSwitch = true;
            }

            if (pendingSwitch) {
                pendingSwitch = false;
                stationSlogan = config.getSlogan();
                // A title given as the string "null" keeps the earlier station name.
                if (!lastItem.viewTitle.equals("null")) {
                    stationName = lastItem.viewTitle;
                }
                // openStream reads this URL, so this is where a switched station takes effect for
                // audio.
                streamUrl = lastItem.streamUrl;

                // Load restore data
                defaultLogo = config.getLogoBitmap();
                defaultCoverBitmap = config.getBackgroundBitmap();
                defaultLogoDrawable = new BitmapDrawable(getResources(), defaultLogo);

                // Stations without metadata hide the favorite heart, and no line in this class
                // shows it again.
                if (!lastItem.metadataEnabled) {
                    heartButton.setVisibility(View.INVISIBLE);
                }
            }

        } else {
            playSelected(config.getPrimaryLiveItem());
        }
    }

    /**
     * A song is shared only when it came from a successful lookup and its texts are neither empty
     * nor the station fallbacks. Its share URL is Base64 encoded and sent to the shortener, whose
     * reply opens the chooser. Otherwise the station name is shared with a fixed message; when the
     * name is empty or "null", nothing is shared.
     */
    private void shareTrack() {
        String urlToShare = null;
        if ((currentSong != null) &&
                (!currentSong.title.equals("")) &&
                (!currentSong.title.equals(stationSlogan)) &&
                (!currentSong.artist.equals("")) &&
                (!currentSong.artist.equals(stationName)) &&
                (true == currentSong.success)
                ) {
            // Share both title and artist
            urlToShare = UrlBuilder.buildShareUrl("366", currentSong.artist, currentSong.title, currentSong.coverUrl);
            Log.d(TAG, "urlToShare1 " + urlToShare);
            // Base64.DEFAULT wraps long output and ends it with a newline; the encoded text goes
            // to buildShortUrl unchanged.
            urlToShare = Base64.encodeToString(urlToShare.getBytes(), Base64.DEFAULT);
            Log.d(TAG, "urlToShare2 " + urlToShare);
            fetchShareUrl(urlToShare);
        } else if (!stationName.equals("") && !stationName.equals("null")) {
            // Share the radio name
            String sharedMessage = getString(R.string.share_msg_1);
            String radioName = stationName;

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, sharedMessage + " " + radioName);

            startActivity(Intent.createChooser(share, getString(R.string.share_msg)));
        }

    }

    private void showVolumeSlider() {
        showVolumeBar(true);
    }

    /**
     * Writes artist and title into both the page and the play bar, using the station name and
     * slogan for missing values. It then sets the heart from the song's favorite state and asks
     * the host to rebuild the notification.
     */
    private void refreshTrackInfo() {
        String artist = null;
        String title = null;
        if (PlayFragment.currentSong != null) {
            try {
                artist = PlayFragment.currentSong.artist;
                title = PlayFragment.currentSong.title;
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
        // Missing song fields fall back to the station: its name in the artist view and its
        // slogan in the title view.
        if (artist == null) {
            artist = PlayFragment.stationName;
        }
        if (title == null) {
            title = PlayFragment.stationSlogan;
        }

        artistText.setText(artist);
        barArtistText.setText(artist);

        titleText.setText(title);
        barTitleText.setText(title);

        // Deselecting stops the marquee scrolling; startMarquee selects the views again later.
        artistText.setSelected(false);
        titleText.setSelected(false);
        barArtistText.setSelected(false);
        barTitleText.setSelected(false);

        if (PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }

        radioInterface.refreshNotification();
    }

    /**
     * Keeps at most one delayed buffering check pending.
     */
    private Boolean refreshPending = false;

    // Refresh the track info if it still shows the buffering message after 3 seconds
    private void scheduleRefresh() {
        // After 3 s, if the artist text still contains the buffering check string, the texts are
        // rewritten from the current song. The flag is cleared in finally, so a failure there does
        // not block later checks.
        if (!refreshPending) {
            refreshPending = true;
            // new Handler() binds to the calling thread's looper, so this method must be called on
            // a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String artistText = PlayFragment.this.artistText.getText()
                                .toString();
                        if (artistText.contains(getString(R.string.buffering_check)))
                            refreshTrackInfo();
                    } finally {
                        refreshPending = false;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Stops the scrolling now. A single background thread then waits 10 s and alternates: it
     * selects all four text views for 30 s so long texts scroll, then deselects them and selects
     * them again at once, which restarts the scroll every 30 s. A second call while the thread
     * runs only deselects the views, and the thread selects them again on its next cycle.
     */
    private void startMarquee() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        barArtistText.setSelected(false);
        barTitleText.setSelected(false);

        if (!marqueeRunning) {
            marqueeRunning = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        marqueeRunning = false;
                        return;
                    }
                    for (; ; ) {
                        if (!marqueeRunning)
                            return;
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            public void run() {
                                artistText.setSelected(true);
                                titleText.setSelected(true);
                                barArtistText.setSelected(true);
                                barTitleText.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                            break;
                        }
                        try {
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);
                                    barArtistText.setSelected(false);
                                    barTitleText.setSelected(false);
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                            break;
                        }

                    }
                    marqueeRunning = false;
                    return;
                }
            }).start();
        }
    }

    /**
     * Only large screens are resized. The cover takes its size from dimension resources, and the
     * video cards take 75% of the smallest screen width in landscape, or that width less 32 dp in
     * portrait. For a smallest width of 600 dp, that is dpToPx(600) * 0.75 in landscape and
     * dpToPx(568) in portrait.
     */
    private void updateLayoutSize() {
        if (radioInterface.isLargeScreen()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoImage.getLayoutParams().height = dimen;
                logoImage.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = (int) (ImageDownloader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (ImageDownloader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoImage.getLayoutParams().height = dimen;
                logoImage.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = (ImageDownloader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32));
                videoProgressCard.getLayoutParams().width = (ImageDownloader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32));
            }

            // The height uses the width the card had at its last layout, not the width set just
            // above, which applies only after the next layout pass.
            videoProgressCard.getLayoutParams().height = (int) ((double) videoProgressCard.getWidth() * 9 / 16);
        }
    }

    /**
     * The video cover shown on the stopped card comes from the station config.
     */
    private void updateVideoCover() {
        Bitmap videoCover = RadioTelveniaApplication.getRadioResult().getVideoBitmap();
        ((AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview)).setImageBitmap(videoCover);
    }

    /**
     * The shortener's reply goes to shareCallback, which extracts the short URL and opens the
     * share chooser.
     */
    private void fetchShareUrl(String encodedUrl) {
        String mGetUrl = UrlBuilder.buildShortUrl(encodedUrl);
        Log.d(TAG, "GetUrl " + mGetUrl);

        RadioTelveniaApplication.addStringRequest(mGetUrl, shareCallback, shareErrorCallback);
    }

    /**
     * Shows a short snackbar with the launcher icon beside its text. Its action switches to page 3
     * and selects the first tab of the user page; a missing page fragment is only logged.
     */
    private void showFavoriteSnack(Boolean added) {
        Snackbar snackbar = Snackbar.make(rootView, added ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);
        TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        snackText.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        snackText.setGravity(Gravity.CENTER_VERTICAL);
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioInterface.selectPage(3);
                try {
                    ((UserFragment) radioInterface.getPageFragment(MainActivity.userTabIndex)).selectTab(0);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * Inflates the page, binds its views and the activity's play-bar views, wires the buttons and
     * applies the station state. Playback state is not set here; onResume sets it from the BASS
     * channel.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);
        // Without live audio, the video layout is shown from the start.
        if (!RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            audioLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        creatingView = true;

        titleBarText = (AppCompatTextView) Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

        videoFrame = (FrameLayout) rootView.findViewById(R.id.play_video_frame_layout);

        videoProgressCard = (CardView) rootView.findViewById(R.id.play_video_progress_card_view);

        videoCard = (CardView) rootView.findViewById(R.id.play_video_card_view);

        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.play_video_card_progress_bar);

        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleVideo();
                return false;
            }
        });

        // Video channel
        videoChannelButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_channel_button);

        // With at most one live item the station picker has nothing to switch to, so its button is
        // hidden; the same test hides radioButton below.
        if (RadioTelveniaApplication.getRadioResult().getLiveItems().size() <= 1) {
            videoChannelButton.setVisibility(View.INVISIBLE);
        }

        videoChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                showStationPicker(view);

            }
        });

        videoPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideo();
            }
        });

        videoCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_video_circle_progress_bar);

        videoFullscreenButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFullscreen();
            }
        });

        // Volume button
        videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoMute();
            }
        });

        // Share button
        shareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTrack();
            }
        });

        // Radio button
        radioButton = (AppCompatImageButton) rootView.findViewById(R.id.play_radio_button);

        if (RadioTelveniaApplication.getRadioResult().getLiveItems().size() <= 1) {
            radioButton.setVisibility(View.INVISIBLE);
        }

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                showStationPicker(view);
            }
        });

        // Embedded logo image in play tab
        logoImage = (AppCompatImageView) rootView.findViewById(R.id.logo_radio);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSong != null) {
                    radioInterface.setCurrentSong(currentSong, false);
                }
            }
        });
        // On small screens with a visible banner, the logo shrinks by the banner height in both
        // directions, so it stays square.
        if (!radioInterface.isLargeScreen() &&
                radioInterface.isBannerVisible()) {
            logoImage.getLayoutParams().height -= MainActivity.bannerHeight;
            logoImage.getLayoutParams().width -= MainActivity.bannerHeight;
        }
        logoImage.setImageDrawable(defaultLogoDrawable);

        artistText = (TextView) rootView.findViewById(R.id.play_artist_text_view);

        titleText = (TextView) rootView.findViewById(R.id.play_title_text_view);

        heartButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        playPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playOrPause();
            }
        });

        circleProgress = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.tintProgressBar(circleProgress, MainActivity.tabBarColor);

        volumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcon(volumeButton);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumeSlider();
            }
        });
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);

        volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        // A change sets the system music volume, stores it in MainActivity.currentVolume and
        // refreshes the volume icons. It also resets lastVolumeChangeTime, which keeps the slider
        // visible for another 3 s.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While creatingView is set outside the basic version, one change only clears the
                // flag and leaves the system volume as it is. The progress set above happens
                // before this listener is attached.
                if (creatingView && (!MainActivity.isBasicVersion())) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                } else {
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                    lastVolumeChangeTime = SystemClock.uptimeMillis();
                    MainActivity.currentVolume = progress;
                    ((MainActivity) getActivity()).refreshVolumeIcon();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        /*
         * Play bar layout elements
         */
        barPlayPauseButton = (AppCompatImageButton) Objects.requireNonNull(getActivity()).findViewById(R.id.playbar_play_pause_button);
        // The play-bar views belong to the activity's layout, not this page, so they are found
        // through getActivity() and tinted with the play-bar color.
        barPlayPauseButton.setColorFilter(MainActivity.playBarTintColor, PorterDuff.Mode.SRC_IN);

        barCircleProgress = (ProgressBar) getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.tintProgressBar(barCircleProgress, MainActivity.tabBarColor);

        barVolumeButton = (AppCompatImageButton) getActivity().findViewById(R.id.playbar_volume_button);
        barVolumeButton.setColorFilter(MainActivity.playBarTintColor, PorterDuff.Mode.SRC_IN);

        barArtistText = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view);
        barArtistText.setTextColor(MainActivity.playBarTintColor);

        barTitleText = (TextView) getActivity().findViewById(R.id.playbar_title_text_view);
        barTitleText.setTextColor(MainActivity.playBarTintColor);

        barLogoImage = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);

        barPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playOrPause();
            }
        });

        // Without audio, restore the state once the view is laid out
        if (RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            restorePlayerState();
        } else {
            // Posting defers the restore until the view is laid out, so playSelected and playItem
            // measure a real card width for the 16:9 height instead of 0.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    restorePlayerState();
                }
            });
        }

        // Init bass
        initBass();

        return rootView;
    }

    /**
     * Rejects a host that does not implement PlayerControls with a RuntimeException. The
     * radioInterface set here is used by nearly every other method.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PlayerControls) {
            radioInterface = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    /**
     * Receives each new cover, or its absence, and decides how to show it. It skips the change
     * when the same image is already shown, updates the play bar at once when the bar is visible,
     * and sets the images directly while the app is paused. Otherwise it runs LogoRotateAnimation
     * and swaps the images partway through. Each path ends in refreshTrackInfo.
     */
    void setCoverBitmap(Bitmap bitmap) {

        // Every cover update schedules the 3 s check that replaces a leftover buffering message.
        scheduleRefresh();

        Log.d(TAG, "rotateLogo 1");

        // Stored before the checks below, so onResume shows this cover even when no animation runs
        // now.
        PlayFragment.currentCover = bitmap;

        // During an animation the new cover is not drawn. The running animation swaps in the
        // bitmap it captured, and this one appears at the next onResume or cover update.
        if (logoAnimating) {
            Log.d(TAG, "rotateLogo 2 don't turn");
            refreshTrackInfo();
            return;
        }
        logoAnimating = true;

        if (bitmap == null) {
            // A null cover needs no animation when the station logo is already shown, which the
            // tag string marks.
            if ((logoImage.getTag() != null) &&
                    logoImage.getTag().equals("radioLogoTag")) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshTrackInfo();
                logoAnimating = false;
                return;
            }
        } else {
            // The same bitmap already in the logo needs no animation. This cast expects the logo's
            // drawable to be a BitmapDrawable.
            if (((BitmapDrawable) logoImage.getDrawable()).getBitmap().equals(bitmap)) {
                Log.d(TAG, "rotateLogo 4 don't turn");
                refreshTrackInfo();
                logoAnimating = false;
                return;
            }
        }
        Log.d(TAG, "rotateLogo 5");

        // When the play bar is visible, its texts and logo are updated at once. Execution
        // continues, so the page logo is still changed below.
        if (((LinearLayout) getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            // update playbar
            refreshTrackInfo();
            if (barLogoImage != null) {
                if (bitmap != null) {
                    barLogoImage.setImageBitmap(bitmap);
                } else {
                    barLogoImage.setImageBitmap(defaultLogo);
                }
            }
            logoAnimating = false;
        }

        // While the app is paused no animation runs; the images are set directly.
        if (radioInterface.isAppPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            if (bitmap != null) {
                Log.d(TAG, "rotateLogo appIsInPause 2");
                logoImage.setImageBitmap(bitmap);
            } else {
                Log.d(TAG, "rotateLogo appIsInPause 3");
                logoImage.setImageBitmap(defaultLogo);
            }
            refreshTrackInfo();
            logoAnimating = false;
            return;
        }

        final CardView logoCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view);

        // LogoRotateAnimation turns the logo card, and the images are swapped partway through so
        // the change happens mid-turn.
        Animation coverUpdateAnimation = new LogoRotateAnimation();
        coverUpdateAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation arg0) {
                Log.d(TAG, "rotateLogo 8 end");

                // update playbar
                refreshTrackInfo();

                logoAnimating = false;
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
                // swap the images when the animation is 70% done
                Handler handler = new Handler();
                // The delay is 70% of the animation length, cut to whole milliseconds: a 1000 ms
                // animation swaps at 700 ms.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        AppCompatImageView bgImage;
                        bgImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
                        if (bitmap != null) {
                            logoImage.setImageBitmap(bitmap);
                            // Tagging with the bitmap removes the station-logo marker, so a later
                            // null cover animates back to the logo.
                            logoImage.setTag(bitmap);

                            // update playbar
                            barLogoImage.setImageBitmap(bitmap);

                            try {
                                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(bitmap).into(bgImage);
                            } catch (Exception | OutOfMemoryError e) {
                                Log.e(TAG, e.toString());
                            }
                            Log.d(TAG, "rotateLogo 6 bitmap not null");
                        } else {
                            logoImage.setImageBitmap(defaultLogo);
                            // The null-cover check at the top of setCoverBitmap compares against
                            // this tag.
                            logoImage.setTag("radioLogoTag");

                            // update playbar
                            barLogoImage.setImageBitmap(defaultLogo);

                            try {
                                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCoverBitmap).into(bgImage);
                            } catch (Exception | OutOfMemoryError e) {
                                Log.e(TAG, e.toString());
                            }
                            Log.d(TAG, "rotateLogo 7 bitmap null");
                        }

                    }
                }, (long) (coverUpdateAnimation.getDuration() * 0.7));
            }

        });

        logoCard.startAnimation(coverUpdateAnimation);
    }

    /**
     * Only "VideoLive" items are taken; the item becomes the current video, and startVideo builds
     * and loads it.
     */
    public void onVideoLiveSelected(RadioView item) {
        if (item.viewType.equals("VideoLive")) {
            currentVideoItem = item;
            startVideo();
        }
    }

    /*
     Starts or stops the audio stream; when starting and asked to,
     restores the volume if it is muted
      */
    public void togglePlayback(Boolean raiseMutedVolume) {
        // Stops when BASS reports any state except stopped or paused, or when a start is still
        // buffering; otherwise it starts. buffering is set before the start, so a second tap
        // before the stream opens stops it. When raiseMutedVolume is true, restoreVolume raises a
        // muted volume.
        int mActive = BASS.BASS_ChannelIsActive(channelHandle);
        if ((mActive != BASS.BASS_ACTIVE_STOPPED && mActive != BASS.BASS_ACTIVE_PAUSED)
                || buffering) {
            stopPlayback();
        } else {
            buffering = true;
            // Once PlayService runs, the stream is opened here. The first start goes through the
            // service, whose onStartCommand opens it.
            if (serviceRunning) {
                openStream();
            } else {
                startPlayService();
            }

            if (raiseMutedVolume == true) {
                restoreVolume();
            }
        }
    }

    /**
     * The play buttons start playback without touching a muted volume.
     */
    public void playOrPause() {
        togglePlayback(false);
    }

    /**
     * Toggles the favorite through updateFavoriteButton and shows a snackbar for the change.
     */
    public void toggleFavorite() {
        updateFavoriteButton(true);
    }

    /**
     * Muting saves the current level in volumeBeforeMute and sets 0; unmuting restores that level.
     * At 7, one tap gives 0 with 7 saved, and the next tap gives 7. The play bar switches from its
     * volume layout back to its info layout, and the seek bar hides.
     */
    public void toggleMute() {
        Integer updateVolume = MainActivity.currentVolume;
        if (MainActivity.currentVolume != 0) {
            MainActivity.volumeBeforeMute = MainActivity.currentVolume;
            updateVolume = 0;
        } else {
            updateVolume = MainActivity.volumeBeforeMute;
        }
        MainActivity.currentVolume = updateVolume;

        ((LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);

        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        ((MainActivity) getActivity()).refreshVolumeIcon();
    }

    /**
     * Only a muted volume is changed, to level 2 of the music stream; any other level stays as it
     * is.
     */
    public void restoreVolume() {
        if (MainActivity.currentVolume == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeIcon();
        }
    }

    /**
     * The service is started from a new thread; the service's onStartCommand opens the stream
     * itself.
     */
    public void startPlayService() {
        Thread audioServiceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getContext().startService(new Intent(getContext(), PlayService.class));
            }
        });
        audioServiceThread.start();
    }

    /**
     * A started, unbound service. It opens the stream when started, and moves itself into or out
     * of the foreground when this fragment broadcasts the start or stop action through
     * LocalBroadcastManager.
     */
    public static class PlayService extends Service {

        /**
         * Resolved once, when the service object is built, from the play page of the activity
         * current at that moment. The service reaches the fragment only through this field.
         */
        final PlayFragment fragment = (PlayFragment) ((MainActivity) MainActivity.getCurrentActivity()).getPageFragment(MainActivity.playTabIndex);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.telvenia.lombardiaradiotv.stopforeground")) {
                    // From API 24 the notification is detached and stays visible after the service
                    // leaves the foreground; before that, stopForeground(true) removes it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(true);
                    }
                } else if (intent.getAction().equals("com.telvenia.lombardiaradiotv.startforeground")) {
                    // Uses notification id 366, the id that cancelNotification removes, with a
                    // notification built by the host activity.
                    startForeground(Integer.valueOf("366"), fragment.radioInterface.buildNotification());
                }
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            // Each start marks the service running, opens the stream and then registers the
            // receiver.
            serviceRunning = true;
            fragment.openStream();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telvenia.lombardiaradiotv.startforeground");
            filter.addAction("com.telvenia.lombardiaradiotv.stopforeground");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

            // START_STICKY asks the system to recreate the service after it is killed, and
            // onStartCommand then runs again.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }
    }

    /**
     * Opens one stream URL on the calling worker thread; openStream gives each call its own thread
     * and its own opener.
     */
    public class UrlOpener {
        String url;

        UrlOpener(String url) {
            this.url = url;
        }

        /**
         * Takes a request number, frees the old stream, shows buffering and creates the new stream
         * with a blocking call. If a newer request came meanwhile, it drops the new stream;
         * otherwise it attaches the syncs, starts playback and the poll, and asks the service to
         * enter the foreground.
         */
        public void open() {
            final int counter;
            synchronized (lock) {
                counter = ++streamCounter;
            }
            // The old stream is freed before the new one is created, so the previous station stops
            // at once. Until the create returns, channelHandle still holds the freed handle.
            BASS.BASS_StreamFree(channelHandle);// close old stream

            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Buffering is shown without a percentage, because no new stream exists yet to
                    // report one.
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 " + url);
            // A blocking call. BLOCK downloads the stream in chunks instead of keeping the whole
            // file, STATUS passes status text to downloadProc, and AUTOFREE lets BASS free the
            // stream once playback ends. The request number is passed as user data.
            int c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, downloadProc, counter);
            synchronized (lock) {
                // a newer request was made meanwhile: drop this stream
                if (counter != streamCounter) {
                    // Trace: two quick taps start openers numbered 1 and 2. If the first create
                    // returns after the second opener began, 1 differs from 2, so that stream is
                    // freed and only the second handle reaches channelHandle.
                    if (c != 0) BASS.BASS_StreamFree(c);
                    return;
                }
                channelHandle = c;
            }
            // get the channel info
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);
            // Handle 0 means the create failed. The message reports the radio as offline when the
            // network is up, and asks the user to check the connection when it is not.
            if (channelHandle == 0) {
                String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                // show connection error dialog
                if (!ImageDownloader.isNetworkAvailable(getContext())) {
                    errorMessage += getString(R.string.splash_dialog_check_connection_msg);
                } else {
                    errorMessage += getString(R.string.radio_offline_msg);
                }
                showError(errorMessage);
                stopPlayback();
            } else {
                // The first poll runs 100 ms after the start; pollRunnable then keeps polling
                // every 50 ms while the channel buffers.
                handler.postDelayed(pollRunnable, 100);

                // Metadata changes, stalls, the end of the stream and the end of its download each
                // call back into this class through the syncs set here.
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_META, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0); // Ogg metadata updates
                BASS.BASS_ChannelSetSync(channelHandle, 66304, 0, metaSync, 0); // HLS segment
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);

                // Playback starts without restarting from the beginning. logoAnimating is cleared
                // so the first cover of the new stream can animate.
                BASS.BASS_ChannelPlay(channelHandle, false);
                logoAnimating = false;
                radioInterface.startMeter();
                // setAction replaces the action given to the constructor, so the broadcast carries
                // only the start-foreground action that PlayService's receiver listens for.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.lombardiaradiotv.playservice").setAction("com.telvenia.lombardiaradiotv.startforeground"));
            }
        }

    }

    /**
     * Copies streamUrl at call time, so a station switched afterwards does not change this open.
     * Each call runs its own opener on a new thread, and UrlOpener's counter keeps only the newest
     * one.
     */
    public void openStream() {
        final String url = String.valueOf(streamUrl);
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new UrlOpener(url).open();
                }
            }).start();
        }
    }

    /**
     * Stops the meter and the channel, shows the stopped state and asks PlayService to leave the
     * foreground. It is called from the UI thread, from UrlOpener's worker thread and from the
     * poll, and showStopped posts its work to the UI thread.
     */
    public void stopPlayback() {
        radioInterface.stopMeter();
        // Stopping a stream created with auto-free also frees it in BASS.
        BASS.BASS_ChannelStop(channelHandle);
        showStopped();

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.lombardiaradiotv.playservice").setAction("com.telvenia.lombardiaradiotv.stopforeground"));
    }

    /**
     * Used before video starts. Playback stops, serviceRunning is cleared so the next audio start
     * goes through startPlayService again, the service is stopped and notification 366 is
     * cancelled.
     */
    public void stopAudioAndService() {
        // Stop audio playback
        stopPlayback();

        // Stop service
        serviceRunning = false;
        getContext().stopService(new Intent(getContext(), PlayService.class));
        cancelNotification(getContext());
    }

    /*
     auxiliary methods used to change the fragment ui appearance
     */
    public void showPlaying() {

        // Clears buffering and shows pause icons without a spinner on the page and the bar. It is
        // called from pollRunnable on the handler's thread and from onResume.
        buffering = false;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        circleProgress.setVisibility(View.GONE);

        barPlayPauseButton.setVisibility(View.VISIBLE);
        barPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        barCircleProgress.setVisibility(View.GONE);

        radioInterface.refreshNotification();
    }

    public void showStopped() {

        // Runs on the UI thread because it is also called from BASS sync threads and stream opener
        // threads; buffering is cleared there too, after a showBuffering that an opener posted.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                buffering = false;
                // A view not yet bound only logs the exception; the notification still refreshes.
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgress.setVisibility(View.GONE);

                    barPlayPauseButton.setVisibility(View.VISIBLE);
                    barPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    barCircleProgress.setVisibility(View.GONE);

                    refreshTrackInfo();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                radioInterface.refreshNotification();
            }
        });
    }

    /*
     initialise output device (using default device and sample rate)
     */
    public void initBass() {

        // Without live audio, BASS is not initialised and pollRunnable stays null.
        if (!RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            return;
        }

        // check device
        Log.d(TAG, "step1 Init1");
        // -1 picks the default output device at 44100 Hz; the third value is passed through as the
        // BASS init flags.
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            // An already initialised BASS counts as success: no error is shown, and the method
            // returns.
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {

                Log.d(TAG, "step1 error 14: already");

                return;
            }

            // show init error dialog
            String errorMessage = getString(R.string.cant_initialize_error_msg) + "\n\n";
            errorMessage += getString(R.string.splash_dialog_check_connection_msg);
            showError(errorMessage);
            showStopped();
            return;
        }

        Log.d(TAG, "step1 Init2");

        // With this setting, BASS_StreamCreateURL resolves playlist URLs. HLS streams open only
        // when the HLS plugin loaded below is present.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        BASS.BASS_SetConfig(60, 0);

        // load the HLS add-on
        BASS.BASS_PluginLoad("libbasshls.so", 0);

        // Polls the channel state. Stopped shows the stopped UI and ends polling. Playing shows
        // the playing UI, reads metadata and ends polling. Any other state shows buffering and
        // polls again in 50 ms. A stall sync schedules the poll again later.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                int activeState = BASS.BASS_ChannelIsActive(channelHandle);
                if (activeState == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "mtimer step2 " + activeState);
                    showStopped();
                    stallCount = 0;
                } else if (activeState == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + activeState);
                    showPlaying();
                    stallCount = 0;
                    Log.d(TAG, "dometa 1");
                    updateMetadata();
                } else {
                    Log.d(TAG, "mtimer step4a buffering active " + activeState);

                    // The state is read again because it may have changed since the first read.
                    // The buffering view also writes the percentage into the artist texts.
                    if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + activeState);
                        showBuffering(true);
                    }

                    // keep polling; reopen the stream after 200 polls without playing
                    stallCount++;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                    // Trace: if every poll finds the channel buffering, polls 1 to 200 each repost
                    // after 50 ms. The 201st poll resets the count, stops the stream and reopens
                    // it, 100 ms plus 200 × 50 ms, about 10.1 s, after the stream was created.
                    if (stallCount <= 200) {
                        handler.postDelayed(pollRunnable, 50);
                    } else {
                        stallCount = 0;
                        stopPlayback();
                        openStream();

                    }
                }
            }
        };
    }

    /**
     * Reads the channel's tags in order: Shoutcast meta text, then Ogg comments, then HLS segment
     * text. It sends the artist and title it finds, or the station name and slogan, to
     * lookupTrackInfo. Reads within 500 ms of the previous one are skipped.
     */
    void updateMetadata() {

        // lastItem must be set before this runs, as restorePlayerState does. A station without
        // metadata also gets the delayed refresh that clears a buffering message.
        if (!lastItem.metadataEnabled) {
            scheduleRefresh();
        }

        if (metaBusy) {
            return;
        } else {
            metaBusy = true;
        }

        // get the stream info
        String tag = (String) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_META);

        String streamArtist;
        String streamTrack;
        if (tag != null) {
            // Shoutcast metadata: StreamTitle='... - ...';
            int si = tag.indexOf("StreamTitle='");
            if (si >= 0) {
                si += 13;
                String rawArtist;
                String rawTrack;
                try {
                    // Trace: for StreamTitle='A - B'; the start is 13 and the first " - " after it
                    // is at 14, giving the artist "A". The track runs from 14 + 3 = 17 to the "';"
                    // at 18, giving "B". A title without " - " or without the closing "';" throws
                    // and falls back to the station name and slogan.
                    rawArtist = tag.substring(si, tag.indexOf(" - ", si));
                    rawTrack = tag.substring(tag.indexOf(" - ") + 3, tag.indexOf("';", si));
                } catch (StringIndexOutOfBoundsException e) {
                    rawArtist = stationName;
                    rawTrack = stationSlogan;
                    Log.e(TAG, e.toString());
                }

                // HTML entities in the tags are decoded, so "&amp;" becomes "&".
                streamArtist = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawArtist);
                streamTrack = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawTrack);
            } else {
                // no "StreamTitle=" info
                streamArtist = stationName;
                streamTrack = stationSlogan;
            }
            lookupTrackInfo(streamArtist, streamTrack);
        } else {
            // Ogg comments
            String[] oggComments = (String[]) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_OGG);
            // With no Shoutcast tag and no Ogg comments, the HLS segment text is tried.
            if (oggComments == null) {
                // HLS segment info
                tag = (String) BASS.BASS_ChannelGetTags(channelHandle, 81920);
                if (tag != null) {
                    // The text after the first comma becomes the title, with the station name as
                    // artist: "x,Song" gives "Song". A comma at the start, or no comma at all,
                    // gives no lookup.
                    int ei = tag.indexOf(',');
                    if (ei > 0)
                        lookupTrackInfo(stationName, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(tag.substring(ei + 1)));
                }
            } else {
                String artistName = null;
                String trackName = null;

                for (String entry : oggComments) {
                    // Prefixes match without regard to case, so "ARTIST=Foo" gives "Foo". With
                    // repeated entries the last one wins, and missing ones fall back to the
                    // station name and slogan.
                    if (entry.regionMatches(true, 0, "artist=", 0, 7)) {
                        artistName = entry.substring(7);
                    } else if (entry.regionMatches(true, 0, "title=", 0, 6)) {
                        trackName = entry.substring(6);
                    }
                }

                trackName = (trackName != null) ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(trackName) : stationSlogan;
                artistName = (artistName != null) ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(artistName) : stationName;

                lookupTrackInfo(artistName, trackName);

            }
        }

        // Clears metaBusy after 500 ms on the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                metaBusy = false;

            }
        }, 500);
    }

    /**
     * Does nothing without a current video item. videoPending is set before playItem, so
     * onPrepared starts playback once the new VideoView is ready.
     */
    public void startVideo() {
        if (currentVideoItem != null) {
            videoPending = true;
            playItem(currentVideoItem, true);
            showVideoBuffering();
        }
    }

    /**
     * Acts only once a VideoView exists. A prepared player is stopped, its view removed and the
     * player released; the controls are then set to stopped either way.
     */
    public void stopVideo() {
        if (videoView != null) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                LinearLayout playVideoView = (LinearLayout) rootView.findViewById(R.id.play_video_view);
                playVideoView.removeAllViews();

                mediaPlayer.release();
                mediaPlayer = null;
            }
            showVideoStopped();
        }
    }

    /*
     Invoked when video play/pause button tapped
     */
    public void toggleVideo() {
        // Three cases: a playing video stops now; a video still preparing shows as stopped at once
        // and is cleared and stopped 1.5 s later; anything else starts the current video.
        if (mediaPlayer != null && videoView != null && videoView.isPlaying()) {
            stopVideo();
        } else if (videoPending) {
            showVideoStopped();
            if (!videoToggleBusy) {
                videoToggleBusy = true;
                // Runs one delayed stop at a time; videoToggleBusy is cleared in finally even if
                // stopVideo throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoPending = false;
                            stopVideo();
                        } finally {
                            videoToggleBusy = false;
                        }
                    }
                }, 1500);
            }
        } else {
            startVideo();
        }
    }

    /**
     * The video card replaces the progress card, and the pause icon shows without the spinner.
     */
    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress card with the play icon and the station's video cover, with no spinner or
     * progress bar.
     */
    public void showVideoStopped() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.INVISIBLE);

        updateVideoCover();
    }

    public void showVideoBuffering() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the inline video and, after 250 ms, opens PlayVideoActivity with the item under the
     * "VideoLive" key.
     */
    public void openFullscreen() {
        if (currentVideoItem != null) {
            stopVideo();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", currentVideoItem);
                    startActivity(intent);
                    return;
                }
            }, 250);
        }
    }

    /*
     Invoked when video volume button tapped
     */
    public void toggleVideoMute() {
        // Mutes and unmutes the same way as toggleMute (5 goes to 0 with 5 saved, then back to 5),
        // but refreshes only the video volume icon.
        Integer updateVolume = MainActivity.currentVolume;
        if (MainActivity.currentVolume != 0) {
            MainActivity.volumeBeforeMute = MainActivity.currentVolume;
            updateVolume = 0;
        } else {
            updateVolume = MainActivity.volumeBeforeMute;
        }
        MainActivity.currentVolume = updateVolume;

        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        refreshVideoVolumeIcon();
    }

    public void refreshVideoVolumeIcon() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        AppCompatImageButton videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        // Every level above 0 shows the same icon.
        videoVolumeButton.setImageResource((MainActivity.currentVolume <= 0) ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp);
    }

    /**
     * Lists the live items by title in their list order, so the index passed to the item click
     * picks the matching item for playSelected.
     */
    public void showStationPicker(final View view) {
        final ArrayList<RadioView> items = RadioTelveniaApplication.getRadioResult().getLiveItems();
        List<String> stationList = new ArrayList<String>();
        String[] listItems;

        for (RadioView item : items) {
            stationList.add(item.viewTitle);
        }
        listItems = stationList.toArray(new String[stationList.size()]);
        String appTitle = RadioTelveniaApplication.getRadioResult().getNameOnDevice();

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(appTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(listItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        playSelected(items.get(which));
                    }
                });

        AlertDialog stationDialog = builder.create();
        ListView dialogList = stationDialog.getListView();
        dialogList.setDivider(new ColorDrawable(MainActivity.primaryColor));
        // Draws 2-pixel dividers in the primary color.
        dialogList.setDividerHeight(2);

        stationDialog.show();
    }

    /**
     * Toggles the current song's favorite state: adding is tried first, and removing only when
     * adding returns false. The heart icon and the optional snackbar follow whichever one
     * succeeded. Whenever a song exists, the host refreshes its notification and its favorites.
     */
    public void updateFavoriteButton(Boolean shouldNotify) {
        if (PlayFragment.currentSong != null) {
            if (PlayFragment.currentSong.addToFavorites(getContext())) {
                // now favorite
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (shouldNotify) {
                    showFavoriteSnack(true);
                }
            } else if (PlayFragment.currentSong.removeFromFavorites(getContext())) {
                // no longer favorite
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (shouldNotify) {
                    showFavoriteSnack(false);
                }
            }

            radioInterface.refreshNotification();
            radioInterface.onFavoritesChanged();
        }
    }

    /**
     * Logs the text with the last BASS error code, even when the failure came from video, and
     * shows it in a dialog on the UI thread, so it may be called from worker threads.
     */
    void showError(String text) {
        String error = String.format(getString(R.string.error_code_log_msg), text, BASS.BASS_ErrorGetCode());
        Log.e(TAG, error);
        Objects.requireNonNull(getActivity()).runOnUiThread(new MessageRunnable(text) {
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage((String) message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public void showVolumeBar(Boolean hideIfVisible) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        // A hidden bar is shown and a single thread hides it 3 s after the last change; when it is
        // already visible and hideIfVisible is true, it is hidden.
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();

            // A hide thread that is already running sees the new lastVolumeChangeTime, so a second
            // one is not needed.
            if (volumeHideRunning)
                return;
            volumeHideRunning = true;
            // hide the bar 3 seconds after the last volume change
            new Thread() {
                public void run() {
                    try {
                        // Trace: a change 2 s after the bar appears moves the deadline from 3000
                        // ms to 5000 ms after showing. Checks every 250 ms hide the bar at most
                        // 250 ms past that deadline.
                        while (SystemClock.uptimeMillis() < (lastVolumeChangeTime + 3000)) {
                            sleep(250);
                        }
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeHideRunning = false;
                    }
                }
            }.start();
        } else if (hideIfVisible)
            volumeSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Marks buffering and shows spinners with a pause icon on the page and the bar. With
     * showPercent, the artist texts also show the buffering level.
     */
    public void showBuffering(Boolean showPercent) {
        buffering = true;
        circleProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        barCircleProgress.setVisibility(View.VISIBLE);
        barPlayPauseButton.setVisibility(View.VISIBLE);
        barPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        if (showPercent) {
            // display the buffering progress
            int progressPercentage = 100 - (int) BASS.BASS_StreamGetFilePosition(channelHandle, 9);
            String bufferingMessage = String.format(getString(R.string.buffering_msg), progressPercentage);
            artistText.setText(bufferingMessage);
            barArtistText.setText(bufferingMessage);
            // While the title still shows the lookup message, the artist views show that buffering
            // is complete instead of the percentage.
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                barArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Optional arguments are read into fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Resizes the layout for the new orientation. Turning to landscape while a video item is
     * selected on the visible play page stops the inline video and opens PlayVideoActivity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutSize();

        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
                (currentVideoItem != null) &&
                (radioInterface.getCurrentPosition() == MainActivity.playTabIndex) &&
                radioInterface.getViewPager().getVisibility() == View.VISIBLE) {
            stopVideo();
            Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
            intent.putExtra("VideoLive", currentVideoItem);
            startActivity(intent);
            return;
        }
    }

    /**
     * Scrolls the page to the bottom once it is laid out. For video, it starts or stops the
     * current video according to the autoplay setting. For audio, it restarts playback after a
     * station switch or with autoplay, mirrors the BASS channel state in the buttons, rereads the
     * system volume, and restores the texts, marquee, logo and blurred background.
     */
    @Override
    public void onResume() {
        super.onResume();

        final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scroll != null) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        if (getVideoFlag()) {
            if (radioInterface.isAutoPlayEnabled()) {
                startVideo();
            } else {
                stopVideo();
            }

            updateLayoutSize();
        } else {

            updateLayoutSize();

            if (!RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
                return;
            }

            // mActive is read before any restart below, so the buttons set afterwards show the
            // earlier state until the poll and the opener update them.
            int mActive = BASS.BASS_ChannelIsActive(channelHandle);
            if (wasActive || radioInterface.isAutoPlayEnabled()) {
                // Playback restarts only if it was active before the switch or autoplay is on.
                if (mActive == BASS.BASS_ACTIVE_STOPPED || mActive == BASS.BASS_ACTIVE_PAUSED) {
                    //restart the stream
                    playOrPause();
                    wasActive = false;
                }
            }

            if (mActive == BASS.BASS_ACTIVE_PLAYING) {
                showPlaying();
            } else if (mActive == BASS.BASS_ACTIVE_STALLED) {
                showBuffering(false);
            } else {
                showStopped();
            }

            // The volume may have changed outside the app while it was paused, so it is read from
            // the system again.
            MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
            ((MainActivity) getActivity()).refreshVolumeIcon();

            refreshTrackInfo();
            startMarquee();

            // The background saved in onPause shows at once; the blur started below replaces it
            // when it finishes.
            if (savedLogoDrawable != null) {
                AppCompatImageView bgImage;
                bgImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
                bgImage.setImageDrawable(savedLogoDrawable);
            }

            // currentCover, which is kept across pauses, chooses between the song cover and the
            // station logo with its marker tag.
            if (PlayFragment.currentCover != null) {
                try {
                    Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(PlayFragment.currentCover).into((AppCompatImageView) rootView.findViewById(R.id.logo_bg));
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
                logoImage.setImageBitmap(PlayFragment.currentCover);
                logoImage.setTag(PlayFragment.currentCover);
                this.barLogoImage.setImageBitmap(PlayFragment.currentCover);
            } else {
                try {
                    Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCoverBitmap).into((AppCompatImageView) rootView.findViewById(R.id.logo_bg));
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
                logoImage.setImageBitmap(defaultLogo);
                logoImage.setTag("radioLogoTag");
                this.barLogoImage.setImageBitmap(defaultLogo);
            }
        }
    }

    @Override
    public void onPause() {
        stopVideo();
        AppCompatImageView bgImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
        // The background is saved for onResume. logoAnimating is cleared so that an animation cut
        // off by the pause does not make a cover update after resume get skipped.
        savedLogoDrawable = bgImage.getDrawable();
        logoAnimating = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // BASS_Free releases the output device and all its streams, so audio stops when this
        // fragment is destroyed.
        BASS.BASS_Free();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Makes the marquee thread return at its next check; radioInterface is null after this.
        marqueeRunning = false;

        radioInterface = null;
    }

}
