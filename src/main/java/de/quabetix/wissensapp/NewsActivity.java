/*
 * Shows the organisation's website in a WebView with JavaScript on and keeps browsing inside that
 * site: the client refuses to load any link whose host is not the site's own. The options menu
 * reloads the page or goes back in the WebView's history. Pinch zoom is on while the on-screen
 * zoom buttons are hidden where the platform allows.
 */
package de.quabetix.wissensapp;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.quabetix.wissensapp.saf.R;

import java.util.Locale;

public class NewsActivity extends WissensActivity {
	
	private WebView web = null;
	
	/**
	 * Returning false lets the WebView load the link itself; returning true drops the navigation,
	 * so links to other hosts do nothing.
	 */
	private WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(isSiteUrl(url))
				return false;
			else
				return true;
		}
	};
	
	/**
	 * Accepts only http or https links whose host is the site's host or one of its subdomains; a
	 * null URL or one without a scheme or host is refused.
	 */
	private static boolean isSiteUrl(String url) {
		if(url == null)
			return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if(scheme == null || host == null)
			return false;
		// Both scheme and host are compared in lower case with a fixed locale, so "HTTPS" and
		// mixed-case hosts match too.
		scheme = scheme.toLowerCase(Locale.US);
		if(!scheme.equals("http") && !scheme.equals("https"))
			return false;
		host = host.toLowerCase(Locale.US);
		return host.equals("company-site.example") || host.endsWith(".company-site.example");
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		findDrawer();
		
		web = (WebView) findViewById(R.id.webview);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		hideZoomButtons(settings);
		web.setWebViewClient(client);
		web.loadUrl("http://www.company-site.example/");
		
		setTitleAndSubtitle("SAF-Mobil", "Aktuelles/Homepage");
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId())
        {
            case R.id.action_refresh: web.reload(); break;
            case R.id.action_go_back: web.goBack(); break;
            default: result = super.onOptionsItemSelected(item); break;
        }
        return result;
    }

	
	/**
	 * Hides the zoom buttons
	 * @param settings Target web settings
	 */
    @SuppressLint("NewApi")
	private void hideZoomButtons(WebSettings settings) {
    	// Turns on zoom with the built-in pinch handling and a wide viewport; only on Honeycomb
    	// and later can the on-screen buttons be hidden, so older versions still show them.
    	settings.setSupportZoom(true);
    	settings.setBuiltInZoomControls(true);
    	settings.setUseWideViewPort(true);
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
    		settings.setDisplayZoomControls(false);
    }
    
}
