/*
 * Checks that the news screen loads its start page into the web view and keeps http and https
 * links to that site's hosts inside the view, while other hosts and other schemes are handed off.
 * It also checks that the refresh and back menu items reach the view.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.quabetix.wissensapp.saf.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class NewsActivityTest extends WdbTestBase {

	@Test
	public void showsTheSiteFollowsOnlySiteLinksRefreshesAndGoesBack() {
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://www.company-site.example/", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A false return keeps loading inside the web view. These two cases expect mixed-case host
		// names and the bare domain to count as the site.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://News.Company-Site.example/termine"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://company-site.example/"));
		// This host only ends with the same characters as the site, so a plain suffix check on the
		// host would wrongly keep it inside.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://othercompany-site.example/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "ftp://www.company-site.example/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@company-site.example"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Back history is reported first, so the back item is expected to reach goBack exactly
		// once.
		shadowOf(web).setCanGoBack(true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}
}
