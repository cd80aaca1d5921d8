/*
 * Stand-in for the HoloGraphLibrary PieGraph (not served by any registry): a View that draws its
 * slices as sectors in proportion to their values, each in its colour.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {

	private final List<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	public void removeSlices() {
		slices.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (PieSlice slice : slices) {
			total += Math.max(0, slice.getValue());
		}
		if (total <= 0) {
			return;
		}
		float size = Math.min(getWidth(), getHeight());
		RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		float start = -90;
		for (PieSlice slice : slices) {
			float sweep = 360 * Math.max(0, slice.getValue()) / total;
			paint.setColor(slice.getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
}
