/*
 * Displays the PDF of one brick in a reader view, with a thumbnail strip and a page counter kept
 * in step with it. When the reader reports a page change, the strip and counter move; when a
 * thumbnail is clicked, the reader jumps to that page. The file comes from a serialized Brick
 * extra, or else from a brick ID extra. A single tap toggles an overlay only after the double-tap
 * timeout, so a double tap can cancel it. The overlay hides itself 2.5 seconds after setup.
 */
package de.quabetix.wissensapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.io.File;

public class PdfBrickActivity extends WissensActivity implements
		PDFReader.PDFReaderListener, PDFViewThumb.PDFThumbListener {

	public static final String EXTRA_BRICK_ID = "Brick.Id";
	public static final String EXTRA_BRICK = "Brick";

	private static final String TAG = PdfBrickActivity.class.getSimpleName();

	private PDFReader reader;
	private RelativeLayout overlay;
	private PDFThumbView thumbs;
	private TextView tvPageCnt;
	/**
	 * -1 means no ID was given. Only values above 0 are used to find a file.
	 */
	private long brickId = -1;
	private boolean showingThumbnails = false;
	private Brick brick = null;
	/**
	 * Only a default. onCreate replaces it with the system double-tap timeout.
	 */
	private long doubleTapInterval = 250;
	private int currentPage = 0;
	private int pageCnt;
	private int currentOrientation;
	/**
	 * Cycles through 0, 90, 180 and 270 degrees.
	 */
	private int currentPageRotation = 0;

	/**
	 * Flips the overlay between shown and hidden. OnSingleTap posts it with a delay.
	 */
	private Runnable showOverlay = new Runnable() {

		@Override
		public void run() {
			if (overlay.getVisibility() == View.GONE) {
				overlay.setVisibility(View.VISIBLE);
			} else {
				overlay.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The PDF library is set up before any Document is created.
		WissensApp.initializePDF(this);
		if (getIntent().hasExtra(EXTRA_BRICK_ID)) {
			brickId = getIntent().getLongExtra(EXTRA_BRICK_ID, -1);
		}
		if (getIntent().hasExtra(EXTRA_BRICK)) {
			brick = (Brick) getIntent().getSerializableExtra(EXTRA_BRICK);
		}

		setContentView(R.layout.activity_pdf_brick);
		findDrawer();

		reader = (PDFReader) findViewById(R.id.pdf_reader);
		overlay = (RelativeLayout) findViewById(R.id.pdf_overlay);
		tvPageCnt = (TextView) findViewById(R.id.pdf_page_cnt);
		thumbs = (PDFThumbView) findViewById(R.id.pdf_thumbs);

		File file = null;
		// A Brick extra takes precedence over an ID when both are present.
		if (brick != null) {
			file = WissensApp.getFile(this, brick);
		} else if (brickId > 0) {
			file = WissensApp.getFile(this, brickId);
		}

		final Document pdf = new Document();
		Log.d(TAG, "Opening File '" + file.getAbsolutePath() + "'...");
		pdf.Open(file.getAbsolutePath(), null);
		reader.PDFOpen(pdf, false, this);
		reader.PDFSetView(3);
		thumbs.thumbOpen(reader.PDFGetDoc(), this);
		thumbs.thumbGotoPage(0);
		pageCnt = pdf.GetPageCount();
		// The counter is 1-based for display, while the reader's page numbers start at 0.
		tvPageCnt.setText("Seite 1 von " + pageCnt);

		if (brick != null) {
			setTitleAndSubtitle(null, brick.title);
		} else {
			setTitleAndSubtitle(null, "Dokument #" + brickId);
		}

		doubleTapInterval = ViewConfiguration.getDoubleTapTimeout();

		currentOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.pdf, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_rotate:
			rotatePage();
			break;
		case R.id.action_refresh:
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void rotatePage() {
		currentPageRotation += 90;
		// 270 + 90 reaches 360 and wraps back to 0.
		if (currentPageRotation >= 360) {
			currentPageRotation = 0;
		}

	}

	@Override
	public void OnPageModified(final int pageno) {
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		currentOrientation = newConfig.orientation;
	}

	@Override
	public void OnPageChanged(final int pageno) {
		// With pageno 0, the counter reads "Seite 1 von N".
		currentPage = pageno;
		thumbs.thumbGotoPage(pageno);
		tvPageCnt.setText("Seite " + (pageno + 1) + " von " + pageCnt);
	}

	@Override
	public void OnAnnotClicked(final PDFVPage vpage, final Page.Annotation annot) {
		// Annotations of other types are only logged, and a null annotation is ignored.
		if (annot != null && annot.GetType() == 2) {
			reader.PDFPerformAnnot();
		} else if (annot != null) {
			Log.d(TAG, "OnAnnotClicked: Annotation=" + annot.toString());
		}
	}

	@Override
	public void OnSelectEnd(final String text) {
	}

	@Override
	public void OnOpenURI(final String uri) {
		Log.d(TAG, "OnOpenURI: URI=" + uri);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		// The chooser lets the user pick which app opens the link.
		startActivity(Intent.createChooser(intent, "Bitte wählen Sie"));
	}

	@Override
	public void OnOpenJS(final String js) {
	}

	@Override
	public void OnOpenMovie(final String path) {
	}

	@Override
	public void OnOpenSound(final int[] paras, final String path) {
	}

	@Override
	public void OnOpenAttachment(final String path) {
		Log.d(TAG, "OnOpenAttachment: Path=" + path);
	}

	@Override
	public void OnOpen3D(final String path) {
	}

	@Override
	public void OnSingleTap(final float x, final float y) {
		// Delay the overlay toggle so a following double tap can cancel it
		handler.removeCallbacks(showOverlay);
		handler.postDelayed(showOverlay, doubleTapInterval);
	}

	@Override
	public void OnDoubleTap(final float x, final float y) {
		// Removes the toggle queued by the first tap, so a double tap leaves the overlay as it
		// was.
		handler.removeCallbacks(showOverlay);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Hides the overlay 2500 ms after setup, whatever state taps have left it in.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				overlay.setVisibility(View.GONE);
			}
		}, 2500);
	}

	@Override
	public void OnPageClicked(final int pageno) {
		reader.PDFGotoPage(pageno);
	}
}
