/*
 * Turns a photo of a QR code into a brick search. takePicture points the camera app at a new file
 * and starts it, once on create and again on each scan tap. onActivityResult decodes that file
 * with ZXing and deletes it. On success it passes the text to SearchActivity as an ACTION_SEARCH
 * query and closes this screen. The picture field links the two steps, so it must hold the file of
 * the last capture request when the result arrives.
 */
package de.quabetix.wissensapp;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.quabetix.wissensapp.saf.R;

import java.io.File;

/**
 * Takes a picture with the camera app, reads the QR code in it and searches the bricks for its
 * text.
 */
public class ScannerActivity extends WissensActivity {

	/**
	 * Tells the camera result apart from results that are passed on to the superclass.
	 */
	private static final int REQUEST_CODE_PICTURE = 1;

	private File picture;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner);
		setTitleAndSubtitle("SAF-Mobil", "QR-Scanner");

		message = (TextView) findViewById(R.id.text);
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		// Opening the scanner starts the camera at once, without waiting for a tap.
		takePicture();
	}

	private void takePicture() {
		// The camera app writes the picture into this file.
		picture = createCameraFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		// resolveActivity returns null when no installed app handles image capture. Then nothing
		// is started and a message is shown instead.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CODE_PICTURE);
		} else {
			message.setText("Es ist keine App vorhanden um ein Photo aufzunehmen");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the superclass and never touch picture.
		if (requestCode != REQUEST_CODE_PICTURE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancelled capture skips decoding and counts as no code found. decodeFile returns null
		// for a missing or unreadable file, and decode passes that on as null.
		String text = resultCode == RESULT_OK ? decode(BitmapFactory.decodeFile(picture.getAbsolutePath())) : null;
		// The photo is deleted in every outcome, so captures do not pile up.
		picture.delete();
		if (text == null) {
			message.setText("Auf dem Photo wurde kein QR-Code gefunden. Bitte versuchen Sie es erneut.");
			return;
		}
		Intent search = new Intent(getBaseContext(), SearchActivity.class);
		search.setAction(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, text);
		startActivity(search);
		// The scanner closes after handing over, so Back leads past it rather than to a new
		// capture.
		finish();
	}

	/**
	 * The text of the QR code in the picture, or null when none is found.
	 */
	private static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// getPixels fills one ARGB int per pixel, row by row, with the width as stride, which is
		// the layout RGBLuminanceSource reads. For example, 640×480 gives 307200 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
