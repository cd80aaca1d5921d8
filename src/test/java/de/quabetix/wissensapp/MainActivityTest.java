/*
 * Starts MainActivity through the package's launch intent against the test server's knowledge
 * base, and checks its home screen: learning fields, sync date and version in the drawer,
 * subdomain tiles, cards and drawer buttons. Navigation is judged by the next started intent that
 * Robolectric records after each click, so the target screens are never actually run. One test
 * stops the server to see the screen without synchronized data and restarts it in finally, so
 * later tests find it running.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.LearningField;
import de.quabetix.wissensapp.widget.SubLearningFieldView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WdbTestBase {

	private MainActivity start() throws Exception {
		// The package name is fixed here, and the assert makes sure its launcher is MainActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.quabetix.wissensapp.saf");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void launcherShowsTheServersDomainsAndTheSyncDate() throws Exception {
		MainActivity activity = start();
		ViewGroup fields = (ViewGroup) activity.findViewById(R.id.learning_fields);
		assertEquals(2, fields.getChildCount());
		assertEquals("SAF-APP", ((LearningField) fields.getChildAt(0)).getKnowledgeDomain().title);
		assertEquals("Archiv", ((LearningField) fields.getChildAt(1)).getKnowledgeDomain().title);
		// The date must be two digits each for day, month and year, separated by dots, then hours
		// and minutes.
		assertTrue(((TextView) activity.findViewById(R.id.wdb_date)).getText().toString().matches("Datenbank: \\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
		assertTrue(((TextView) activity.findViewById(R.id.wdb_version)).getText().toString().startsWith("Version: "));
		assertEquals("SAF-Mobil", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void drawerShowsNotUpdatedWithoutServer() throws Exception {
		stopServer();
		try {
			MainActivity activity = start();
			assertEquals("Datenbank: Nicht aktualisiert!", ((TextView) activity.findViewById(R.id.wdb_date)).getText().toString());
			assertEquals(0, ((ViewGroup) activity.findViewById(R.id.learning_fields)).getChildCount());
		} finally {
			// Restarting in finally keeps the server up for later tests even when an assert above
			// fails.
			startServer();
		}
	}

	@Test
	public void checkedDomainShowsSubdomainTilesThatOpenTheirContent() throws Exception {
		MainActivity activity = start();
		ViewGroup fields = (ViewGroup) activity.findViewById(R.id.learning_fields);
		LearningField first = (LearningField) fields.getChildAt(0);
		LearningField second = (LearningField) fields.getChildAt(1);
		// Clicking the second field and then the first shows the fields act as a single choice:
		// checking one unchecks the other.
		second.performClick();
		first.performClick();
		assertTrue(first.isChecked());
		assertFalse(second.isChecked());

		ViewGroup tiles = (ViewGroup) activity.findViewById(R.id.sub_learning_fields);
		// The checked first domain has three tiles; the second one opens ContentActivity with id
		// 3.
		assertEquals(3, tiles.getChildCount());
		SubLearningFieldView quality = (SubLearningFieldView) tiles.getChildAt(1);
		assertEquals("Qualitätsmanagement", ((TextView) quality.findViewById(R.id.title)).getText().toString());
		quality.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3L, intent.getLongExtra(ContentActivity.EXTRA_ID, -1));

		// The first child of main_content is an item for the checked domain, and clicking it opens
		// its content with id 1.
		ViewGroup item = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
		assertEquals("SAF-APP", ((TextView) item.findViewById(R.id.title)).getText().toString());
		item.performClick();
		assertEquals(1L, shadowOf(activity).getNextStartedActivity().getLongExtra(ContentActivity.EXTRA_ID, -1));
	}

	@Test
	public void cardsOpenContentNotesOwnFilesMailAndHelp() throws Exception {
		MainActivity activity = start();
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.cards);
		// null marks the card that sends mail; its intent is ACTION_SEND with no component, so
		// only the action is compared.
		Class<?>[] expected = { ContentActivity.class, NotesActivity.class, MyFilesActivity.class, null, HelpActivity.class };
		for (int i = 0; i < expected.length; i++) {
			cards.getChildAt(i).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (expected[i] == null) {
				assertEquals(Intent.ACTION_SEND, intent.getAction());
			} else {
				assertEquals(expected[i].getName(), intent.getComponent().getClassName());
			}
		}
	}

	@Test
	public void aTapWhereACardWithoutMenuHidesItsButtonOpensTheCard() throws Exception {
		MainActivity activity = start();
		// Runs 600 ms of queued main-looper work so the card is laid out before the button's
		// position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ViewGroup notes = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.cards)).getChildAt(1);
		View button = notes.findViewById(R.id.menu);
		// The centre of the menu button, taken from its left, top, width and height, is used as
		// the touch point on the card.
		float x = button.getLeft() + button.getWidth() / 2f;
		float y = button.getTop() + button.getHeight() / 2f;
		// A down at time 0 and an up at 10 ms at the same point make a tap, and since this card
		// hides its button the tap must open NotesActivity.
		notes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		notes.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals(NotesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPreviewOfTheTilesOwnSizeStaysDrawable() throws Exception {
		assertTrue(app().syncKnowledgeBase());
		// A 120x120 PNG is written as the preview of brick 7 before the activity starts, so the
		// tile finds it when the first field is clicked.
		try (FileOutputStream out = new FileOutputStream(WissensApp.getFileForPreview(app(), app().getBrickById(7)))) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		MainActivity activity = start();
		((ViewGroup) activity.findViewById(R.id.learning_fields)).getChildAt(0).performClick();
		idle();
		View tile = ((ViewGroup) activity.findViewById(R.id.sub_learning_fields)).getChildAt(0);
		Bitmap shown = ((BitmapDrawable) tile.getBackground()).getBitmap();
		// A width of 120 shows the tile uses the preview at its own size, and the bitmap must not
		// have been recycled.
		assertEquals(120, shown.getWidth());
		assertFalse(shown.isRecycled());
	}

	@Test
	public void drawerButtonsOpenTheirScreens() throws Exception {
		MainActivity activity = start();
		// Buttons and screens are paired by index.
		int[] buttons = { R.id.btn_news, R.id.btn_portfolio, R.id.btn_qrscanner, R.id.btn_storage, R.id.btn_settings };
		Class<?>[] screens = { NewsActivity.class, PortfolioActivity.class, ScannerActivity.class, StorageActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.btn_disclaimer).performClick();
		// The disclaimer button starts no screen and only shows this toast.
		assertEquals("Impressum noch nicht verfügbar!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs the frames of the drawer's slide, which Robolectric does not draw.
	 */
	private static void settle(DrawerLayout drawer) {
		// 60 frames of 16 ms each give about 960 ms; computeScroll moves the drawer's slide on by
		// one step per frame.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(drawer.getContext().getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void homeButtonOpensAndClosesTheDrawer() throws Exception {
		MainActivity activity = start();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// The same home item is selected twice, opening the drawer the first time and closing it
		// the second.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}
}
