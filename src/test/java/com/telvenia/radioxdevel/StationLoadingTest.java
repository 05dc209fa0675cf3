/*
 * Tests how the splash loads the station configuration from the server named by radio.server.url,
 * stores it through RadioTelveniaApplication and starts MainActivity. Started activities are read
 * from the application's Robolectric shadow, and the retry dialog from ShadowDialog. The cases
 * cover storing the station with its images, a station without live views or theme images, a retry
 * after a failed fetch, and a JSON answer that is not a station.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.telvenia.radioxdevel.model.RadioResult;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationLoadingTest {

    private static Intent awaitMainActivity() {
        AppHarness.idleUntil("the main screen", () -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        // peek only checks that a start is queued. get then takes it off the queue, so a later
        // call sees only newer starts.
        return shadowOf(AppHarness.app()).getNextStartedActivity();
    }

    private static AlertDialog awaitRetryDialog() {
        AppHarness.idleUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void splashStoresTheStationWithItsImagesInTheAppFileAndOpensTheMainScreen() {
        // A separate server, stopped in finally, so it is gone even if the wait fails and before
        // the stored images are read back.
        StationServer own = StationServer.start(0, 60000);
        System.setProperty("radio.server.url", own.baseUrl());
        Intent next;
        try {
            AppHarness.startSplash();
            next = awaitMainActivity();
        } finally {
            own.stop();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        RadioResult loaded = RadioTelveniaApplication.getRadioResult();
        RadioResult stored = RadioTelveniaApplication.readRadioResult(AppHarness.app());
        // The station held in memory and the one read back from the app file must be equal.
        assertEquals(loaded, stored);
        assertEquals("Radio Demo", stored.getNameOnDevice());
        // the images come back from the file: their server is gone
        assertEquals(128, stored.getLogoBitmap().getWidth());
        assertEquals(320, stored.getBackgroundBitmap().getWidth());
        assertEquals(200, stored.getPrimaryImage().getWidth());
        assertEquals(320, stored.getVideoBitmap().getWidth());
    }

    @Test
    public void aStationWithoutLiveViewsOrThemeImagesHasNoPrimaryItemOrImages() throws Exception {
        // Drops the AudioLive and VideoLive views and sets the first theme's navigation and
        // background images to JSON null. Each derived getter must then return null.
        RadioResult bare = AppHarness.station(result -> {
            MainScreenTest.dropViews(result, "AudioLive", "VideoLive");
            JSONObject theme = result.getJSONObject("Themes").getJSONObject("1");
            theme.put("NavigationImage", JSONObject.NULL);
            theme.put("BackgroundImage", JSONObject.NULL);
        });
        assertNull(bare.getPrimaryThumbnail());
        assertNull(bare.getPrimaryImage());
        assertNull(bare.getLogoBitmap());
        assertNull(bare.getBackgroundBitmap());
    }

    @Test
    public void retryFetchesAgainAndOpensTheMainScreenOnceTheServerAnswers() {
        String base = AppHarness.server().baseUrl();
        System.setProperty("radio.server.url", "http://127.0.0.1:9");
        AppHarness.startSplash();
        AlertDialog dialog = awaitRetryDialog();

        // The address is switched back to the working server only after the first failure, so the
        // retry must read the property again to succeed.
        System.setProperty("radio.server.url", base);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), awaitMainActivity().getComponent().getClassName());
        assertNotNull(RadioTelveniaApplication.getRadioResult());
    }

    @Test
    public void configurationThatCannotBeParsedResetsTheStoredOneAndShowsTheRetryDialog() throws Exception {
        // A station is stored first, so the test can see the failed parse clear it both in memory
        // and in the app file.
        RadioTelveniaApplication.setRadioResult(AppHarness.station(json -> { }), AppHarness.app());
        // a JSON answer that is not a station configuration
        System.setProperty("radio.server.url", AppHarness.server().baseUrl() + "/lastsongs?");
        AppHarness.startSplash();

        assertTrue(awaitRetryDialog().isShowing());
        assertNull(RadioTelveniaApplication.getRadioResult());
        assertNull(RadioTelveniaApplication.readRadioResult(AppHarness.app()));
        // No activity start was queued, so the app stays on the splash.
        assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
    }
}
