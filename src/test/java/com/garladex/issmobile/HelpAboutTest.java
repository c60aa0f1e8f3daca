/*
 * Drives the settings list to the Help and About screens and follows About's buttons to New
 * features and Contact. Each screen's web view must have loaded one specific page bundled in the
 * app's assets, and the page chosen depends on the default locale. page() turns the web view's
 * last loaded URL back into an asset path, opens that asset and requires an HTML body before
 * returning the URL for comparison. The Chinese test swaps the JVM default locale and restores it
 * in finally, so later tests keep the original language.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.garladex.issmobile.configuration.AboutActivity;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.configuration.ContactActivity;
import com.garladex.issmobile.configuration.HelpActivity;
import com.garladex.issmobile.configuration.NewFeaturesActivity;

import java.io.InputStream;
import java.util.Locale;

import org.junit.Test;

/** J39: Help, About with the version, New features and Contact, each a page bundled in assets. */
public class HelpAboutTest extends SettingsCase {

	/** The page the screen's web view loaded; it must be one the app ships, with text in it. */
	private String page(Activity a, int webView) throws Exception {
		// Robolectric's WebView shadow records the URL instead of rendering it, so this is the
		// page the screen asked for.
		String url = shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
		try (InputStream in = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body"));
		}
		return url;
	}

	@Test
	public void helpAboutNewFeaturesAndContactShowTheirPages() throws Exception {
		// Row 2 of the collapsed list is Help and row 3 is About, so these positions follow the
		// list's group order.
		tap(list(start(ConfigurationActivity.class)), 2);
		HelpActivity help = next(HelpActivity.class);
		assertEquals("file:///android_asset/help/help_en.htm", page(help, R.id.configuration_help_webView));

		tap(list(start(ConfigurationActivity.class)), 3);
		AboutActivity about = next(AboutActivity.class);
		// The version label is compared exactly as shown, with no space between the word and the
		// number.
		assertEquals("Version1.0", text(about, R.id.configuration_about_versioninfo));
		click(about, R.id.configuration_about_newfunction);
		NewFeaturesActivity features = next(NewFeaturesActivity.class);
		assertEquals("file:///android_asset/about/features_en.html", page(features, R.id.configuration_help_webView));

		// About is started directly, because the Contact button sits on that screen.
		click(start(AboutActivity.class), R.id.configuration_about_connect);
		ContactActivity contact = next(ContactActivity.class);
		assertEquals("file:///android_asset/contact/contactus_en.htm", page(contact, R.id.configuration_contact_webView));
	}

	@Test
	public void chineseLocaleGetsTheChinesePages() throws Exception {
		Locale before = Locale.getDefault();
		// The locale is set before each screen starts. Help then uses a zh-Hans suffix, while
		// features and contact use zh.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			assertEquals("file:///android_asset/help/help_zh-Hans.htm", page(start(HelpActivity.class), R.id.configuration_help_webView));
			assertEquals("file:///android_asset/about/features_zh.html", page(start(NewFeaturesActivity.class), R.id.configuration_help_webView));
			assertEquals("file:///android_asset/contact/contactus_zh.htm", page(start(ContactActivity.class), R.id.configuration_contact_webView));
		} finally {
			Locale.setDefault(before);
		}
	}
}
