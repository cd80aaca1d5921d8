package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.LearningField;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends WdbTestBase {

	@Test
	public void startLoadsTheKnowledgeBaseAndShowsIt() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewGroup fields = (ViewGroup) activity.findViewById(R.id.learning_fields);
		waitFor(() -> fields.getChildCount() == 2);
		assertEquals("SAF-APP", ((TextView) fields.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.wdb_date)).getText().toString().startsWith("Datenbank: "));
	}
}
