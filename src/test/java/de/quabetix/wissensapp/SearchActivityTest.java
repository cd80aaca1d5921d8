/*
 * Synchronises the knowledge base before each test, then opens the search screen with search
 * intents and reads its result list and message line. The expected counts show that results are
 * limited to bricks below the "SAF-APP" domain when it exists, and cover all bricks otherwise. A
 * subclass counts calls to onSearchRequested, because Robolectric does not show the search dialog.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends WdbTestBase {

	@Before
	public void synchronize() {
		assertTrue(app().syncKnowledgeBase());
	}

	/**
	 * A null query still produces an ACTION_SEARCH intent, only with no usable query extra.
	 */
	private static SearchActivity search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static String message(SearchActivity activity) {
		return ((TextView) activity.findViewById(R.id.search_message)).getText().toString();
	}

	@Test
	public void queryMatchesTitlesAndKeywordsBelowSafApp() {
		// The upper-case query is expected to match regardless of case, returning bricks 1 and 7
		// in that order.
		SearchActivity activity = search("SICHERHEIT");
		ListAdapter results = ((ListView) activity.findViewById(R.id.list_bricks)).getAdapter();
		// "Altes Rundschreiben" has the keyword too, but lies outside "SAF-APP"
		assertEquals(2, results.getCount());
		assertEquals(1, ((Brick) results.getItem(0)).id);
		assertEquals(7, ((Brick) results.getItem(1)).id);
		assertTrue(message(activity).startsWith("Sie haben nach SICHERHEIT gesucht. Dazu wurde(n) 2 Ergebnis(se) gefunden."));

		// A new intent reruns the search on the same activity. The adapter is therefore read
		// afresh afterwards.
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "feuer"));
		ListAdapter keywordResults = ((ListView) activity.findViewById(R.id.list_bricks)).getAdapter();
		assertEquals(1, keywordResults.getCount());
		assertEquals(4, ((Brick) keywordResults.getItem(0)).id);
	}

	@Test
	public void withoutSafAppEveryBrickIsSearched() throws Exception {
		// Renaming the domain on the object returned here means no "SAF-APP" is found. The search
		// then covers all bricks and also finds the third match.
		app().getKnowledgeDomainByTitle("SAF-APP").title = "Anderes";
		assertEquals(3, ((ListView) search("sicherheit").findViewById(R.id.list_bricks)).getAdapter().getCount());
	}

	/** Notes the search dialog requests, which Robolectric does not show. */
	public static class SearchRequests extends SearchActivity {
		/**
		 * Counts calls, and returns true as though the dialog had opened.
		 */
		int requested = 0;

		@Override
		public boolean onSearchRequested() {
			requested++;
			return true;
		}
	}

	@Test
	public void otherIntentsReopenTheSearchDialog() {
		// An intent without a search action asks for the dialog once on start, while a search
		// intent does not ask at all.
		assertEquals(1, Robolectric.buildActivity(SearchRequests.class, new Intent()).setup().get().requested);
		SearchRequests results = Robolectric.buildActivity(SearchRequests.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
		assertEquals(0, results.requested);
		// the drawer's search button asks for it too
		results.findViewById(R.id.btn_search).performClick();
		assertEquals(1, results.requested);
	}

	@Test
	public void missingQueryAsksForInput() {
		// With no query, only the message asking for input is shown.
		assertEquals("Sie haben keine Sucheingabe gemacht. Bitte versuchen Sie es erneut.", message(search(null)));
	}
}
