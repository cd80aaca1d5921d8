/*
 * Builds the home screen and keeps it in step with the knowledge base held by app. onCreate adds
 * the fixed cards and draws the top-level domains at once from the stored data. synchronize then
 * fetches again in the background and redraws, and a result from the settings screen triggers the
 * same fetch. Tapping a domain row calls checkField, which moves the check, fills the tiles with
 * its subdomains and replaces the single content item. Tiles and item open ContentActivity for
 * their domain.
 */
package de.quabetix.wissensapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.Card;
import de.quabetix.wissensapp.widget.LearningField;
import de.quabetix.wissensapp.widget.MainContentItem;
import de.quabetix.wissensapp.widget.SubLearningFieldView;

import java.util.List;

/**
 * The home screen: the top-level knowledge domains as rows, the subdomains of the checked one as
 * tiles with the checked domain's item, and cards for content, notes, own files, e-mail and help.
 * On start it fetches the knowledge base of the active database in the background.
 */
public class MainActivity extends WissensActivity {

	private ViewGroup learningFields;
	private ViewGroup subLearningFields;
	private ViewGroup mainContent;
	/**
	 * The row shown as checked. showKnowledgeDomains resets it to null because it throws away
	 * every row.
	 */
	private LearningField checkedField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findDrawer();
		setTitleAndSubtitle("SAF-Mobil", null);

		learningFields = (ViewGroup) findViewById(R.id.learning_fields);
		subLearningFields = (ViewGroup) findViewById(R.id.sub_learning_fields);
		mainContent = (ViewGroup) findViewById(R.id.main_content);

		// Cards appear in the order they are added. "Inhalt" opens ContentActivity without a
		// domain id.
		addCard(R.layout.view_card_medium, "Inhalt", R.drawable.ic_filetype_doc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), ContentActivity.class));
			}
		});
		addCard(R.layout.view_card_small, "Notizen", R.drawable.ic_notes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNotes();
			}
		});
		Card myFiles = addCard(R.layout.view_card_medium, "Eigene Dateien", R.drawable.ic_myfiles_folder, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMyFiles();
			}
		});
		// Only the own-files card gets a popup menu, which starts photo, video or audio capture.
		myFiles.setMenu(R.menu.record);
		myFiles.setMenuListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_record_photo) {
					openCamera();
				} else if (id == R.id.action_record_video) {
					openVideoRecorder();
				} else if (id == R.id.action_record_audio) {
					openAudioRecorder();
				}
				// Returning true marks the item as handled, even for an id that none of the three
				// branches matches.
				return true;
			}
		});
		addCard(R.layout.view_card_small, "E-Mail", R.drawable.ic_filetype_html, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEMail();
			}
		});
		addCard(R.layout.view_card_small, "Hilfe", R.drawable.ic_filetype_doc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelp();
			}
		});

		// Drawing first shows the stored knowledge base right away. synchronize draws again when
		// the fetch ends.
		showKnowledgeDomains();
		synchronize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings may have switched the database.
		if (requestCode == REQUEST_CODE_SETTINGS) {
			synchronize();
		}
	}

	/**
	 * Inflates with cards as parent only for layout params and attaches through addView. It
	 * returns the card so a caller can add a menu.
	 */
	private Card addCard(int layout, String title, int icon, View.OnClickListener listener) {
		ViewGroup cards = (ViewGroup) findViewById(R.id.cards);
		Card card = (Card) LayoutInflater.from(this).inflate(layout, cards, false);
		card.setTitle(title);
		card.setIcon(icon);
		card.addOnClickListener(listener);
		cards.addView(card);
		return card;
	}

	/**
	 * Fetches the knowledge base in the background, then refreshes the drawer and the lists.
	 */
	private void synchronize() {
		// The network fetch runs off the main thread, and onPostExecute runs back on it, where
		// views may be touched.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return app.syncKnowledgeBase();
			}

			@Override
			protected void onPostExecute(Boolean synced) {
				// The sync result is not checked: after a failed fetch the drawer and lists are
				// rebuilt from the data still held.
				refreshInfoInDrawer();
				showKnowledgeDomains();
			}
		}.execute();
	}

	private void showKnowledgeDomains() {
		// All three areas are cleared, so a redraw leaves no tiles or content item from a domain
		// of the former data.
		learningFields.removeAllViews();
		subLearningFields.removeAllViews();
		mainContent.removeAllViews();
		checkedField = null;
		List<KnowledgeDomain> domains = app.getKnowledgeDomains();
		for (int i = 0; i < domains.size(); i++) {
			KnowledgeDomain domain = domains.get(i);
			LearningField field = (LearningField) LayoutInflater.from(this).inflate(R.layout.view_learning_field, learningFields, false);
			field.setKnowledgeDomain(domain);
			// The position is stored on the row only; nothing in this class reads it back.
			field.setPosition(i);
			field.setTitle(domain.title);
			// Counts direct subdomains only, e.g. a domain with 4 children shows "4
			// Wissensgebiet(e)".
			field.setDescription(domain.domains.size() + " Wissensgebiet(e)");
			field.addOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkField((LearningField) v);
				}
			});
			learningFields.addView(field);
		}
	}

	private void checkField(LearningField field) {
		// Only one row stays checked, because the former one is unchecked before the new one is
		// checked.
		if (checkedField != null) {
			checkedField.setChecked(false);
		}
		field.setChecked(true);
		checkedField = field;
		KnowledgeDomain domain = field.getKnowledgeDomain();

		subLearningFields.removeAllViews();
		for (int i = 0; i < domain.domains.size(); i++) {
			KnowledgeDomain sub = domain.domains.get(i);
			SubLearningFieldView tile = (SubLearningFieldView) LayoutInflater.from(this).inflate(R.layout.view_sub_learning_field, subLearningFields, false);
			tile.setKnowledgeDomain(sub);
			tile.setPosition(i);
			tile.setTitle(sub.title);
			// A tile gets a description brick only when the id resolves to a known brick.
			// Otherwise it has none.
			Brick description = app.getBrickById(sub.brickIdForDescription);
			if (description != null) {
				tile.setDescriptionBrick(description);
			}
			tile.addOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDomain(((SubLearningFieldView) v).getKnowledgeDomain());
				}
			});
			subLearningFields.addView(tile);
		}

		// A MainContentItem loads one preview only, so each domain gets a new one.
		mainContent.removeAllViews();
		MainContentItem item = (MainContentItem) LayoutInflater.from(this).inflate(R.layout.view_main_content, mainContent, false);
		item.setKnowledgeDomain(domain);
		item.setTitle(domain.title);
		// Two subdomains and five brick links give "2 Wissensgebiet(e) und 5 Baustein(e)".
		item.setDescription(domain.domains.size() + " Wissensgebiet(e) und " + domain.brickLinks.size() + " Baustein(e)");
		Brick description = app.getBrickById(domain.brickIdForDescription);
		if (description != null) {
			item.setDescriptionBrick(description);
		}
		item.addOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDomain(((MainContentItem) v).getKnowledgeDomain());
			}
		});
		mainContent.addView(item);
	}

	/**
	 * ContentActivity gets the domain through its id in EXTRA_ID.
	 */
	private void openDomain(KnowledgeDomain domain) {
		Intent intent = new Intent(getBaseContext(), ContentActivity.class);
		intent.putExtra(ContentActivity.EXTRA_ID, domain.id);
		startActivity(intent);
	}
}
