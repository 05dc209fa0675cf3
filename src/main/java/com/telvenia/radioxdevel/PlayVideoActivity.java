/*
 * Plays a live video stream full screen. onCreate takes the stream URL from the RadioView passed
 * in the "VideoLive" extra, builds a VideoView with a MediaController inside the layout, and
 * registers two listeners. The info listener hides the layout while the stream buffers and shows
 * it once frames render. The prepared listener stops the radio audio before starting the video.
 * onDestroy stops playback.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioView;

/**
 * Full-screen live video player. isActive is static, so only one instance is expected at a time.
 */
public class PlayVideoActivity extends AppCompatActivity {

    public static final String TAG;
    private String videoUrl;
    private VideoView videoView;
    /**
     * Set true in onCreate and false in onDestroy. Because the field is static, it reflects
     * whichever instance changed it last, not each instance separately.
     */
    private static Boolean isActive =  false;

    static {
        TAG = "PlayVideoActivity";
    }

    public void startPlayback() {
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The content view is set only after the window feature and fullscreen flags, because the
        // framework throws if a window feature is requested after setContentView.
        setContentView(R.layout.activity_play_video);
        isActive = true;

        Intent intent = getIntent();
        // The caller must put a Serializable RadioView under "VideoLive"; its streamUrl becomes
        // the video URI.
        final RadioView radioView = (RadioView) intent.getSerializableExtra("VideoLive");
        videoUrl = radioView.streamUrl;

        final LinearLayout videoLayout = (LinearLayout) findViewById(R.id.PlayVideoActivity_video_layout);
        MediaController mediaController = new MediaController(this);

        // The view is created in code and added to the layout. canPause is forced to true so the
        // MediaController enables its pause button for this stream.
        videoView = new VideoView(this) {
            @Override
            public boolean canPause() {
                return true;
            }
        };
        videoLayout.addView(videoView);
        // setVideoURI only begins preparation. Playback is started later by the prepared listener,
        // not here.
        videoView.setVideoURI(Uri.parse(videoUrl));
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        mediaController.requestFocus();

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Layout visibility follows the stream state. For example, BUFFERING_START hides
                // the video, while BUFFERING_END or the first rendered frame shows it again. The
                // remaining codes below are only logged.
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                    videoLayout.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                    videoLayout.setVisibility(View.INVISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                    videoLayout.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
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

                // Returning false reports that the info event was not consumed.
                return false;
            }
        });

        // The order matters. The radio notification and PlayService are stopped first so radio and
        // video audio never play together, and only then does the video start.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //cancel the notification
                PlayFragment.cancelNotification(getApplicationContext());
                //stop PlayService captured by PlayFragment
                //is the radio stream activity
                stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                //start the video
                startPlayback();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "PlayVideoActivity onDestroy");
        //stop the video
        videoView.stopPlayback();
        // onDestroy resets the shared flag so a later instance starts from false.
        isActive = false;
        super.onDestroy();
    }
}
