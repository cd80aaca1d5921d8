/*
 * Tests the account settings screen. The demo account is saved at once without checking. Own
 * credentials are checked against the test server, starting a second after saving, and the outcome
 * appears as a message in the window. On success the screen finishes with a changes result after a
 * few seconds, while refused credentials leave the demo account in place. Tests that need a real
 * network wait move the check onto the real thread pool and poll with waitFor, and changing the
 * database deletes downloaded data after confirmation.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

import de.quabetix.wissensapp.data.Database;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SettingsActivityTest extends WdbTestBase {

	/**
	 * Sets the demo box and both fields, saves, then advances the main looper 1.1 s past the
	 * delay. The callers then wait for the outcome message.
	 */
	private SettingsActivity settings(boolean demo, String user, String password) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) activity.findViewById(R.id.demo_check)).setChecked(demo);
		((EditText) activity.findViewById(R.id.username_edit)).setText(user);
		((EditText) activity.findViewById(R.id.password_edit)).setText(password);
		activity.findViewById(R.id.btn_save).performClick();
		// the check starts a second after saving
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return activity;
	}

	/** Whether the screen shows this message, e.g. in a Crouton. */
	private static boolean shows(View view, String text) {
		// The whole text must match exactly. Group views are searched depth-first through all
		// their children.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	@Test
	public void demoAccountIsStoredWithoutCheck() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With no stored preferences the demo box starts ticked and the user field disabled.
		// Saving then finishes at once with the no-changes result.
		assertTrue(((CheckBox) activity.findViewById(R.id.demo_check)).isChecked());
		assertFalse(activity.findViewById(R.id.username_edit).isEnabled());
		activity.findViewById(R.id.btn_save).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(SettingsActivity.RETURN_CODE_NOCHANGES, shadowOf(activity).getResultCode());
		assertTrue(preferences().getBoolean("use_demo_account", false));
	}

	@Test
	public void tickingTheDemoBoxAgainUsesTheDemoAccount() {
		// An own account is stored and demo is switched off, so ticking the box again must switch
		// the current user back to the demo account.
		preferences().edit().putBoolean("use_demo_account", false).putString("account_user", "max.mustermann@saf.example").commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) activity.findViewById(R.id.demo_check)).setChecked(true);
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals("demo-user@account.example", app().getCurrentUser().UserName);
	}

	@Test
	public void validCredentialsAreConfirmedAndStored() throws Exception {
		SettingsActivity activity = settings(false, "max.mustermann@saf.example", "Geheim123");
		waitFor(() -> shows(activity.getWindow().getDecorView(), "Zugangsdaten gültig!"));
		// A further 3 s of looper time lets the screen finish after showing success, returning the
		// changes result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
		assertEquals(SettingsActivity.RETURN_CODE_CHANGES, shadowOf(activity).getResultCode());
		assertEquals("max.mustermann@saf.example", app().getCurrentUser().UserName);
		assertFalse(preferences().getBoolean("use_demo_account", true));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		SettingsActivity activity = settings(false, "max.mustermann@saf.example", "falsch");
		waitFor(() -> shows(activity.getWindow().getDecorView(), "Zugangsdaten fehlerhaft!"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(activity.isFinishing());
		// The current user keeps the demo password, so the refused credentials were not stored.
		assertEquals("DEMO_PASSWORD", app().getCurrentUser().Password);
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		stopServer();
		try {
			// The check runs on the real thread pool so the failed connection does not block the
			// main looper. The finally block restarts the server for the following tests even when
			// the wait fails.
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			SettingsActivity activity = settings(false, "max.mustermann@saf.example", "Geheim123");
			waitFor(() -> shows(activity.getWindow().getDecorView(), "Server nicht erreichbar!"));
		} finally {
			startServer();
		}
	}

	@Test
	public void aSlowServerDoesNotHoldTheScreen() throws Exception {
		// The loopback socket queues the connection but sends no answer until accept. Saving must
		// return within 5 s and not report failure yet.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Database db = app().getActiveDatabase();
			db.Address = "http://localhost:" + slow.getLocalPort() + "/wdb";
			WissensApp.getDatabaseHelper(app()).getDatabaseDao().update(db);
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			long start = System.currentTimeMillis();
			SettingsActivity activity = settings(false, "max.mustermann@saf.example", "Geheim123");
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertFalse(shows(activity.getWindow().getDecorView(), "Server nicht erreichbar!"));

			// Accepting and closing without a reply makes the pending check fail, which must then
			// show the unreachable message.
			slow.accept().close();
			waitFor(() -> shows(activity.getWindow().getDecorView(), "Server nicht erreichbar!"));
		}
	}

	@Test
	public void switchingTheDatabaseDeletesTheDataAndActivatesIt() throws Exception {
		assertTrue(app().syncKnowledgeBase());
		// A file for brick 1 stands for a download that switching the database must delete.
		File download = WissensApp.getFile(app(), 1);
		download.createNewFile();

		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.wdb_spinner)).setSelection(1);
		idle();
		activity.findViewById(R.id.btn_save).performClick();
		// Saving a different database first asks for confirmation. After confirming, the screen
		// finishes, the second database is active, the file is gone and no knowledge domains
		// remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals("SAF-Testdatenbank", app().getActiveDatabase().Name);
		assertFalse(download.exists());
		assertTrue(app().getKnowledgeDomains().isEmpty());
	}
}
