/*
 * Stand-in for the PDF reader library's PDFVPage (not served by any registry): a page of the view,
 * known by its number.
 */
package com.radaee.view;

public class PDFVPage {

	private final int pageno;

	public PDFVPage(int pageno) {
		this.pageno = pageno;
	}
}
