/*
 * Shows the notes stored in the database in a grid and lets the user add, edit, delete and mail
 * them. Every write goes through the note DAO first, and then the adapter's notifyDataSetChanged
 * runs, which reloads the whole list from the database helper, so the grid only ever shows what
 * was stored. Editing, deleting and sending start from a popup that opens when a note tile is
 * long-pressed. Adding starts from the menu or from that popup.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Note;
import de.quabetix.wissensapp.saf.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class NotesActivity extends WissensActivity {

	private GridView grid;
	/**
	 * Shared by the dialogs and the popup, which call its notifyDataSetChanged after each database
	 * write so the grid reloads.
	 */
	private NotesAdapter adapter;

	/**
	 * One fixed name in the app's private files, so each send overwrites the attachment written by
	 * the previous one.
	 */
	private static final String ATTACHMENT_FILENAME = "Notiz.txt";

	/**
	 * FileProvider.getUriForFile looks up the provider by this authority, so it must match the
	 * provider declared for the app or the call throws.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "de.quabetix.wissensapp.saf.dateien";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notes);

		findDrawer();
		setTitleAndSubtitle("SAF-Mobil", "Notizen");

		grid = (GridView) findViewById(R.id.notes_grid);
		// The first list comes straight from the database, and later lists come from the adapter's
		// own reload.
		adapter = new NotesAdapter(WissensApp.getDatabaseHelper(this)
				.getNotes());
		grid.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notes, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_refresh:
			break;
		case R.id.action_add_note:
			addNewNote();
			break;
		default:
			// Items not handled here go to WissensActivity, and its result is returned unchanged.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Opens an empty note dialog. On confirm, it reads both fields, stores a new Note through
	 * createOrUpdate and reloads the grid. Empty fields are stored as empty strings, since nothing
	 * checks them.
	 */
	private void addNewNote() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_note, null);
		builder.setView(view);
		builder.setTitle("Notiz hinzufügen");
		builder.setNegativeButton("Abbrechen",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("Hinzufügen",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener only gets a DialogInterface, so it is cast to reach
						// findViewById, which searches the dialog's content including the inflated
						// custom view.
						AlertDialog ad = (AlertDialog) dialog;
						String title = ((EditText) ad
								.findViewById(R.id.note_title))
								.getEditableText().toString();
						String text = ((EditText) ad
								.findViewById(R.id.note_text))
								.getEditableText().toString();

						Note note = new Note(title, text);
						WissensApp.getDatabaseHelper(NotesActivity.this)
								.getNoteDao().createOrUpdate(note);

						// Runs after the write, so the reload from the database already includes
						// the new note.
						adapter.notifyDataSetChanged();

						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Same dialog as for adding, but filled with the note's current values. On save, it changes
	 * the given Note object in place and writes it back, so the existing row is updated instead of
	 * a new one being created.
	 */
	private void editNote(final Note note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.dialog_add_note, null);
		((EditText) view.findViewById(R.id.note_title)).setText(note.title);
		((EditText) view.findViewById(R.id.note_text)).setText(note.text);
		builder.setView(view);
		builder.setTitle("Notiz hinzufügen");
		builder.setNegativeButton("Abbrechen",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("Speichern",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog ad = (AlertDialog) dialog;
						String title = ((EditText) ad
								.findViewById(R.id.note_title))
								.getEditableText().toString();
						String text = ((EditText) ad
								.findViewById(R.id.note_text))
								.getEditableText().toString();

						note.title = title;
						note.text = text;
						WissensApp.getDatabaseHelper(NotesActivity.this)
								.getNoteDao().createOrUpdate(note);

						// Reloads from the database, so the grid shows the stored row and not the
						// in-memory object.
						adapter.notifyDataSetChanged();

						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Writes the note as plain text to the private attachment file, then offers it to mail apps
	 * through a chooser. The text is the title, a blank line, then the body: title "A" with text
	 * "b" gives "A\n\nb".
	 */
	private void sendNoteViaEMail(final Note note) {
		try {
			// Prepare File
			StringBuilder builder = new StringBuilder(128);
			builder.append(note.title);
			builder.append("\n\n");
			builder.append(note.text);

			OutputStreamWriter osw = new OutputStreamWriter(openFileOutput(
					ATTACHMENT_FILENAME, MODE_PRIVATE));
			osw.write(builder.toString());
			// Closing flushes the writer before the chooser starts, so the receiving app reads the
			// complete text.
			osw.close();

			// Generate E-Mail & Attachment
			final Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, "Gesendete Notiz '"
					+ note.title + "'");
			// The file stays private; the mail app may read it through this uri alone.
			email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
					FILE_PROVIDER_AUTHORITY, getFileStreamPath(ATTACHMENT_FILENAME)));
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// This MIME type limits the chooser to apps that handle mail messages.
			email.setType("message/rfc822");
			startActivity(Intent.createChooser(email, "E-Mail senden..."));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backs the grid with a list of notes that it replaces on every notifyDataSetChanged. Item IDs
	 * are the notes' database IDs.
	 */
	private class NotesAdapter extends BaseAdapter {

		private List<Note> notes;

		public NotesAdapter() {
			this(null);
		}

		/**
		 * A null list becomes an empty one, so getCount returns 0 and no later call sees null.
		 */
		public NotesAdapter(List<Note> notes) {
			super();

			if (notes == null) {
				this.notes = new ArrayList<Note>();
			} else {
				this.notes = notes;
			}
		}

		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return notes.get(position).ID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Note note = notes.get(position);
			View view = convertView;
			ViewHolder holder;

			// Inflation, background choice and holder setup happen only for new views. A recycled
			// view keeps the background it got first, even when it shows a different note.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.widget_note, null);

				// Pick one of four note backgrounds at random
				int backIdx = (int) (Math.random() * 4);
				// The random value is in [0, 1), so backIdx is 0 to 3. For example, 0.73 × 4 =
				// 2.92 gives 2, which is the third background.
				if (backIdx == 0) {
					view.setBackgroundResource(R.drawable.note_white_one);
				} else if (backIdx == 1) {
					view.setBackgroundResource(R.drawable.note_white_two);
				} else if (backIdx == 2) {
					view.setBackgroundResource(R.drawable.note_white_three);
				} else {
					view.setBackgroundResource(R.drawable.note_white_four);
				}

				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.text = (TextView) view.findViewById(R.id.text);
				// Storing the holder as the tag lets recycled views skip findViewById.
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.title.setText(note.title);
			holder.text.setText(note.text);
			// Listeners are set again on every bind, because a recycled view must act on the note
			// now at this position, not the one it showed before.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A new popup is built on each long press, and each of its buttons dismisses
					// it before going on.
					final PopupWindow popup = new PopupWindow(NotesActivity.this);
					ViewGroup view = (ViewGroup) LayoutInflater
							.from(NotesActivity.this).inflate(
									R.layout.quickaction_notes, null);

					view.findViewById(R.id.quick_edit).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									popup.dismiss();
									editNote(note);
								}
							});
					view.findViewById(R.id.quick_delete).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									popup.dismiss();

									// Deletion asks for confirmation first. Cancelling does
									// nothing.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											NotesActivity.this);
									builder.setTitle("Löschen bestätigen");
									builder.setMessage("Wollen Sie die Notiz '"
											+ note.title
											+ "' wirklich löschen?");
									builder.setPositiveButton("Löschen",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													WissensApp
															.getDatabaseHelper(
																	NotesActivity.this)
															.getNoteDao()
															.delete(note);
													// This is the adapter's own method, so the deleted
													// note disappears when the list is reloaded from the
													// database.
													notifyDataSetChanged();
												}
											});
									builder.setNegativeButton("Abbrechen",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									builder.show();
								}
							});
					view.findViewById(R.id.quick_send).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									popup.dismiss();

									sendNoteViaEMail(note);
								}
							});
					view.findViewById(R.id.quick_new).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									popup.dismiss();
									addNewNote();
								}
							});

					popup.setContentView(view);
					// The popup is 1.2 times as wide as the pressed tile; a 200 px tile gives 240
					// px.
					popup.setWidth((int) (v.getWidth() * 1.2));
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setFocusable(true);
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					// Returning true consumes the long press, so no click is delivered after it.
					return true;
				}
			});

			return view;
		}

		/**
		 * Replaces the list with a fresh query on every call, then lets the base class tell the
		 * grid to redraw.
		 */
		@Override
		public void notifyDataSetChanged() {
			notes = WissensApp.getDatabaseHelper(NotesActivity.this)
					.getNotes();
			super.notifyDataSetChanged();
		}

		private class ViewHolder {

			public TextView title;
			public TextView text;
		}
	}
}
