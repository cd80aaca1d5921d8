/*
 * Displays a downloaded HTML brick. The Brick passed under EXTRA_BRICK names its file through
 * WissensApp.getFile. The file is read as UTF-8 and loaded into the WebView.
 */
package de.quabetix.wissensapp;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Shows a downloaded HTML brick in a WebView.
 */
public class HtmlBrickActivity extends WissensActivity {

	public static final String EXTRA_BRICK = "Brick";

	private static final String TAG = HtmlBrickActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Brick brick = (Brick) getIntent().getSerializableExtra(EXTRA_BRICK);

		setContentView(R.layout.activity_html_brick);
		findDrawer();
		setTitleAndSubtitle(null, brick.title);

		WebView web = (WebView) findViewById(R.id.webview);
		File file = WissensApp.getFile(this, brick);
		try {
			// The file has no extension, so the type is given here.
			String html = FileUtils.readFileToString(file, "UTF-8");
			// The base URL is the file's folder with a trailing slash, so relative links in the
			// page resolve to files next to it.
			web.loadDataWithBaseURL(Uri.fromFile(file.getParentFile()).toString() + "/", html, "text/html", "UTF-8", null);
		} catch (IOException e) {
			// On a read error the WebView stays empty and the failure is only logged.
			Log.e(TAG, "Could not read '" + file + "'", e);
		}
	}
}
