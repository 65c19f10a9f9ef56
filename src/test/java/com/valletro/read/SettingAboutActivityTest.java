/*
 * Checks that SettingAboutActivity is declared so the package manager resolves it, that it runs
 * without a title bar, and that its WebView is given the about page's address.
 */
package com.valletro.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;

import com.yingjie.kxx.single12689.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

	@Test
	public void aboutHasNoTitleBarAndLoadsTheAboutPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingAboutActivity.class);
		// resolveActivity returns null for an activity missing from the manifest, so an undeclared
		// activity fails here before it is built.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class, intent).setup().get();
		assertTrue(about.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		WebView webview = (WebView) about.findViewById(R.id.about_webview);
		// Robolectric's WebView records the last loadUrl call instead of fetching the page, so no
		// network is needed.
		assertEquals("http://app-host.example/app/dxb.php", shadowOf(webview).getLastLoadedUrl());
	}
}
