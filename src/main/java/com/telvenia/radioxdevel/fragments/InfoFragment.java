/*
 * Builds an about screen for the current radio: it fills in the radio logo, name and a fixed app
 * version from the application-wide RadioResult, tints icons, labels and divider lines with
 * colours held as statics on MainActivity, and wires taps to open web pages. Every link tap goes
 * through the PlayerControls listener, which onAttach takes from the host activity and onDetach
 * clears, so the handlers depend on the fragment being attached. onCreateView also sets the title
 * text in the host activity's own layout, so it must run while the activity holds that view.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioResult;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment {

    public static final String TAG = "d";

    /**
     * The host activity cast to PlayerControls. It is set in onAttach, set to null in onDetach,
     * and used by every click handler to open links.
     */
    private PlayerControls listener;
    View rootView;
    private String mParam1;
    private String mParam2;

    /**
     * Takes no arguments, so no argument bundle is set and the "param1"/"param2" reads in onCreate find
     * nothing to copy.
     */
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot returns the inflated tree unattached; the fragment
        // manager adds it to container itself.
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The title view belongs to the host activity's layout, not this fragment's, so getActivity() must
        // already be non-null here; requireNonNull fails fast instead of a later null dereference.
        AppCompatTextView title = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

        title.setText(R.string.info_main_title);

        LinearLayout privacyLayout = (LinearLayout) rootView.findViewById(R.id.info_privacy_layout);
        LinearLayout cookieLayout = (LinearLayout) rootView.findViewById(R.id.info_cookie_layout);
        AppCompatImageView radioLogoImageView = (AppCompatImageView) rootView.findViewById(R.id.info_radio_logo);
        AppCompatTextView radioNameTextView = (AppCompatTextView) rootView.findViewById(R.id.info_radio_name);
        AppCompatTextView appVersionTextView = (AppCompatTextView) rootView.findViewById(R.id.info_app_version);
        AppCompatTextView privacyTextView = (AppCompatTextView) rootView.findViewById(R.id.info_privacy_text_view);
        AppCompatTextView cookieTextView = (AppCompatTextView) rootView.findViewById(R.id.info_cookie_text_view);
        AppCompatTextView poweredByTextView = (AppCompatTextView) rootView.findViewById(R.id.info_powered_text_view);

        AppCompatImageView privacyImageView = (AppCompatImageView) rootView.findViewById(R.id.info_privacy_image_view);
        AppCompatImageView cookieImageView = (AppCompatImageView) rootView.findViewById(R.id.info_cookie_image_view);
        AppCompatImageButton developerLogoImageButton = (AppCompatImageButton) rootView.findViewById(R.id.info_telvenia_image_button);
        AppCompatImageButton earOneLogoImageButton = (AppCompatImageButton) rootView.findViewById(R.id.info_earone_image_button);
        AppCompatImageButton streamSolutionLogoImageButton = (AppCompatImageButton) rootView.findViewById(R.id.info_stream_solution_image_button);

        // Application-wide radio data. Its logo, name, channel list and info are dereferenced
        // below without a null check, so it must already be loaded when this view is created.
        final RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        radioLogoImageView.setImageBitmap(radioResult.getLogoBitmap());
        radioNameTextView.setText(radioResult.getNameOnDevice());
        // The label is the localized prefix followed by the fixed literal " 1.1". For example, a
        // prefix of "Version" shows "Version 1.1".
        appVersionTextView.setText(getString(R.string.info_app_version) + " 1.1");

        // SRC_IN keeps each icon's shape (its alpha) and paints that shape in the accent colour.
        privacyImageView.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
        cookieImageView.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);

        radioNameTextView.setTextColor(MainActivity.dimColor);
        appVersionTextView.setTextColor(MainActivity.dimColor);
        privacyTextView.setTextColor(MainActivity.dimColor);
        cookieTextView.setTextColor(MainActivity.dimColor);
        poweredByTextView.setTextColor(MainActivity.dimColor);
        // The divider lines are looked up and coloured in place because nothing else uses them.
        rootView.findViewById(R.id.info_radio_name_line).setBackgroundColor(MainActivity.dimColor);
        rootView.findViewById(R.id.info_app_version_line).setBackgroundColor(MainActivity.dimColor);
        rootView.findViewById(R.id.info_privacy_line).setBackgroundColor(MainActivity.dimColor);
        rootView.findViewById(R.id.info_cookie_line).setBackgroundColor(MainActivity.dimColor);

        radioLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first channel's home URL is used, so this tap needs the channel list to
                // have at least one entry.
                String homeUrl = radioResult.getRadioChannelList().get(0).homeUrl;
                // A real null and the literal text "null" both count as no URL, and the tap then
                // does nothing.
                if (homeUrl != null && !homeUrl.equals("null"))
                    listener.openLink(homeUrl);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same null and "null" filtering as the logo link.
                String privacyUrl = radioResult.info.privacyUrl;
                if (privacyUrl != null && !privacyUrl.equals("null"))
                    listener.openLink(privacyUrl);
            }
        });

        cookieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same filtering for the cookie page.
                String cookieUrl = radioResult.info.cookieUrl;
                if (cookieUrl != null && !cookieUrl.equals("null"))
                    listener.openLink(cookieUrl);
            }
        });

        developerLogoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is cleared in onDetach(), so these click handlers assume the fragment is
                // still attached when tapped.
                listener.openLink(getString(R.string.info_url_telvenia));
            }
        });

        // Each partner logo is loaded, painted in dimColor with SRC_IN and then set on its button,
        // so it matches the dimmed text above.
        Drawable developerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_telvenia);
        developerDrawable.setColorFilter(MainActivity.dimColor, PorterDuff.Mode.SRC_IN);
        developerLogoImageButton.setImageDrawable(developerDrawable);

        earOneLogoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openLink(getString(R.string.info_url_earone));
            }
        });

        // The same load, tint and set steps are used for the second partner logo.
        Drawable earOneDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_earone);
        earOneDrawable.setColorFilter(MainActivity.dimColor, PorterDuff.Mode.SRC_IN);
        earOneLogoImageButton.setImageDrawable(earOneDrawable);

        streamSolutionLogoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openLink(getString(R.string.info_url_streamsolution));
            }
        });

        // The same steps are used for the third partner logo.
        Drawable streamSolutionDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_streamsolution);
        streamSolutionDrawable.setColorFilter(MainActivity.dimColor, PorterDuff.Mode.SRC_IN);
        streamSolutionLogoImageButton.setImageDrawable(streamSolutionDrawable);

        return rootView;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs at attach time, so a host that does not implement PlayerControls fails
        // here with a RuntimeException before any openLink call is made.
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. newInstance sets none, so both fields stay null unless a caller
        // supplies a bundle.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps this fragment from holding the activity once it is
        // detached.
        listener = null;
    }
}
