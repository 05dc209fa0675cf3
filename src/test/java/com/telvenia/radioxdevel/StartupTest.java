/*
 * Tests the splash start. A normal launch must load the demo station and land on the play tab, and
 * an unreachable server must bring up the retry dialog. A fetch that fails after the splash has
 * been destroyed must show no dialog at all. The server address comes from the radio.server.url
 * system property, set before the splash starts.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void splashLoadsTheStationAndOpensTheMainScreenOnThePlayTab() {
        MainActivity main = AppHarness.launch();
        assertEquals("Radio Demo", RadioTelveniaApplication.getRadioResult().getNameOnDevice());
        assertEquals("true", RadioTelveniaApplication.getRadioResult().success);
        TabLayout tabs = main.findViewById(R.id.tbl);
        // The main screen must have four tabs, with the play tab selected.
        assertEquals(4, tabs.getTabCount());
        assertEquals(MainActivity.playTabIndex, tabs.getSelectedTabPosition());
        // the now-playing cover and its flip end here, not in the next test, which has no station
        AppHarness.idleUntil("the now-playing cover", () -> PlayFragment.currentCover != null);
        AppHarness.idle(1000);
    }

    @Test
    public void unreachableServerShowsTheRetryDialog() {
        // A local address on port 9, which these tests use as the unreachable server.
        System.setProperty("radio.server.url", "http://127.0.0.1:9");
        AppHarness.startSplash();
        AppHarness.idleUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailureAfterTheSplashIsClosedShowsNoDialog() {
        System.setProperty("radio.server.url", "http://127.0.0.1:9");
        AppHarness.reset();
        // The splash runs through its whole lifecycle to destroyed at once, so the failing fetch
        // can only finish after the activity is gone. The two seconds of idling give it time, and
        // still no dialog may have been shown.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        AppHarness.idle(2000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
