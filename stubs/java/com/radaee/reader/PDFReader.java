/*
 * Stand-in for the PDF reader library's PDFReader view (not served by any registry; a renderer,
 * so not rebuilt): it holds the document and the current page, draws a plain page with its number
 * and tells its listener when the page changes.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

public class PDFReader extends View {

	public interface PDFReaderListener {
		void OnPageModified(int pageno);
		void OnPageChanged(int pageno);
		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
		void OnSelectEnd(String text);
		void OnOpenURI(String uri);
		void OnOpenJS(String js);
		void OnOpenMovie(String path);
		void OnOpenSound(int[] paras, String path);
		void OnOpenAttachment(String path);
		void OnOpen3D(String path);
		void OnSingleTap(float x, float y);
		void OnDoubleTap(float x, float y);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Document doc;
	private PDFReaderListener listener;
	private int page = 0;
	private int viewMode = 0;

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void PDFOpen(Document doc, boolean async, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		page = 0;
		invalidate();
	}

	public void PDFSetView(int mode) {
		viewMode = mode;
	}

	public Document PDFGetDoc() {
		return doc;
	}

	public void PDFGotoPage(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.GetPageCount()) {
			return;
		}
		page = pageno;
		invalidate();
		listener.OnPageChanged(pageno);
	}

	public void PDFPerformAnnot() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.GRAY);
		int margin = getWidth() / 10;
		paint.setColor(Color.WHITE);
		canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(48);
		canvas.drawText(String.valueOf(page + 1), getWidth() / 2f, getHeight() / 2f, paint);
	}
}
