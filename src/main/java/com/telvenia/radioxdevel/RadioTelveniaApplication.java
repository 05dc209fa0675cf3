/*
 * Application class that owns the process-wide state: a Wi-Fi lock held from startup, a Volley
 * request queue with a 1 MiB disk cache and persistent cookies, favorite songs stored as JSON in
 * the default shared preferences, and a RadioResult stored in a private file through Java
 * serialization. At startup it loads the favorites; 500 ms later it reads the stored RadioResult
 * and then fetches a fresh one. The response replaces the stored copy only when it differs, then
 * tells SplashActivity to open the main screen, or to show its retry dialog on failure. Destroying
 * MainActivity tears everything down and exits the process.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.ImageDownloader;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {

    private final static String TAG;

    static {
        TAG = "RadioTelveniaApplication";
    }

    /**
     * Set in onCreate. The static screen-size getters read it, so they work only after the
     * application has been created.
     */
    private static Context appContext;

    //radioresult
    public static RadioResult getRadioResult() {
        return radioResult;
    }

    /**
     * The result is written to the file before the in-memory copy changes. Passing null stores a
     * serialized null, so the next read also returns null.
     */
    public static void setRadioResult(RadioResult rr,Context context) {
        writeRadioResult(rr,context);
        radioResult = rr;
    }

    /**
     * Filled from the file 500 ms after start, and replaced whenever a fetched result differs from
     * it.
     */
    private static RadioResult radioResult;

    //the lock that inhibit device to go to sleep
    private WifiManager.WifiLock wifiLock;

    //requests queue reference
    private static RequestQueue requestQueue;
    /**
     * Assigned only inside createRequestQueue. The trim handler tolerates it still being null.
     */
    private static Cache diskCache;

    //the lock that inhibit device to go to sleep
    public void acquireWifiLock() {
        // The lock is acquired once in onCreate and released only when MainActivity is destroyed,
        // just before the process exits.
        wifiLock.acquire();
    }

    public void releaseWifiLock() {
        wifiLock.release();
    }

    //favorite songs
    public static ArrayList<Song> getFavoriteSongs() {
        return favoriteSongs;
    }

    /**
     * The list is persisted before the static reference changes, so the stored JSON and the
     * in-memory list hold the same songs.
     */
    public static void setFavoriteSongs(ArrayList<Song> favoriteSongs,Context context) {
        writeFavoriteSongs(favoriteSongs,context);
        RadioTelveniaApplication.favoriteSongs = favoriteSongs;
    }

    /**
     * Loaded once per process in onCreate, and replaced only through setFavoriteSongs.
     */
    private static ArrayList<Song> favoriteSongs;

    public RadioTelveniaApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        //wifi lock
        //device doesn't sleep while using the app
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");
        acquireWifiLock();

        //app context
        RadioTelveniaApplication.appContext = this;
        //used to dynamically read activities lifecycle
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                // The exact class is compared, so only MainActivity itself triggers the teardown.
                // The steps run in a fixed order: cancel the notification, release the Wi-Fi lock,
                // stop PlayService, then exit the process, which also discards every static field
                // here.
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityDestroyed2 " + activity.getClass());

                    PlayFragment.cancelNotification(getApplicationContext());
                    releaseWifiLock();
                    stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                    System.exit(0);
                }


            }

            @Override
            public void onActivityPaused(Activity activity) {

                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityPaused2 " + activity.getClass());
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }

        });


        //init cookie manager, for requests
        if (requestQueue == null) {
            // Enable cookies
            CookieHandler.setDefault(new CookieManager(
                    new PersistentCookieStore(RadioTelveniaApplication.this),
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER
            ));

            //init the request queue, for requests
            requestQueue = createRequestQueue();
            // Because requestQueue is static and checked for null, the cookie handler and the
            // queue are set up at most once per process.
            requestQueue.start();
        }

        //load favorite songs
        if (favoriteSongs == null) {
            // The null check keeps a list already loaded in this process; loading from preferences
            // happens only when none exists yet.
            favoriteSongs = loadFavoriteSongs();
        }

        //delayed load of radioresult
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread 500 ms after onCreate. The stored result is read
                // first, so getRadioResult has a value before the network reply arrives, and the
                // fetch then compares against that value.
                Log.d(TAG,"sRadioResult 1");
                radioResult = readRadioResult(getApplicationContext());
                Log.d(TAG,"sRadioResult 2");
                fetchRadioResult(getApplicationContext());
            }
        },500);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        //dispose disk cache
        diskCache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        //dispose disk cache
        try {
            // The cache is cleared at every trim level. The catch covers the case where
            // createRequestQueue never ran, which leaves diskCache null.
            diskCache.clear();
        } catch (NullPointerException e ) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * The whole list is serialized to JSON under one preference key. apply() writes to disk
     * asynchronously, so the call returns before the write completes.
     */
    private static void writeFavoriteSongs(ArrayList<Song> songs, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(songs);
        Log.d(TAG, "saveFavoriteSongsToSP");
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), json);
        editor.apply();

    }

    private ArrayList<Song> loadFavoriteSongs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields the empty-string default, in which case an empty list is returned.
        String savedFavoriteSongs = prefs.getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");
        ArrayList<Song> loadedFavoriteSongs = new ArrayList<>();
        if (!savedFavoriteSongs.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Song>>() {
            }.getType();
            // The TypeToken supplies the full generic type ArrayList<Song>. Without it, erasure
            // would leave Gson unable to tell that the elements are Song objects.
            loadedFavoriteSongs = gson.fromJson(savedFavoriteSongs, type);
        }
        return loadedFavoriteSongs;
    }

    // Returns the radio result stored in the file
    public static RadioResult readRadioResult(Context context) {

        FileInputStream inStream = null;
        try {
            // If the file does not exist, inStream stays null. The ObjectInputStream constructor
            // then throws a NullPointerException, which is caught below, and the method returns
            // null.
            inStream = context.openFileInput("radioresult_" + "366" + ".rxdv");
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        ObjectInputStream objectInStream;
        RadioResult radioResultToCreate = null;
        try {
            objectInStream = new ObjectInputStream(inStream);
            // A corrupt file or an incompatible class ends in the catch below and leaves the
            // result null.
            radioResultToCreate = (RadioResult) objectInStream.readObject();
            objectInStream.close();
        } catch (IOException|ClassNotFoundException|NullPointerException e) {
            // Handle exception
            Log.e(TAG,e.toString());
            // The file stays open when the object stream could not take it over and close it
            try {
                if (inStream != null) inStream.close();
            } catch (IOException ex) {
                Log.e(TAG,ex.toString());
            }
        }

        return radioResultToCreate;
    }

    // Creates and writes the content of the file
    public static void writeRadioResult(RadioResult radioResultToWrite,Context context) {

        FileOutputStream outStream = null;
        try {
            // MODE_PRIVATE replaces the file's contents on each call. The file name matches the
            // one readRadioResult opens.
            outStream = context.openFileOutput("radioresult_" + "366" + ".rxdv", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        ObjectOutputStream objectOutStream;
        try {
            objectOutStream = new ObjectOutputStream(outStream);
            // Java serialization requires the RadioResult object graph to be Serializable. A null
            // argument is written as a null reference.
            objectOutStream.writeObject(radioResultToWrite);
            objectOutStream.close();
        } catch (IOException e) {
            // Handle exception
            Log.e(TAG,e.toString());
            // The file stays open when the object stream could not take it over and close it
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ex) {
                Log.e(TAG,ex.toString());
            }
        }
    }

    private static void updateRadioResult(RadioResult radioResultToUpdate,Context context) {
        Log.d(TAG,"sRadioResult 6");
        //rewrite only if radio result has been changed
        if(getRadioResult() ==null || !getRadioResult().equals(radioResultToUpdate)) {
            Log.d(TAG,"sRadioResult 8");
            //thumbnails are required before build the views
            radioResultToUpdate.getLogoBitmap();
            radioResultToUpdate.getBackgroundBitmap();
            radioResultToUpdate.getPrimaryThumbnail();
            radioResultToUpdate.getPrimaryImage();
            radioResultToUpdate.getVideoBitmap();
            setRadioResult(radioResultToUpdate,context);
        }  else {
            Log.d(TAG,"sRadioResult 7");
        }
    }

    //the context is reference in this method
    public static void fetchRadioResult(Context context) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                Log.d(TAG,"sRadioResult 3");
                try {
                    Log.d(TAG,"sRadioResult 4");
                    // Building the result from JSON may throw JSONException or
                    // NullPointerException; both go to the catch below.
                    RadioResult radioResultToUpdate = RadioResult.RadioResultBuilder.fromJson(response).build();
                    //update radio result, which updates the stored file, only if radio result has been changed
                    updateRadioResult(radioResultToUpdate,context);

                    // A null banner list makes this line throw, which also sends the flow into the
                    // catch below.
                    Log.d(TAG, "getRadioBannerList " + radioResult.getRadioBannerList().toString());

                    // The main screen opens after every successful parse, including when the
                    // result was unchanged.
                    SplashActivity.openMainActivity();

                } catch ( NullPointerException | JSONException e) {
                    Log.d(TAG,"sRadioResult 5");
                    Log.e(TAG,e.toString());
                    //reset to null
                    setRadioResult(null,context);
                    SplashActivity.showLoadError(context);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, "errorListener " + error);
                    // This shows the splash retry dialog. The catch covers the case where the
                    // splash views cannot be reached.
                    SplashActivity.showLoadError(context);
                } catch (NullPointerException e) {
                    Log.e(TAG,e.toString());
                }
            }
        };

        //create the url
        String url = UrlBuilder.getRadioResultUrl("366");
        Log.d(TAG, "GetUrl " + url);
        // The request is only queued here. Volley's default delivery calls the listener or
        // errorListener on the main thread.
        addJsonObjectRequest(url,listener,errorListener);
    }

    /**
     * Returns the current configuration width in dp. The second log line shows the same width
     * converted to pixels.
     */
    public static int getScreenWidthDp() {
        Log.d(TAG, "getScreenWidthDp 1 " + appContext.getResources().getConfiguration().screenWidthDp);
        Log.d(TAG, "getScreenWidthPx 2 " + ImageDownloader.dpToPx(appContext,
                appContext.getResources().getConfiguration().screenWidthDp));
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Returns the current configuration height in dp. The log labels say smallest width, but the
     * value logged and returned is the height.
     */
    public static int getScreenHeightDp() {
        Log.d(TAG, "getSmallestScreenWidthDp 1 " + appContext.getResources().getConfiguration().screenHeightDp);
        Log.d(TAG, "getSmallestScreenWidthPx 2 " + ImageDownloader.dpToPx(appContext,
                appContext.getResources().getConfiguration().screenHeightDp));
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    /**
     * Returns null until onCreate has built the queue, so the request helpers below need the
     * application to be created first.
     */
    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    // creates instance of our Request queue, disk cache and network instance
    private RequestQueue createRequestQueue() {
        // create disk cache instance
        diskCache = new DiskBasedCache(
                getCacheDir(), 1048576);
        // create basic network instance
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // get number of processors on device
        int threadPoolSize = Runtime.getRuntime().availableProcessors() + 1;
        // return our instance properly initialized
        return new RequestQueue(diskCache, network, threadPoolSize);
    }

    // adds a JSON GET request to the processing queue
    public static void addJsonObjectRequest(String url, Response.Listener
            <JSONObject> listener, Response.ErrorListener errorListener) {
        // The GET request is sent with a null body. The retry policy sets a 5000 ms initial
        // timeout and keeps Volley's default retry count and backoff multiplier.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                listener,
                errorListener
                );
        // set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        getRequestQueue().add(request);
    }

    // adds a String GET request to the processing queue
    public static void addStringRequest(String url,
                                        Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        // This uses the same GET setup and retry policy as the JSON helper, but delivers the raw
        // response string.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                listener,
                errorListener
        );
        // set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        getRequestQueue().add(request);
    }
}
