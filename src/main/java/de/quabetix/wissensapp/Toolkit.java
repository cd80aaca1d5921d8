/*
 * Static helpers that turn app and platform values into display text, icon resource ids and dates.
 * They map a bitmap config to a depth label, a brick's media type to a file-type drawable, a byte
 * count to a scaled size string, and a brick's timestamp text to a Date, and they call
 * invalidateOptionsMenu only on platform levels that have it.
 */
package de.quabetix.wissensapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Toolkit {

	public static final String BMP_DEPTH_ALPHA_8 = "8Bit (Alpha)";
	public static final String BMP_DEPTH_ARGB_8888 = "32Bit";
	public static final String BMP_DEPTH_ARGB_4444 = "16Bit";
	/**
	 * ARGB_4444 and RGB_565 both use 16 bits per pixel, so they share the same label.
	 */
	public static final String BMP_DEPTH_RGB_565 = "16Bit";
	public static final String BMP_DEPTH_UNKNOWN = "?Bit";
	
	/**
	 * Fourteen digits with no separators, running from year down to second; getBrickTimestamp
	 * parses brick timestamps with it.
	 */
	protected static final String brickTimestampFormat = "yyyyMMddHHmmss";
	protected static final DecimalFormat fileSizeFormat = new DecimalFormat("#,##0.#");
	protected static final String[] fileSizeUnits = { "B", "KB", "MB", "GB", "TB" };
	protected static final SimpleDateFormat brickTimestamp = new SimpleDateFormat(brickTimestampFormat);
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static void invalidateOptionsMenu(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.invalidateOptionsMenu();
		}
	}
	
	public static int getDrawableIdForBrick(Brick brick) {
		// Any media type without a case below keeps this generic document icon.
		int icon = R.drawable.ic_filetype_doc;
		switch(brick.mediaType) {
			case PDF:
				icon = R.drawable.ic_filetype_pdf;
				break;
			case HTML:
				icon = R.drawable.ic_filetype_zip;
				break;
			case VIDEO:
				icon = R.drawable.ic_filetype_video;
				break;
			case AUDIO:
				icon = R.drawable.ic_filetype_audio;
				break;
			case URL:
				icon = R.drawable.ic_filetype_html;
				break;
		}
		return icon;
	}
	
	public static String getBitmapDepth(Bitmap.Config config) {
		String depth = BMP_DEPTH_UNKNOWN;
		// Configs without a case here fall back to the unknown label.
		switch(config) {
			case ALPHA_8:
				depth = BMP_DEPTH_ALPHA_8;
				break;
			case ARGB_4444:
				depth = BMP_DEPTH_ARGB_4444;
				break;
			case ARGB_8888:
				depth = BMP_DEPTH_ARGB_8888;
				break;
			case RGB_565:
				depth = BMP_DEPTH_RGB_565;
				break;
		}
		return depth;
	}
	
	public static String readableFileSize(long size) {
	    // Zero or negative sizes return early, which also keeps log10 from being called on them.
	    if(size <= 0) return "0 B";
	    // Takes floor(log base 1024 of size) as the unit index, e.g. 1536 gives
	    // log10(1536)/log10(1024) ≈ 1.06, so 1, and 1536/1024 = 1.5 is shown as "1.5 KB" with the
	    // locale's separators.
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return fileSizeFormat.format(size/Math.pow(1024, digitGroups)) + " " + fileSizeUnits[digitGroups];
	}
	
	public static final Date getBrickTimestamp(Brick brick) {
		Date date = null;
		try {
			// If the text does not match the pattern, the trace is printed and null is returned,
			// so callers must handle a null date.
			date = brickTimestamp.parse(brick.timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}
