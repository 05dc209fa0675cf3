/*
 * Launches the app, waits until the stream plays and the now-playing cover is set, then prints the
 * title, the tab count with the selected tab and layout type, the play page's artist and title,
 * and whether the stream plays. Native graphics mode and the fixed 411x891 dp xxhdpi screen give
 * the decor view real pixels to capture.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppHarness.text;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;
import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the stand-in server, runs the app from the launcher as a
 * phone would, then prints what the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Station server: " + AppHarness.server().baseUrl());
        MainActivity main = AppHarness.launch();
        AppHarness.idleUntil("the stream to play", () -> BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PLAYING);
        AppHarness.idleUntil("the now-playing lookup", () -> PlayFragment.currentCover != null);
        // Two more seconds let the views filled by the lookup settle before the screen is read.
        AppHarness.idle(2000);

        TabLayout tabs = main.findViewById(R.id.tbl);
        System.out.println("Title:       " + text(main, R.id.main_textview_title));
        System.out.println("Tabs:        " + tabs.getTabCount() + ", selected " + tabs.getSelectedTabPosition()
                + " (" + MainActivity.getAppVersionType() + " layout)");
        System.out.println("Play page:   " + text(main, R.id.play_artist_text_view) + " / " + text(main, R.id.play_title_text_view));
        System.out.println("Playing:     " + (BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PLAYING));

        View window = main.getWindow().getDecorView();
        // A bitmap the size of the laid-out decor view. Drawing the view onto a Canvas over it
        // captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws. The target directory must
        // already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so quality 100 only satisfies the parameter.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  target/main-screen.png");
    }

}
