package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioResult;
import com.un4seen.bass.BASS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StationServer;

/**
 * Runs the app in Robolectric the way a phone does: the stand-in server, the launcher activity,
 * the activity it starts, and the services the app starts; the main looper is run meanwhile.
 */
public final class AppHarness {

    /**
     * One server for the whole test process, kept across tests.
     */
    private static StationServer server;

    public static StationServer server() {
        if (server == null) {
            // Each song lasts ten minutes, longer than a whole run, so no test sees it change midway
            server = StationServer.start(0, Long.getLong("song.millis", 600000));
        }
        // Set on every call, since mainWith points the property elsewhere; calling server()
        // restores it.
        System.setProperty("radio.server.url", server.baseUrl());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idleUntil(String what, BooleanSupplier done) {
        // At most 15 seconds of wall-clock time, checked between steps.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
        }
    }

    // Runs the main looper for millis of its time, in steps, so that other threads' replies land
    public static void idle(long millis) {
        // e.g. 500 millis gives five steps of 100 ms looper time, each followed by a 10 ms real
        // sleep.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked after every step, as work the looper just ran may have asked for a service.
            startServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The system's part: services that the app asked for are created and started
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only PlayService is built; any other started-service intent is taken off the queue
            // and dropped.
            if (intent.getComponent().getClassName().equals(PlayFragment.PlayService.class.getName())) {
                Robolectric.buildService(PlayFragment.PlayService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    // Clears what the process kept from an earlier test
    public static void reset() {
        // Robolectric ends each test's Application with onTerminate, which stops the shared queue
        RadioTelveniaApplication.getRequestQueue().start();
        // Releases the audio library's state left by an earlier test in the same process.
        BASS.BASS_Free();
        // PlayFragment's static fields outlive a test, so each is set back to its starting value.
        PlayFragment.serviceRunning = false;
        PlayFragment.setVideoFlag(false);
        PlayFragment.videoPending = false;
        PlayFragment.buffering = false;
        PlayFragment.currentSong = null;
        PlayFragment.currentCover = null;
        RadioTelveniaApplication.setFavoriteSongs(new ArrayList<>(), app());
    }

    public interface Edit {
        void apply(JSONObject result) throws JSONException;
    }

    // The served station configuration, changed by edit (which gets its "Result" object)
    public static RadioResult station(Edit edit) throws Exception {
        // The path is relative to the working directory; "{base}" becomes the server's address,
        // which also starts the server.
        String served = new String(Files.readAllBytes(Paths.get("stubs/data/station.json")), "UTF-8");
        JSONObject json = new JSONObject(served.replace("{base}", server().baseUrl()));
        // edit changes the "Result" object in place before the station is built from it.
        edit.apply(json.getJSONObject("Result"));
        return RadioResult.RadioResultBuilder.fromJson(json).build();
    }

    public static List<JSONObject> views(JSONObject result) throws JSONException {
        // Only the first channel's views.
        JSONArray views = result.getJSONArray("Channels").getJSONObject(0).getJSONArray("Views");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
            list.add(views.getJSONObject(i));
        }
        return list;
    }

    // MainActivity built on the given station, as the splash would leave it. The application's own
    // fetch is pointed at nothing, so that it cannot replace the station.
    public static MainActivity mainWith(RadioResult station) {
        // reset runs before the station is stored, so the cleared favorites cannot overwrite it.
        reset();
        RadioTelveniaApplication.setRadioResult(station, app());
        // Port 9 on the loopback address, where nothing is expected to answer; set after the
        // station is stored and before the activity starts.
        System.setProperty("radio.server.url", "http://127.0.0.1:9");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    public static SplashActivity startSplash() {
        reset();
        // a phone's music volume is up when the app starts
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The launcher's own intent, so the splash starts as it would from the home screen.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    // The launcher start through to the main screen
    public static MainActivity launch() {
        // Starts the server if needed and points the property back at it after any earlier
        // mainWith.
        server();
        startSplash();
        // peek leaves the intent queued; getNextStartedActivity then takes it.
        idleUntil("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // 500 ms of looper time for the main screen's own requests to land.
        idle(500);
        return main;
    }
}
