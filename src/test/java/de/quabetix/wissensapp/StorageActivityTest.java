/*
 * Checks that the storage screen shows sizes worked out from faked file-system figures. It also
 * checks that confirming the delete dialog removes a download and brings the app's share back to
 * zero.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class StorageActivityTest extends WdbTestBase {

	private static String text(StorageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheFiguresAndDeletesAllDownloads() throws Exception {
		// 1000 blocks of 4096 bytes, 500 free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
		File download = WissensApp.getFile(app(), 1);
		try (RandomAccessFile file = new RandomAccessFile(download, "rw")) {
			// 512000 bytes are the 500 KB that the screen counts as the app's own data.
			file.setLength(512000);
		}

		StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
		// 1000 blocks of 4096 bytes give 4096000 bytes, which is 3.9 MB at 1048576 bytes per MB;
		// the 500 free blocks give 2048000 bytes, shown as 2 MB.
		assertEquals("3.9 MB", text(activity, R.id.total_size));
		assertEquals("2 MB", text(activity, R.id.free_size));
		assertEquals("2 MB", text(activity, R.id.used_size));
		assertEquals("500 KB", text(activity, R.id.ours_size));
		// 512000 is a quarter of 2048000, and the free and the used figures are both 2048000.
		assertEquals("25%", text(activity, R.id.percentage));

		activity.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the dialog's answer left on the main looper before the files and
		// texts are checked.
		idle();
		assertFalse(download.exists());
		assertEquals("0 B", text(activity, R.id.ours_size));
		assertEquals("0%", text(activity, R.id.percentage));
	}
}
