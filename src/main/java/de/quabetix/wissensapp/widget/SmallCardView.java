/*
 * Declares a Card subtype whose only members are the three view constructors, each forwarding
 * straight to Card.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SmallCardView extends Card {

	public SmallCardView(Context context) {
		super(context);
	}

	public SmallCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmallCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
