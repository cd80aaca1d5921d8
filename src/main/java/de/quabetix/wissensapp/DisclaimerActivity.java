/*
 * Shows the legal notice from the disclaimer_text resource in the shared text layout, with
 * "Impressum" as subtitle.
 */
package de.quabetix.wissensapp;

import android.os.Bundle;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

/**
 * Shows the Impressum text.
 */
public class DisclaimerActivity extends WissensActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		setTitleAndSubtitle("SAF-Mobil", "Impressum");
		((TextView) findViewById(R.id.text)).setText(R.string.disclaimer_text);
	}
}
