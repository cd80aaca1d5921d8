/*
 * Starts a recording from the home screen and captures the request the activity launched. Each
 * test supplies the bytes an outside app would have recorded, then hands the result back through
 * receiveResult. It names the recording in the dialog and checks the same bytes end up under
 * MYFILES in the folder and with the extension for that media type. Setup installs a camera before
 * the home screen starts, and photo temp files are expected to be gone after saving.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import de.quabetix.wissensapp.saf.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Photo, video and audio recordings from the home screen into the own files. The camera app is
 * the device's, so the tests hand back what it would have recorded.
 */
public class RecordingTest extends WdbTestBase {

	/**
	 * Four fixed bytes, compared byte for byte with the stored file.
	 */
	private static final byte[] RECORDED = { 1, 2, 3, 4 };

	private MainActivity home;

	@Before
	public void home() {
		installCamera();
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The request passed in must be the intent the activity started, so the result is matched to
	 * its request. The title field differs per media type, so the caller passes its id.
	 */
	private void returnAndName(Intent request, Intent result, String title, int field) {
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(field)).setText(title);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Reads the file at this path below MYFILES in the app's files directory. A missing file
	 * throws and fails the test.
	 */
	private static byte[] ownFile(String path) throws Exception {
		return Files.readAllBytes(new File(app().getFilesDir(), "MYFILES/" + path).toPath());
	}

	@Test
	public void photoGoesIntoThePhotoFolder() throws Exception {
		home.openCamera();
		Intent request = shadowOf(home).getNextStartedActivity();
		// Before starting the camera, the activity is expected to have made the target file in the
		// public pictures directory. The test fills the first file there, and the camera result
		// carries no data intent.
		File shot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
		Files.write(shot.toPath(), RECORDED);
		returnAndName(request, null, "Baustelle", R.id.photo_title);
		assertArrayEquals(RECORDED, ownFile("FOLDER_PHOTO/Baustelle.jpg"));
		// The picture is stored under its new name, and the file in the pictures directory is
		// removed.
		assertFalse(shot.exists());
	}

	@Test
	public void aPhotoTakenWhileTheScreenWasRebuiltIsStillStored() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		home.openCamera();
		Intent request = shadowOf(home).getNextStartedActivity();
		Files.write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0].toPath(), RECORDED);
		// The activity is rebuilt between the camera start and its result, and the new instance
		// must still know which file to store.
		home = controller.recreate().get();
		returnAndName(request, null, "Halle", R.id.photo_title);
		assertArrayEquals(RECORDED, ownFile("FOLDER_PHOTO/Halle.jpg"));
	}

	/** A home screen whose storage takes no new picture file. */
	public static class FullStorage extends MainActivity {
		@Override
		protected File createCameraFile() {
			return null;
		}
	}

	@Test
	public void aPictureFileThatCannotBeMadeIsReportedInsteadOfStartingTheCamera() {
		home = Robolectric.buildActivity(FullStorage.class).setup().get();
		home.openCamera();
		// Without a target file nothing is started, and a toast reports the problem instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("Das Photo kann nicht gespeichert werden", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoGoesIntoTheVideoFolder() throws Exception {
		home.openVideoRecorder();
		Intent request = shadowOf(home).getNextStartedActivity();
		Uri video = Uri.parse("content://media/external/video/media/7");
		// A video recorder returns a content uri, so the bytes are registered for that uri with
		// the resolver shadow.
		shadowOf(app().getContentResolver()).registerInputStream(video, new ByteArrayInputStream(RECORDED));
		returnAndName(request, new Intent().setData(video), "Rundgang", R.id.video_title);
		assertArrayEquals(RECORDED, ownFile("FOLDER_VIDEO/Rundgang.video"));
	}

	@Test
	public void audioRecorderReturnsItsFileForTheAudioFolder() throws Exception {
		home.openAudioRecorder();
		Intent request = shadowOf(home).getNextStartedActivity();
		// Audio goes to the app's own recorder activity, which is built from the very request the
		// home screen started.
		assertEquals(AudioRecorderActivity.class.getName(), request.getComponent().getClassName());

		AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup().get();
		recorder.findViewById(R.id.btn_record).performClick();
		recorder.findViewById(R.id.btn_stop).performClick();
		// Record then stop ends the recorder with RESULT_OK and a file uri to the recording.
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		Intent result = shadowOf(recorder).getResultIntent();
		File recording = new File(result.getData().getPath());
		assertEquals("file", result.getData().getScheme());
		// the microphone's bytes, which Robolectric's recorder does not write
		Files.write(recording.toPath(), RECORDED);

		returnAndName(request, result, "Besprechung", R.id.audio_title);
		assertArrayEquals(RECORDED, ownFile("FOLDER_AUDIO/Besprechung.3gp"));
		// After storing, the temporary recording file is deleted.
		assertFalse(recording.exists());
	}
}
