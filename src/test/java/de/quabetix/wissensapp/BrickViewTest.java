/*
 * Robolectric tests of the BrickView rows in the content list of the domain with id 2, and of the
 * brick screens they open. Before each test the knowledge base is synced, then the domain is
 * opened in KeywordSearches, a ContentActivity that records search queries. Rows are found among
 * the list's laid-out children, which is why the screen qualifier is tall. Helpers tap, confirm
 * dialogs and run pending work with idle, then the tests check files on disk, started activities,
 * toasts, dialogs and the clipboard.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.BrickView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Tall enough to lay out every brick row of "Arbeitssicherheit". */
@Config(qualifiers = "w400dp-h1600dp")
public class BrickViewTest extends WdbTestBase {

	/** Notes the searches a keyword starts, which Robolectric does not show. */
	public static class KeywordSearches extends ContentActivity {
		/**
		 * The last query passed to startSearch, or null when none was started.
		 */
		String searched;

		@Override
		public void startSearch(String query, boolean select, Bundle data, boolean global) {
			// The query is only recorded; the search itself is not started.
			searched = query;
		}
	}

	private KeywordSearches activity;

	@Before
	public void openArbeitssicherheit() {
		// Without a synced knowledge base the domain and its bricks would be unknown.
		assertTrue(app().syncKnowledgeBase());
		// The intent targets ContentActivity, but buildActivity starts the KeywordSearches
		// subclass with its extras.
		activity = Robolectric.buildActivity(KeywordSearches.class, new Intent(app(), ContentActivity.class).putExtra(ContentActivity.EXTRA_ID, 2L)).setup().get();
	}

	/** The row of the brick with this id, as the list shows it. */
	static BrickView row(ExpandableListView list, long brickId) {
		// Only rows that are laid out count as children, so a brick scrolled out of view would not
		// be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof BrickView && ((BrickView) child).getBrick().id == brickId) {
				return (BrickView) child;
			}
		}
		// A missing row fails the test with the brick id rather than with a null pointer.
		throw new AssertionError("no row for brick " + brickId);
	}

	private BrickView row(long brickId) {
		return row((ExpandableListView) activity.findViewById(R.id.content_list), brickId);
	}

	/** Taps twice, which downloads the brick; returns the screen it opens. */
	private Intent download(long brickId) {
		BrickView view = row(brickId);
		assertFalse(view.isDownloaded());
		// The first tap alone does not download, as secondTapDownloadsWithTheStoredAccountAndOpens
		// shows. The second tap starts it.
		view.performClick();
		view.performClick();
		// idle lets the download and the resulting start of a screen finish before it is read. A
		// null result means nothing was opened.
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void confirm() {
		// Presses the positive button of the newest dialog and runs what that triggers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void secondTapDownloadsWithTheStoredAccountAndOpens() throws Exception {
		row(1).performClick();
		// Confirms that the first tap has not yet written the file.
		assertFalse(WissensApp.getFile(app(), 1).exists());

		Intent opened = download(1);
		assertEquals(PdfBrickActivity.class.getName(), opened.getComponent().getClassName());
		// 1180 is the byte length of brick 1's file as the test server sends it.
		assertEquals(1180, WissensApp.getFile(app(), 1).length());
		assertTrue(row(1).isDownloaded());
	}

	@Test
	public void downloadIsRefusedWithAWrongPassword() {
		// Turning the demo account off makes the app use the stored account, here with the wrong
		// password "falsch".
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_demo_account", false).putString("account_password", "falsch").commit();
		assertNull(download(1));
		assertFalse(WissensApp.getFile(app(), 1).exists());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoFile() throws Exception {
		// Port 0 picks a free port, and the backlog of 1 suffices for the single download.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread dropping = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					// The chunk header 64 is hex for 100 bytes, but only 50 follow before the
					// socket closes, so the body ends early.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n".getBytes(StandardCharsets.US_ASCII));
					socket.getOutputStream().write(new byte[50]);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			dropping.start();
			// Points brick 1's media URL at this server, so the download hits the cut-off reply.
			app().getBrickById(1).urls.media = "http://localhost:" + server.getLocalPort() + "/baustein.pdf";
			assertNull(download(1));
			// join waits until the server thread has sent its partial reply and closed.
			dropping.join();
		}
		assertFalse(WissensApp.getFile(app(), 1).exists());
		assertFalse(row(1).isDownloaded());
	}

	@Test
	public void keywordDialogStartsASearch() {
		row(1).findViewById(R.id.tags).performClick();
		ListView keywords = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyword_list);
		// Brick 1 has three keywords. Clicking the one at index 1 must start a search for it.
		assertEquals(3, keywords.getAdapter().getCount());
		keywords.performItemClick(null, 1, 1);
		assertEquals("Unterweisung", activity.searched);
	}

	private View quickAction(long brickId, int action) {
		// A long press opens the quick-action popup, and the action view is looked up inside it.
		row(brickId).performLongClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		return popup.getContentView().findViewById(action);
	}

	@Test
	public void quickActionsDownloadDeleteAfterTwoConfirmationsAndCopy() throws Exception {
		quickAction(7, R.id.quick_download).performClick();
		idle();
		// The quick download of brick 7 opens it at once, as HTML.
		assertEquals(HtmlBrickActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(WissensApp.getFile(app(), 7).exists());

		quickAction(7, R.id.quick_delete).performClick();
		confirm();
		// After the first confirmation the file is still there. Only the second one deletes it.
		assertTrue(WissensApp.getFile(app(), 7).exists());
		confirm();
		assertFalse(WissensApp.getFile(app(), 7).exists());

		quickAction(7, R.id.quick_copy).performClick();
		// Copying puts "idBaustein=" plus the brick id on the clipboard.
		assertEquals("idBaustein=7", app().getClipboardManager().getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void quickActionAddsTheBrickToAFolder() {
		// The new folder is the first in the default portfolio, so clicking item 0 picks it.
		app().getDefaultPortfolio().folders.add(new Folder("Unterweisungen", ""));
		quickAction(3, R.id.quick_portfolio).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		assertEquals("Baustein 'Einweisung Maschine' wurde Mappe 'Unterweisungen' hinzugefügt!", ShadowToast.getTextOfLatestToast());
		// The folder's first entry must be the id of brick 3.
		assertEquals(Long.valueOf(3), app().getDefaultPortfolio().folders.iterator().next().bricks.get(0));

		// a later insert that is cancelled says nothing
		int toasts = ShadowToast.shownToastCount();
		quickAction(1, R.id.quick_portfolio).performClick();
		// Cancelling with the negative button must show no toast, so the toast count stays the
		// same.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void aFolderPickedInACancelledInsertIsNotUsedByTheNext() {
		app().getDefaultPortfolio().folders.add(new Folder("Kranmappe", ""));
		quickAction(3, R.id.quick_portfolio).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A folder is picked, then the insert is cancelled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		quickAction(1, R.id.quick_portfolio).performClick();
		// Confirming the next insert without picking must ask for a folder rather than reuse the
		// earlier pick, and leave the folder empty.
		confirm();
		assertEquals("Bitte wählen Sie eine Mapp zum Einfügen des Bausteins aus", ShadowToast.getTextOfLatestToast());
		assertTrue(app().getDefaultPortfolio().folders.iterator().next().bricks.isEmpty());
	}

	@Test
	public void pdfBrickShowsItsPagesAndThumbnailsChangeThePage() {
		Intent intent = download(1);
		PdfBrickActivity pdf = Robolectric.buildActivity(PdfBrickActivity.class, intent).setup().get();
		TextView count = (TextView) pdf.findViewById(R.id.pdf_page_cnt);
		assertEquals("Seite 1 von 3", count.getText().toString());

		View thumbs = pdf.findViewById(R.id.pdf_thumbs);
		// 5/6 of the width is the middle of the third of three equal slices, so the tap should
		// select page 3 of 3.
		float x = thumbs.getWidth() * 5f / 6;
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals("Seite 3 von 3", count.getText().toString());
	}

	@Test
	public void videoBrickPlaysTheDownloadedFile() {
		Intent intent = download(3);
		assertEquals(VideoBrickActivity.class.getName(), intent.getComponent().getClassName());
		// Every media source reports a length of 3000 ms, so getDuration can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		VideoBrickActivity video = Robolectric.buildActivity(VideoBrickActivity.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.video_view);
		// The fake surface announces itself to its callbacks only when told, so the player is set
		// up here.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		idle();
		assertEquals(3000, video.getDuration());
		video.start();
		assertTrue(video.isPlaying());
	}

	private static void createSurface(VideoBrickActivity video) {
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.video_view);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		idle();
	}

	@Test
	public void videoGoesOnWhereItWasLeft() {
		Intent intent = download(3);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<VideoBrickActivity> controller = Robolectric.buildActivity(VideoBrickActivity.class, intent).setup();
		VideoBrickActivity video = controller.get();
		createSurface(video);
		video.start();
		// Advancing the main looper's clock by 1200 ms lets the simulated playback move forward at
		// least that far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		int position = video.getCurrentPosition();
		assertTrue(position >= 1200);

		// Pause and resume must keep the position, which the new surface restores once created.
		controller.pause().resume();
		createSurface(video);
		assertEquals(position, video.getCurrentPosition());
	}

	@Test
	public void aMissingVideoFileIsReported() {
		// Brick 3 is passed without being downloaded, so its file is missing.
		Intent intent = new Intent(app(), VideoBrickActivity.class).putExtra(VideoBrickActivity.EXTRA_BRICK, app().getBrickById(3));
		VideoBrickActivity video = Robolectric.buildActivity(VideoBrickActivity.class, intent).setup().get();
		createSurface(video);
		assertEquals("Fehler beim \u00d6ffnen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void htmlBrickShowsTheDownloadedPage() {
		Intent intent = download(7);
		HtmlBrickActivity html = Robolectric.buildActivity(HtmlBrickActivity.class, intent).setup().get();
		// The last HTML loaded into the WebView must hold the page text, and the brick title must
		// appear as subtitle.
		String shown = shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("Arbeitssicherheit im Überblick"));
		assertEquals("Arbeitssicherheit im Überblick", html.getSupportActionBar().getSubtitle());
	}
}
