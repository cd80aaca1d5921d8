/*
 * Stand-in for the PDF reader library's Global (not served by any registry; a renderer, so not
 * rebuilt): Init has nothing to set up here.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {

	public static boolean Init(Activity activity) {
		return true;
	}
}
