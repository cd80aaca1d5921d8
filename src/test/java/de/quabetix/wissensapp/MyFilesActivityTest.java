/*
 * Builds own files under MYFILES in the app's files directory before each test: a 40x30 JPEG, an
 * empty audio file, an empty video file and a folder. It then opens MyFilesActivity and works with
 * its folder list. Rows are found by their shown title after letting the looper run. Quick actions
 * are reached by long-clicking a row and looking in the latest popup, and confirmations by
 * pressing the positive button of the latest alert. The tests cover the preview of each file kind,
 * the audio player's clock, and deleting and emptying.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFilesActivityTest extends WdbTestBase {

	private ActivityController<MyFilesActivity> controller;
	private MyFilesActivity activity;
	private ListView list;
	private File root;

	@Before
	public void ownFiles() throws Exception {
		// Files are written into FOLDER_PHOTO, FOLDER_AUDIO and FOLDER_VIDEO without creating
		// them, so those folders must already exist when this runs.
		root = new File(app().getFilesDir(), "MYFILES");
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(root, "FOLDER_PHOTO/Baustelle.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(root, "FOLDER_AUDIO/Besprechung.3gp").createNewFile();
		new File(root, "FOLDER_VIDEO/Rundgang.video").createNewFile();
		new File(root, "Projekt").mkdir();
		// The controller is kept so that a test can drive pause, stop and destroy itself.
		controller = Robolectric.buildActivity(MyFilesActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.myfiles_folders);
	}

	private View row(String title) {
		// The looper runs 50 ms so the list lays out its rows. Only rows that are shown are
		// searched, so a title that is not on screen ends in an AssertionError.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.filefolder_title)).getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private View quickAction(String title, int action) {
		row(title).performLongClick();
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(action);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void photoAndVideoPreviewsUpHomeAndBack() {
		// The top level shows 5 rows; deleting Projekt later brings this down to 4.
		assertEquals(5, list.getAdapter().getCount());
		row("Photos").performClick();
		assertEquals(1, list.getAdapter().getCount());
		row("Baustelle.jpg").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myfiles_preview_image).getVisibility());
		assertEquals("Baustelle", text(R.id.myfiles_preview_info_title));
		// 40x30 is the size the photo was written with.
		assertEquals("40x30 Pixel 32Bit", text(R.id.myfiles_preview_info_dims));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_goup));
		assertEquals(5, list.getAdapter().getCount());
		row("Video-Aufnahmen").performClick();
		row("Rundgang.video").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myfiles_preview_video).getVisibility());
		// The image preview becomes INVISIBLE rather than GONE while the video preview shows.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.myfiles_preview_image).getVisibility());

		// gohome returns from inside a folder to the top level's 5 rows.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gohome));
		assertEquals(5, list.getAdapter().getCount());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
	}

	/** The clock counts real time, shown every 100 ms of the looper. */
	private String clockAfterAWhile() throws InterruptedException {
		// The sleep lets real time pass for the clock, and the 200 ms idle lets at least one of
		// its 100 ms updates reach the text.
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return text(R.id.time_elapsed);
	}

	@Test
	public void audioPlaysPausesResumesAndStopsWithItsClock() throws Exception {
		// Every media source is given a 60000 ms duration and no preparation delay, so playback
		// can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		row("Audio-Aufnahmen").performClick();
		row("Besprechung.3gp").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myfiles_preview_audio).getVisibility());

		activity.findViewById(R.id.btn_play).performClick();
		assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
		String started = clockAfterAWhile();
		// "00:00:00.000" is the reading before playing and after stopping.
		assertFalse(started.equals("00:00:00.000"));

		// the clock stands while paused and goes on after resuming
		activity.findViewById(R.id.btn_pause).performClick();
		String paused = clockAfterAWhile();
		// Two reads taken while paused must be equal. The following string comparison works
		// because the fixed-width hh:mm:ss.mmm form sorts like the times it shows.
		assertEquals(paused, clockAfterAWhile());
		activity.findViewById(R.id.btn_pause).performClick();
		assertTrue(clockAfterAWhile().compareTo(paused) > 0);

		activity.findViewById(R.id.btn_stop).performClick();
		assertEquals("00:00:00.000", text(R.id.time_elapsed));
		assertTrue(activity.findViewById(R.id.btn_play).isEnabled());
	}

	@Test
	public void leavingWhileAudioPlaysStopsTheClock() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		row("Audio-Aufnahmen").performClick();
		row("Besprechung.3gp").performClick();
		activity.findViewById(R.id.btn_play).performClick();
		// The activity is torn down while audio plays, and the clock text must not change after
		// that.
		controller.pause().stop().destroy();
		String left = text(R.id.time_elapsed);
		assertEquals(left, clockAfterAWhile());
	}

	@Test
	public void aPhotoThatCannotBeDecodedIsReported() throws Exception {
		// A four-byte file with a .jpg name that cannot be decoded as a picture.
		Files.write(new File(root, "FOLDER_PHOTO/Kaputt.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		row("Photos").performClick();
		row("Kaputt.jpg").performClick();
		assertEquals("Das Photo 'Kaputt.jpg' kann nicht angezeigt werden", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myfiles_preview_hint).getVisibility());
	}

	@Test
	public void deleteFileEmptyAndDeleteFolders() {
		quickAction("Photos", R.id.quick_delete).performClick();
		// Photos is one of the built-in folders and cannot be deleted, so only a toast appears.
		assertEquals("Sie können diesen Ordner nicht löschen!", ShadowToast.getTextOfLatestToast());

		quickAction("Projekt", R.id.quick_delete).performClick();
		confirm();
		assertFalse(new File(root, "Projekt").exists());
		assertEquals(4, list.getAdapter().getCount());

		quickAction("Photos", R.id.quick_empty).performClick();
		confirm();
		// Emptying removes the folder's contents but keeps the folder itself.
		assertEquals(0, new File(root, "FOLDER_PHOTO").list().length);

		row("Audio-Aufnahmen").performClick();
		quickAction("Besprechung.3gp", R.id.quick_delete).performClick();
		confirm();
		assertFalse(new File(root, "FOLDER_AUDIO/Besprechung.3gp").exists());
		// Inside the audio folder, deleting its only file leaves the list empty.
		assertEquals(0, list.getAdapter().getCount());
	}
}
