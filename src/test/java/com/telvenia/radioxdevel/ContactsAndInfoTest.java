/*
 * Robolectric tests for the Contacts and Info screens, reached through the toolbar's mail and info
 * buttons. The screen texts are checked against the served station data, and each tappable item is
 * checked against the link it opens. One test edits the station so that several contact values are
 * null, then checks that their rows are hidden.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppHarness.text;
import static com.telvenia.radioxdevel.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndInfoTest {

    /**
     * After the click, the looper runs for 300 ms so that the screen switch and its views settle
     * before the assertions.
     */
    private static MainActivity open(MainActivity main, int toolbarButton) {
        main.findViewById(toolbarButton).performClick();
        AppHarness.idle(300);
        return main;
    }

    @Test
    public void mailButtonShowsTheStationContactsAndOpensTheirLinks() {
        // launch goes the whole way from the splash to the main screen against the station server.
        MainActivity main = open(AppHarness.launch(), R.id.mail_imagebutton);
        assertEquals("Contatti", text(main, R.id.main_textview_title));
        assertEquals("info@example.com", text(main, R.id.contact_mail_text_view));
        assertEquals("example.com", text(main, R.id.contact_site_text_view));

        assertEquals("mailto:info@example.com", tap(main.findViewById(R.id.contact_mail_layout)));
        assertEquals("https://example.com/", tap(main.findViewById(R.id.contact_site_layout)));
        assertEquals("https://example.com/facebook", tap(main.findViewById(R.id.contact_facebook_image_button)));
        assertEquals("https://example.com/youtube", tap(main.findViewById(R.id.contact_youtube_image_button)));
        assertEquals("https://example.com/instagram", tap(main.findViewById(R.id.contact_instagram_image_button)));
        // the station has no Twitter link
        assertEquals(View.GONE, main.findViewById(R.id.contact_twitter_image_button).getVisibility());

        // WhatsApp gives the store link and a toast while the app is absent, and its chat link
        // once a package of that name is installed.
        View whatsapp = main.findViewById(R.id.contact_whatsapp_layout);
        assertEquals("market://details?id=com.whatsapp", tap(whatsapp));
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(installed);
        assertEquals("https://api.whatsapp.com/send?phone=+390000000000", tap(whatsapp));
    }

    @Test
    public void contactRowsWithoutTheirValueAreHidden() throws Exception {
        // Built with mainWith, so this edited station is used instead of a fetched one.
        MainActivity main = open(AppHarness.mainWith(AppHarness.station(result -> {
            result.getJSONObject("Info").put("Email", JSONObject.NULL).put("MobilePhone", JSONObject.NULL);
            JSONObject channel = result.getJSONArray("Channels").getJSONObject(0);
            channel.put("HomeUrl", JSONObject.NULL);
            // Index 5 is the Contacts view in the served station data.
            channel.getJSONArray("Views").getJSONObject(5).remove("Socials"); // the Contacts view
        })), R.id.mail_imagebutton);
        assertEquals(View.GONE, main.findViewById(R.id.contact_mail_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.contact_site_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.contact_whatsapp_layout).getVisibility());
        // The socials row becomes INVISIBLE, not GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.contact_socials_layout).getVisibility());
    }

    @Test
    public void infoButtonShowsTheStationAndAppAndOpensTheirLinks() {
        MainActivity main = open(AppHarness.launch(), R.id.info_imagebutton);
        assertEquals("Informazioni", text(main, R.id.main_textview_title));
        ImageView logo = main.findViewById(R.id.info_radio_logo);
        // The info logo is shown as a bitmap 128 pixels wide.
        assertEquals(128, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals("Radio Demo", text(main, R.id.info_radio_name));
        assertEquals("Versione 1.1", text(main, R.id.info_app_version));

        // The logo itself opens the station's site.
        assertEquals("https://example.com/", tap(logo));
        assertEquals("https://example.com/privacy", tap(main.findViewById(R.id.info_privacy_layout)));
        assertEquals("https://example.com/cookie", tap(main.findViewById(R.id.info_cookie_layout)));
        assertEquals("https://example.com/developer", tap(main.findViewById(R.id.info_telvenia_image_button)));
        assertEquals("https://example.com/charts", tap(main.findViewById(R.id.info_earone_image_button)));
        assertEquals("https://example.com/streaming", tap(main.findViewById(R.id.info_stream_solution_image_button)));
    }
}
