/*
 * Stand-in for the PDF reader library's PDFViewThumb (not served by any registry): only the
 * listener that a tap on a thumbnail calls.
 */
package com.radaee.view;

public class PDFViewThumb {

	public interface PDFThumbListener {
		void OnPageClicked(int pageno);
	}
}
