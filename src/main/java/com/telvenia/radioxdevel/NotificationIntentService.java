/*
 * Handles the actions fired by the player notification buttons. onHandleIntent runs on the
 * IntentService worker thread, so when a main activity is live it looks up the play page fragment
 * and posts the matching fragment call to the main looper. When no main activity exists it
 * launches NotificationPlayerActivity instead, which brings the app back to the foreground.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //no main activity: reopen the app from the notification
        if(MainActivity.getCurrentActivity()==null) {
            Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
            // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a matching
            // pending intent is reused with its extras replaced. send() starts the activity from
            // this background service context.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // Both the success path and the failure path return, so no notification action is
                // handled while the app has no main activity.
                pendingIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                Log.e(MainActivity.TAG, e.toString());
                return;
            }
        }

        // The fragment is looked up on the worker thread but only used inside the posted
        // runnables. The cast assumes the current activity is a MainActivity.
        final PlayFragment fragment = (PlayFragment) ((MainActivity) MainActivity.getCurrentActivity())
                .getPageFragment(MainActivity.playTabIndex);

        Handler handler;
        String action = intent.getAction();
        // An action string not listed here does nothing. Each handled case posts to the main
        // looper because fragment views may only be touched on the UI thread.
        switch (action) {
            case "com.telvenia.lombardiaradiotv.play":
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Call the play/pause method from your player
                        fragment.togglePlayback(true);
                    }
                });
                break;
            case "com.telvenia.lombardiaradiotv.volume":
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.toggleMute();
                    }
                });
                break;
            case "com.telvenia.lombardiaradiotv.favorite":
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateFavoriteButton(false);
                    }
                });
                break;
        }
    }


}
