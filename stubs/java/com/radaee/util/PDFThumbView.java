/*
 * Stand-in for the PDF reader library's PDFThumbView (not served by any registry; a renderer, so
 * not rebuilt): a strip of one plain cell per page, the current one marked; a tap on a cell tells
 * the listener that page.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {

	private final Paint paint = new Paint();
	private Document doc;
	private PDFViewThumb.PDFThumbListener listener;
	private int current = 0;

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
		this.doc = doc;
		this.listener = listener;
		invalidate();
	}

	public void thumbGotoPage(int pageno) {
		current = pageno;
		invalidate();
	}

	private float cellWidth() {
		return (float) getWidth() / Math.max(1, doc.GetPageCount());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (doc != null && event.getAction() == MotionEvent.ACTION_UP && doc.GetPageCount() > 0) {
			int page = Math.min(doc.GetPageCount() - 1, (int) (event.getX() / cellWidth()));
			listener.OnPageClicked(page);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null) {
			return;
		}
		float w = cellWidth();
		for (int i = 0; i < doc.GetPageCount(); i++) {
			paint.setColor(i == current ? Color.rgb(31, 78, 121) : Color.LTGRAY);
			canvas.drawRect(i * w + 4, 4, (i + 1) * w - 4, getHeight() - 4, paint);
		}
	}
}
