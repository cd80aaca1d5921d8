/*
 * Tests the notes grid through its options menu, its long-press quick actions and the title/text
 * dialog, and checks every change against the database. Setup stores one note before the activity
 * starts, so the grid opens with one card. The helpers read whichever popup or dialog appeared
 * last, so each step must follow the previous one in the order a user would take. The send test
 * follows the chooser to the mail intent and reads the attachment back through the content
 * resolver.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import de.quabetix.wissensapp.data.Note;
import de.quabetix.wissensapp.saf.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotesActivityTest extends WdbTestBase {

	private NotesActivity activity;
	private GridView grid;

	@Before
	public void oneNote() {
		WissensApp.getDatabaseHelper(app()).getNoteDao().create(new Note("Einkauf", "Helme bestellen"));
		activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
		grid = (GridView) activity.findViewById(R.id.notes_grid);
	}

	/**
	 * Runs up to 50 ms of pending main-looper work so the grid has laid out its first card, then
	 * long-presses it. The action is looked up in the newest popup window, so the press must come
	 * first.
	 */
	private View quickAction(int action) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		grid.getChildAt(0).performLongClick();
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(action);
	}

	/**
	 * Fills both fields of the newest dialog and presses its positive button. It then idles so the
	 * save and the grid refresh finish before the caller asserts.
	 */
	private static void fillAndConfirm(String title, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_title)).setText(title);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_text)).setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Reads index 0 of the stored notes. The edit test relies on the seeded note coming first in
	 * that list.
	 */
	private static Note only() {
		return WissensApp.getDatabaseHelper(app()).getNotes().get(0);
	}

	@Test
	public void addEditAndDeleteNotes() {
		assertEquals(1, grid.getAdapter().getCount());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_note));
		fillAndConfirm("Termin", "Audit am Montag");
		assertEquals(2, grid.getAdapter().getCount());

		// The "new" quick action adds a note even when started from an existing card, and an empty
		// text is accepted. The count goes from 2 to 3.
		quickAction(R.id.quick_new).performClick();
		fillAndConfirm("Noch eine", "");
		assertEquals(3, grid.getAdapter().getCount());

		// The title stays the same and only the text changes. The result is read back from the
		// database, not from the grid.
		quickAction(R.id.quick_edit).performClick();
		fillAndConfirm("Einkauf", "Helme und Brillen bestellen");
		assertEquals("Helme und Brillen bestellen", only().text);

		// Delete asks for confirmation first. After confirming, both the grid and the database go
		// from 3 notes to 2.
		quickAction(R.id.quick_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, WissensApp.getDatabaseHelper(app()).getNotes().size());
	}

	@Test
	public void sendsTheNoteAsAttachment() throws Exception {
		quickAction(R.id.quick_send).performClick();
		// The activity starts a chooser, and the actual mail intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Gesendete Notiz 'Einkauf'", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("Notiz.txt", attachment.getLastPathSegment());
		// the mail app reads the note through a granted content uri; the file itself stays private
		assertEquals("content", attachment.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The attachment contains the title, a blank line, then the text, decoded as UTF-8.
		assertEquals("Einkauf\n\nHelme bestellen", new String(IOUtils.toByteArray(app().getContentResolver().openInputStream(attachment)), StandardCharsets.UTF_8));
	}
}
