/*
 * Checks the help and imprint screens reached from MainActivity, and the QR scanner, under
 * Robolectric with native graphics so bitmaps are really encoded and decoded. The scan helper acts
 * as the camera. It lets ScannerActivity send its capture request, writes a PNG into the first
 * file of the public pictures directory, returns a successful result and hands back whatever
 * activity the scanner starts next. A generated QR code must start a search for its text, and a
 * blank picture must start nothing and show a message instead.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAndScannerTest extends WdbTestBase {

	@Test
	public void helpAndImpressumShowTheirTexts() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.openHelp();
		Intent help = shadowOf(home).getNextStartedActivity();
		// HelpActivity is built from the intent that openHelp recorded, so the test covers both
		// the intent and the screen it leads to.
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(app().getString(R.string.help_text), ((TextView) activity.findViewById(R.id.text)).getText().toString());

		home.openDisclaimer();
		Intent disclaimer = shadowOf(home).getNextStartedActivity();
		DisclaimerActivity impressum = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer).setup().get();
		assertTrue(((TextView) impressum.findViewById(R.id.text)).getText().toString().startsWith("Impressum"));
	}

	/** Starts the scanner, hands back the given picture as the camera would and returns what it starts. */
	private static Intent scan(Bitmap picture) throws Exception {
		installCamera();

		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		Intent request = shadowOf(scanner).getNextStartedActivity();
		// The picture is written into the first file listed in the public pictures directory,
		// which the scanner is expected to read once the result comes back.
		File output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
		try (FileOutputStream out = new FileOutputStream(output)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries no data, so the scanner has to take the picture from the file rather
		// than from the intent.
		shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, null);
		Intent next = shadowOf(scanner).getNextStartedActivity();
		// When no activity follows, the scanner's text must give the no-QR-code message, so a null
		// return always comes with that check.
		if (next == null) {
			assertEquals("Auf dem Photo wurde kein QR-Code gefunden. Bitte versuchen Sie es erneut.", ((TextView) scanner.findViewById(R.id.text)).getText().toString());
		}
		return next;
	}

	@Test
	public void qrCodeStartsASearchForItsText() throws Exception {
		// ZXing returns a 200x200 BitMatrix rather than an image, so each module is copied into a
		// black or white pixel of an ARGB bitmap of the same size.
		BitMatrix matrix = new QRCodeWriter().encode("Brandschutz", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		Intent search = scan(picture);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("Brandschutz", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void pictureWithoutQrCodeSaysSo() throws Exception {
		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		// A plain white picture has no code in it, so scan() must return null.
		assertEquals(null, scan(blank));
	}
}
