/*
 * Drives ContentActivity through Robolectric against a knowledge base that is synchronized before
 * each test, and checks which domains and bricks its expandable list shows. Group 0 of the list
 * holds knowledge domains and group 1 holds the bricks of the shown domain, so the tests read the
 * child counts of those two groups to judge navigation and filtering. Helpers open the activity
 * with an optional domain id, bring up the filter dialog through its menu item, tap rows of its
 * lists and press its buttons, and then the adapter counts are checked. One test holds back the
 * hashing of bricks to show that a filter chosen before hashing takes effect once it runs.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.FilterDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ContentActivityTest extends WdbTestBase {

	@Before
	public void synchronize() {
		// Every test relies on the synchronized data, so a failed sync fails here rather than in
		// later, less telling asserts.
		assertTrue(app().syncKnowledgeBase());
	}

	/**
	 * With null no EXTRA_ID is added, which opens the top level; the tests use 2L to open a domain
	 * whose group 1 holds three bricks. setup() takes the activity through create, start and
	 * resume, so its list exists when it is returned.
	 */
	private static ContentActivity open(Long domainId) {
		Intent intent = new Intent(app(), ContentActivity.class);
		if (domainId != null) {
			intent.putExtra(ContentActivity.EXTRA_ID, domainId);
		}
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	private static ExpandableListView list(ContentActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.content_list);
	}

	/**
	 * Only children of group 0 are read, because those are the domains; the cast fails for any
	 * other kind of child.
	 */
	private static String domainTitle(ExpandableListAdapter adapter, int child) {
		return ((KnowledgeDomain) adapter.getChild(0, child)).title;
	}

	@Test
	public void rootShowsTopDomainsAndNavigatesDownAndUp() {
		ContentActivity activity = open(null);
		ExpandableListView list = list(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("SAF-APP", domainTitle(adapter, 0));

		// The click needs a flat row index, so the packed position of group 0, child 0 is turned
		// into the position the list view uses.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// "Leeres Gebiet" has no bricks and is left out
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("Arbeitssicherheit", domainTitle(adapter, 0));
		// Group 1 now lists the single brick of the domain that was entered.
		assertEquals(1, adapter.getChildrenCount(1));

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// After going down, the go-up action must be enabled. The prepare call is repeated after
		// going back up, because the enabled state is only updated there.
		assertTrue(menu.findItem(R.id.action_goup).isEnabled());
		activity.onOptionsItemSelected(menu.findItem(R.id.action_goup));
		assertEquals("SAF-APP", domainTitle(adapter, 0));
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_goup).isEnabled());
	}

	@Test
	public void domainShowsItsBricksAndBackLeavesAtTheTop() {
		ContentActivity activity = open(2L);
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(3, adapter.getChildrenCount(1));
		// The brick row is built fresh, with no view to recycle, so its title shows what the
		// adapter binds for child 0 of group 1.
		View brick = adapter.getChildView(1, 0, false, null, list(activity));
		assertEquals("Grundlagen der Arbeitssicherheit", ((android.widget.TextView) brick.findViewById(R.id.title)).getText().toString());

		// At a domain opened by id, Back finishes the activity instead of moving up to the root.
		activity.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
	}

	private static FilterDialog showFilter(ContentActivity activity) {
		// Selecting the filter action opens the dialog, and the newest dialog Robolectric recorded
		// is taken to be it, so nothing else may open a dialog in between.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
		return (FilterDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps row i of a filter list, as its own rows do. */
	private static void tap(FilterDialog dialog, int listId, int row) {
		ListView list = (ListView) dialog.findViewById(listId);
		// getView builds a new row for the position instead of using a shown child, so the tap
		// works before the list has laid out its rows.
		list.getAdapter().getView(row, null, list).performClick();
	}

	private static void press(FilterDialog dialog, int buttonId) {
		// idle() follows the click so that whatever the button starts has run before the caller
		// reads the adapter.
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void filterDialogNarrowsResetsAndCancels() {
		ContentActivity activity = open(2L);
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();

		// type tab: PDF, HTML, VIDEO, AUDIO, URL; untick PDF
		FilterDialog dialog = showFilter(activity);
		tap(dialog, R.id.filetype_listview, 0);
		press(dialog, R.id.btnOK);
		// With PDF unticked 2 of the 3 bricks remain, so exactly one brick is a PDF.
		assertEquals(2, adapter.getChildrenCount(1));

		// author tab, sorted: Anna Schmidt, Bernd Meier, Carla Weber, Dora Klein; untick Anna
		dialog = showFilter(activity);
		tap(dialog, R.id.author_listview, 0);
		press(dialog, R.id.btnOK);
		// The author filter combines with the type filter still in place, and together they leave
		// no brick.
		assertEquals(0, adapter.getChildrenCount(1));

		dialog = showFilter(activity);
		tap(dialog, R.id.author_listview, 0);
		// Cancel drops the change just made, so the count stays at the 0 that the last OK
		// produced.
		press(dialog, R.id.btnCancel);
		assertEquals(0, adapter.getChildrenCount(1));

		dialog = showFilter(activity);
		// btnActions opens the bulk actions, and reset ticks every entry again, which brings back
		// all 3 bricks.
		press(dialog, R.id.btnActions);
		press(dialog, R.id.filter_action_reset);
		press(dialog, R.id.btnOK);
		assertEquals(3, adapter.getChildrenCount(1));
	}

	@Test
	public void resetShowsEveryEntryTickedAgain() {
		FilterDialog dialog = showFilter(open(2L));
		ListView types = (ListView) dialog.findViewById(R.id.filetype_listview);
		// Unlike tap(), this test clicks a shown row, so the looper first runs 50 ms to let the
		// list lay out its children; it runs again after the reset so the rows show the new state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		types.getChildAt(0).performClick();
		press(dialog, R.id.btnActions);
		press(dialog, R.id.filter_action_reset);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(((CheckedTextView) types.getChildAt(0)).isChecked());
	}

	@Test
	public void bulkActionsOfTheFilterDialog() {
		ContentActivity activity = open(2L);
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();

		FilterDialog dialog = showFilter(activity);
		// "None" unticks every entry on the tab that is open, here the type tab, so no brick
		// passes.
		press(dialog, R.id.filter_action_none);
		press(dialog, R.id.btnOK);
		assertEquals(0, adapter.getChildrenCount(1));

		dialog = showFilter(activity);
		// invert on the type tab: nothing ticked becomes all ticked
		press(dialog, R.id.filter_action_invert);
		press(dialog, R.id.btnOK);
		assertEquals(3, adapter.getChildrenCount(1));

		dialog = showFilter(activity);
		press(dialog, R.id.filter_action_none);
		// "None" followed by "all" ends with every entry ticked, so the result matches having no
		// filter.
		press(dialog, R.id.filter_action_all);
		press(dialog, R.id.btnOK);
		assertEquals(3, adapter.getChildrenCount(1));
	}

	@Test
	public void aFilterSetBeforeTheBricksAreHashedIsAppliedOnceTheyAre() {
		List<Runnable> hashing = new ArrayList<Runnable>();
		// The executor only collects the hashing tasks instead of running them, so the bricks stay
		// unhashed while the filter is set.
		ShadowPausedAsyncTask.overrideExecutor(hashing::add);
		ContentActivity activity = open(2L);
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		FilterDialog dialog = showFilter(activity);
		tap(dialog, R.id.filetype_listview, 0);
		press(dialog, R.id.btnOK);
		// Before hashing, unticking PDF hides all three bricks, not just the PDF one.
		assertEquals(0, adapter.getChildrenCount(1));

		// Running the collected tasks and then idling completes the hashing, after which the same
		// filter leaves the expected 2 bricks.
		hashing.forEach(Runnable::run);
		idle();
		assertEquals(2, adapter.getChildrenCount(1));
	}

	@Test
	public void aRecycledGroupHeaderExpandsItsOwnGroup() {
		ExpandableListView list = list(open(2L));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The header of group 0 is passed back as the reusable view for group 1, as the list does
		// when it recycles rows; after its expand button is clicked, group 0 must be expanded and
		// group 1 must not.
		View header = adapter.getGroupView(0, true, null, list);
		header = adapter.getGroupView(1, true, header, list);
		header.findViewById(R.id.expand).performClick();
		assertTrue(list.isGroupExpanded(0));
		assertFalse(list.isGroupExpanded(1));
	}
}
