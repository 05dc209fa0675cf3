/*
 * Shows the loading screen while RadioTelveniaApplication fetches the radio data. The fetch
 * callbacks reach it through static methods and a static reference to the current instance. On
 * success, openMainActivity unlocks rotation, starts MainActivity and finishes the splash. On
 * failure, showLoadError hides the progress bar and shows a non-cancelable dialog that either
 * refetches or exits the process.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.telvenia.lombardiaradiotv.R;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG;

    static {
        TAG = "SplashActivity";
    }

    /**
     * The static methods use this reference to reach the views of the current splash instance.
     */
    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the static methods look up the progress bar and text view
        // in it.
        setContentView(R.layout.activity_splash);
        // The static field keeps the latest instance until it is destroyed.
        activity = this;
        //prevent the application to rotate the screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only when it still points to this instance, so a newer splash
        // registered earlier keeps its reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    /**
     * The context argument is not used for the views; it is only handed to the refetch started
     * from the dialog.
     */
    public static void showLoadError(Context context) {
        try {
            // If no splash instance is live, or a view is missing, the NullPointerException is
            // caught and logged, and no dialog is shown.
            final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.splash_progress_bar);
            progressBar.setVisibility(View.INVISIBLE);

            final AppCompatTextView textView  = (AppCompatTextView) activity.findViewById(R.id.splash_loading_textview);
            textView.setText(R.string.splash_dialog_title);

            showRetryDialog(context);
        } catch(NullPointerException e) {
            Log.e(TAG,e.toString());
        }
    }

    private static  void showRetryDialog(final Context context) {
        // The dialog is built on the splash activity itself. setCancelable(false) stops back
        // presses and outside taps from dismissing it, so the user must choose either retry or
        // close.
        new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.splash_dialog_title)
                .setMessage(R.string.splash_dialog_check_connection_msg)
                .setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.splash_progress_bar);
                        progressBar.setVisibility(View.VISIBLE);
                        final AppCompatTextView textView = (AppCompatTextView) activity.findViewById(R.id.splash_loading_textview);
                        textView.setText(R.string.loading);
                        // The retry button puts the loading state back and starts a new fetch.
                        // That fetch ends in either openMainActivity or another call to
                        // showLoadError.
                        RadioTelveniaApplication.fetchRadioResult(context);

                    }
                })
                .setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        // Exiting the process after finish ends the app completely, including the
                        // application's static state.
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .create().show();

    }

    /**
     * Called after every successful fetch.
     */
    public static void openMainActivity() {
        try {
            //allow the application to freely rotate
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return;
        } catch (NullPointerException e) {
            Log.e(TAG,e.toString());
            // When no splash instance is live, the exception path ends the whole process instead
            // of opening the main screen.
            System.exit(0);
        }
    }
}
