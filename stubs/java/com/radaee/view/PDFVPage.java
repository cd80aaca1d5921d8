/*
 * Stand-in for the PDF reader library's PDFVPage (not served by any registry): the page that an
 * annotation click names; nothing here uses more of it.
 */
package com.radaee.view;

public class PDFVPage {
}
