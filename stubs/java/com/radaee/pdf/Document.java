/*
 * Stand-in for the PDF reader library's Document (not served by any registry): it opens the real
 * file with Apache PDFBox and takes its real page count; it renders nothing.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class Document {

	private int pageCount = 0;

	/**
	 * @return 0 when the file was opened, -1 when it could not be read as a PDF
	 */
	public int Open(String path, String password) {
		try (PDDocument pdf = PDDocument.load(new File(path), password == null ? "" : password)) {
			pageCount = pdf.getNumberOfPages();
			return 0;
		} catch (IOException e) {
			pageCount = 0;
			return -1;
		}
	}

	public int GetPageCount() {
		return pageCount;
	}
}
