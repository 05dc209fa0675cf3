/*
 * Builds a contact page from the application's cached RadioResult. The site comes from the first
 * radio channel, the email and mobile number from its info, and four social links from its
 * contacts item. Each entry is shown only when its value is neither null nor the literal string
 * "null"; otherwise its row or button is hidden. Most clicks go through the host's
 * PlayerControls.openLink. The phone row starts an intent to the WhatsApp send page, or to the
 * store listing when that app is missing.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.Objects;

public class ContactFragment extends Fragment
{
	public final static String TAG = "b";
	private PlayerControls callback;
	View rootView;
	String site;
	String mail;
	String whatsapp;
	String facebook;
	String twitter;
	String youtube;
	String instagram;

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String param1;
	private String param2;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ContactFragment()
	{
	}

	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment ContactFragment.
	 */
	public static ContactFragment newInstance()
	{
		return new ContactFragment();
	}

	/**
	 * Looks up the package by name; NameNotFoundException is the only signal used for "not
	 * installed".
	 */
	private boolean isWhatsAppInstalled()
	{
		PackageManager pm = getActivity().getPackageManager();
		boolean app_installed;
		try
		{
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_contact, container, false);

		// Change the text title
		((TextView)Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title)).setText(R.string.contacts_main_title);
		RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
		RadioView contactsItem = radioResult.getContactsItem();

		// Uses only the first channel; an empty channel list throws here before any view is
		// filled.
		site = radioResult.getRadioChannelList().get(0).homeUrl;
		mail = radioResult.info.email;
		whatsapp = radioResult.info.mobilePhone;
		facebook = contactsItem.getFacebookUrl();
		twitter = contactsItem.getTwitterUrl();
		youtube = contactsItem.getYoutubeUrl();
		instagram = contactsItem.getInstagramUrl();

		LinearLayout mailLayout = (LinearLayout) rootView.findViewById(R.id.contact_mail_layout);
		LinearLayout siteLayout = (LinearLayout) rootView.findViewById(R.id.contact_site_layout);
		LinearLayout whatsappLayout = (LinearLayout) rootView.findViewById(R.id.contact_whatsapp_layout);
		LinearLayout socialsLayout = (LinearLayout) rootView.findViewById(R.id.contact_socials_layout);
		AppCompatImageView logoImage = (AppCompatImageView) rootView.findViewById(R.id.contact_radio_logo_image_view);
		AppCompatImageView mailImage = (AppCompatImageView) rootView.findViewById(R.id.contact_mail_image_view);
		AppCompatTextView mailText = (AppCompatTextView) rootView.findViewById(R.id.contact_mail_text_view);
		AppCompatImageView siteImage = (AppCompatImageView) rootView.findViewById(R.id.contact_site_image_view);
		AppCompatTextView siteText = (AppCompatTextView) rootView.findViewById(R.id.contact_site_text_view);
		AppCompatImageView whatsappImage = (AppCompatImageView) rootView.findViewById(R.id.contact_whatsapp_image_view);
		AppCompatTextView whatsappText = (AppCompatTextView) rootView.findViewById(R.id.contact_whatsapp_text_view);
		final AppCompatImageButton facebookButton = (AppCompatImageButton) rootView.findViewById(R.id.contact_facebook_image_button);
		final AppCompatImageButton twitterButton = (AppCompatImageButton) rootView.findViewById(R.id.contact_twitter_image_button);
		final AppCompatImageButton youtubeButton = (AppCompatImageButton) rootView.findViewById(R.id.contact_youtube_image_button);
		final AppCompatImageButton instagramButton = (AppCompatImageButton) rootView.findViewById(R.id.contact_instagram_image_button);

		logoImage.setImageBitmap(radioResult.getLogoBitmap());

		// Divider lines take MainActivity's static dim colour, which is read each time the view is
		// created.
		rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.dimColor);
		rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.dimColor);
		rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.dimColor);

		// Empty rows are hidden with GONE, so the rows below move up into the freed space.
		if (mail != null && !mail.equals("null"))
		{
			mailText.setText(mail);
			mailText.setTextColor(MainActivity.dimColor);
			mailImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
			mailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The click opens the contacts item's url, not the displayed mail address; if
					// that url is null or "null", the click does nothing.
					String mailToUrl = contactsItem.url;
					if (mailToUrl != null && !mailToUrl.equals("null"))
						callback.openLink(mailToUrl);
				}
			});
		}
		else
			mailLayout.setVisibility(View.GONE);

		if (site != null && !site.equals("null"))
		{
			siteText.setText(site.replaceFirst("^(http[s]?://|http[s]?://)", "").replaceFirst("/$", ""));
			siteText.setTextColor(MainActivity.dimColor);
			siteImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
			// The logo and the site row both open the same site link.
			logoImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the field at click time and checks it again, so a later change to site
					// is what gets opened.
					String siteUrl = site;
					if (siteUrl != null && !siteUrl.equals("null"))
						callback.openLink(siteUrl);
				}
			});

			siteLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String siteUrl = site;
					if (siteUrl != null && !siteUrl.equals("null"))
						callback.openLink(siteUrl);
				}
			});
		}
		else
			siteLayout.setVisibility(View.GONE);

		if (whatsapp != null && !whatsapp.equals("null"))
		{
			// Only the label colour changes; the number itself is not written into the row.
			whatsappText.setTextColor(MainActivity.dimColor);

			whatsappLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Checked on every click, so installing the app after the view is built takes
					// effect without rebuilding.
					if (isWhatsAppInstalled())
					{
						String phoneNumber = whatsapp;
						if (phoneNumber != null && !phoneNumber.equals("null"))
						{
							// Puts "+" before the stored digits, so a stored 12345 becomes
							// phone=+12345; a number that already starts with "+" would get a
							// second one.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phoneNumber)));
						}
					}
					else
					{
						Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
						// The market: link opens the store app. With no app to handle it,
						// ActivityNotFoundException is only logged, and the toast has already been
						// shown.
						Uri appStoreLink = Uri.parse("market://details?id=com.whatsapp");
						Intent intent = new Intent(Intent.ACTION_VIEW, appStoreLink);
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException ex)
						{
							Log.e(TAG, ex.toString());
						}
					}
				}
			});
		}
		else
			whatsappLayout.setVisibility(View.GONE);

		// Each social button is hidden on its own, so any mix of the four can be shown.
		if (facebook != null && !facebook.equals("null"))
		{
			facebookButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String facebook_url = facebook;
					if (facebook_url != null && !facebook_url.equals("null"))
						callback.openLink(facebook_url);
				}
			});
		}
		else
			facebookButton.setVisibility(View.GONE);

		if (twitter != null && !twitter.equals("null"))
		{
			twitterButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String twitter_url = twitter;
					if (twitter_url != null && !twitter_url.equals("null"))
						callback.openLink(twitter_url);
				}
			});
		}
		else
			twitterButton.setVisibility(View.GONE);

		if (youtube != null && !youtube.equals("null"))
		{
			youtubeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String youtube_url = youtube;
					if (youtube_url != null && !youtube_url.equals("null"))
						callback.openLink(youtube_url);
				}
			});
		}
		else
			youtubeButton.setVisibility(View.GONE);

		if (instagram != null && !instagram.equals("null"))
		{
			instagramButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String instagram_url = instagram;
					if (instagram_url != null && !instagram_url.equals("null"))
						callback.openLink(instagram_url);
				}
			});
		}
		else
			instagramButton.setVisibility(View.GONE);

		// When all four links are absent, the whole socials block becomes INVISIBLE, which keeps
		// its space unlike GONE; otherwise only the follow label is tinted.
		if ((facebook == null || facebook.equals("null"))
		 && (twitter == null || twitter.equals("null"))
		 && (youtube == null || youtube.equals("null"))
		 && (instagram == null || instagram.equals("null")))
			socialsLayout.setVisibility(View.INVISIBLE);
		else
			((AppCompatTextView) rootView.findViewById(R.id.contact_follow_text_view)).setTextColor(MainActivity.dimColor);

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Every openLink click above goes through this callback.
		if (context instanceof PlayerControls)
		{
			callback = (PlayerControls) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			param1 = getArguments().getString(ARG_PARAM1);
			param2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared on detach; a click after this point would find callback null.
		callback = null;
	}
}
