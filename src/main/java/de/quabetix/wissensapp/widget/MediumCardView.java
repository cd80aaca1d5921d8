/*
 * Declares a Card subtype that adds nothing but the three usual view constructors, each passing
 * straight to Card.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MediumCardView extends Card {

	public MediumCardView(Context context) {
		super(context);
	}

	public MediumCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediumCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
