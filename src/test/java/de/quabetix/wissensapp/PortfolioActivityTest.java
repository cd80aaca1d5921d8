/*
 * Tests the portfolio screen, which lists folders at the top level and a folder's bricks once it
 * is opened. A tall screen qualifier lets the list lay out the rows the tests reach by child
 * index. Setup synchronises the knowledge base, then adds folder "Mappe A" holding bricks 1 and 3
 * and an empty "Mappe B" before starting the activity. The tests drive long-press popups,
 * confirmation dialogs and a freshly prepared options menu, and they check folder contents through
 * the folder DAO rather than only the screen. This makes cut, paste, empty and delete visible as
 * stored results.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.saf.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "w400dp-h1600dp")
public class PortfolioActivityTest extends WdbTestBase {

	private PortfolioActivity activity;
	private ListView list;

	@Before
	public void twoFolders() {
		assertTrue(app().syncKnowledgeBase());
		Folder a = new Folder("Mappe A", "");
		a.addBrick(1);
		a.addBrick(3);
		// bricksOf later finds these folders through the folder DAO, so adding them to this
		// collection is expected to store them.
		app().getDefaultPortfolio().folders.add(a);
		app().getDefaultPortfolio().folders.add(new Folder("Mappe B", ""));
		activity = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list_folders_bricks);
	}

	/**
	 * Idles 50 ms so pending list layout runs first. The position is an index among laid-out child
	 * views, not an adapter position.
	 */
	private View row(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(position);
	}

	/**
	 * Long-presses the row and idles, then looks the action up in the newest popup. If that popup
	 * has no view with the id, null comes back and the caller's performClick fails.
	 */
	private View quickAction(int position, int action) {
		row(position).performLongClick();
		idle();
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(action);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(int field, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(field)).setText(text);
	}

	/**
	 * Queries every stored folder and returns the brick ids of the first one whose title matches.
	 * If none matches, it throws AssertionError so the test fails with the missing title.
	 */
	private static List<Long> bricksOf(String title) {
		for (Folder folder : WissensApp.getDatabaseHelper(app()).getFolderDao().queryForAll()) {
			if (folder.title.equals(title)) {
				return folder.bricks;
			}
		}
		throw new AssertionError("no folder " + title);
	}

	/**
	 * The menu is rebuilt for every lookup and goes through both the create and the prepare
	 * callbacks. Items enabled or disabled by the current state, such as paste after a cut,
	 * therefore appear as the activity sets them.
	 */
	private RoboMenu menu() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void addEditEmptyAndDeleteFolders() {
		activity.onOptionsItemSelected(menu().findItem(R.id.action_add_folder));
		type(R.id.folder_title, "Mappe C");
		confirm();
		// Two folders plus the new one give 3 rows.
		assertEquals(3, list.getAdapter().getCount());

		// a long press opens the folder first, as a tap does
		quickAction(0, R.id.quick_edit).performClick();
		// Because the long press opened folder A, the rename keeps its bricks 1 and 3. The list
		// now shows those two bricks instead of the folders.
		type(R.id.folder_title, "Sicherheit");
		confirm();
		assertEquals(Arrays.asList(1L, 3L), bricksOf("Sicherheit"));
		assertEquals(2, list.getAdapter().getCount());

		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		// Back at the folder list, row 0 is still the renamed folder. Emptying clears its brick
		// ids but keeps the folder itself.
		quickAction(0, R.id.quick_empty).performClick();
		confirm();
		assertEquals(Arrays.asList(), bricksOf("Sicherheit"));

		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		// The third row is deleted from the folder list, so list and DAO both go from 3 folders to
		// 2.
		quickAction(2, R.id.quick_delete).performClick();
		confirm();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, WissensApp.getDatabaseHelper(app()).getFolderDao().countOf());
	}

	@Test
	public void openFolderFilterByTypeRemoveBrickAndGoUp() {
		row(0).performClick();
		idle();
		// Opening folder A replaces the folder rows with its two bricks and shows the type filter
		// bar.
		assertEquals(2, list.getAdapter().getCount());
		ViewGroup types = (ViewGroup) activity.findViewById(R.id.brick_types);
		assertEquals(View.VISIBLE, types.getVisibility());

		types.getChildAt(0).performClick(); // PDF only
		assertEquals(1, list.getAdapter().getCount());
		// Pressing the same type button a second time lifts the filter, bringing back both bricks.
		types.getChildAt(0).performClick();
		assertEquals(2, list.getAdapter().getCount());

		// Removing row 1 from the portfolio leaves brick 1, both on screen and in the stored
		// folder.
		quickAction(1, R.id.quick_delete_from_portfolio).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList(1L), bricksOf("Mappe A"));

		// Going up hides the type bar again and lists the two folders, with "Mappe A" first.
		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		assertEquals(View.GONE, types.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Mappe A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void cutAndPasteMovesABrickToAnotherFolder() {
		row(0).performClick();
		idle();
		// Brick 1 from folder A is cut. Paste is then enabled inside folder B, and confirming
		// moves the brick rather than copying it.
		quickAction(0, R.id.quick_cut).performClick();
		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));

		row(1).performClick();
		idle();
		RoboMenu menu = menu();
		assertTrue(menu.findItem(R.id.action_paste).isEnabled());
		activity.onOptionsItemSelected(menu.findItem(R.id.action_paste));
		confirm();
		assertEquals(Arrays.asList(3L), bricksOf("Mappe A"));
		assertEquals(Arrays.asList(1L), bricksOf("Mappe B"));
		// the open folder shows the pasted brick
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aMoveIntoANewFolderIsNotRepeatedByTheNextNewFolder() {
		row(0).performClick();
		idle();
		quickAction(0, R.id.quick_cut).performClick();
		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		activity.onOptionsItemSelected(menu().findItem(R.id.action_paste));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		type(R.id.folder_title, "Mappe C");
		confirm();
		assertEquals(Arrays.asList(3L), bricksOf("Mappe A"));
		assertEquals(Arrays.asList(1L), bricksOf("Mappe C"));

		// The move has been used up, so an ordinary new folder must stay empty and A must keep
		// brick 3.
		activity.onOptionsItemSelected(menu().findItem(R.id.action_add_folder));
		type(R.id.folder_title, "Mappe D");
		confirm();
		assertEquals(Arrays.asList(3L), bricksOf("Mappe A"));
		assertEquals(Arrays.asList(), bricksOf("Mappe D"));
	}

	@Test
	public void aCutBrickLeavesItsOwnFolderAfterAnotherFolderIsDeleted() {
		// Index 1 is expected to be "Mappe B", the second folder added in setup. The DAO update
		// stores brick 7 in it.
		Folder b = (Folder) app().getDefaultPortfolio().folders.toArray()[1];
		b.addBrick(7);
		WissensApp.getDatabaseHelper(app()).getFolderDao().update(b);
		row(1).performClick();
		idle();
		quickAction(0, R.id.quick_cut).performClick();
		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		// Deleting row 0 runs while brick 7 is on the clipboard. The long press also opens that
		// folder, hence the extra go-up afterwards.
		quickAction(0, R.id.quick_delete).performClick();
		confirm();
		activity.onOptionsItemSelected(menu().findItem(R.id.action_goup));
		activity.onOptionsItemSelected(menu().findItem(R.id.action_add_folder));
		type(R.id.folder_title, "Mappe C");
		confirm();

		activity.onOptionsItemSelected(menu().findItem(R.id.action_paste));
		// Pasting from the folder list here shows a list of targets. The second entry is picked
		// and then confirmed, and brick 7 must still leave B even though another folder was
		// deleted in between.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm();
		assertEquals(Arrays.asList(), bricksOf("Mappe B"));
		assertEquals(Arrays.asList(7L), bricksOf("Mappe C"));
	}

	@Test
	public void pastingABrickThatIsGoneChangesNoFolder() {
		// This clip has the app's brick type and a brick id the setup never adds, plus a second
		// item. Pasting it must show no dialog and leave A's bricks unchanged.
		ClipData clip = new ClipData(new ClipDescription("weg", new String[] { "application/wissensapp-brick" }), new ClipData.Item("idBaustein=999"));
		clip.addItem(new ClipData.Item("removeFromFolder=0"));
		app().getClipboardManager().setPrimaryClip(clip);
		activity.onOptionsItemSelected(menu().findItem(R.id.action_paste));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList(1L, 3L), bricksOf("Mappe A"));
	}
}
