/*
 * Collects static helpers: a blocking HTTP image download, dp-to-pixel conversion, scaling of
 * colour channels, a flat two-colour progress drawable for meter bars, and a check for an active
 * network connection.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image download and the small screen, colour and network helpers the views share.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    // Downloads and decodes an image on the calling thread; null when that fails
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 5 seconds, and either timeout ends up in
            // the IOException branch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream inputStream = connection.getInputStream()) {
                // decodeStream itself gives null for data that is not a decodable image.
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            // The connection is released on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    // dp to pixels, e.g. 360 dp at density 3 gives 1080
    public static float getScaledSize(Context context, int dp) {
        return dp * getDensity(context);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds rather than truncates, so 1.5 dp at density 3 gives 4.5, which becomes 5 px.
        return Math.round(getScaledSize(context, dp));
    }

    // Multiplies each colour channel by factor, up to 255; alpha is kept
    public static int scaleColor(int color, float factor) {
        // Values are truncated, then capped. For example, red 200 × 1.5 = 300 becomes 255, and 201
        // × 0.5 = 100.5 becomes 100.
        return Color.argb(Color.alpha(color),
                Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)),
                Math.min(255, (int) (Color.blue(color) * factor)));
    }

    public static void styleMeterBar(ProgressBar progressBar, int progressColor, int backgroundColor) {
        // The background is a solid layer, and the progress is a solid colour clipped horizontally
        // from the start edge by the bar's level.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                new ColorDrawable(backgroundColor),
                new ClipDrawable(new ColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL)});
        // ProgressBar finds its layers by these ids. Without them the clip layer would not follow
        // progress.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layers);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no ConnectivityManager or no active network, the result is false.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
