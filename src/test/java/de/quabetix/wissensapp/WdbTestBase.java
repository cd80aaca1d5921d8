package de.quabetix.wissensapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

import wdb.WdbServer;

/**
 * Runs the WDB stand-in on the port the shipped database address names, for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WdbTestBase {

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = WdbServer.start(WdbServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * AsyncTasks run at once on the calling thread, so each step's background work is done when
	 * the step returns.
	 */
	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Crouton's queue outlives a test's activity
		Crouton.cancelAllCroutons();
	}

	/** The device's media store, as far as a camera result reaches it. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 1;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The device's camera app and media store, as far as the app's camera requests reach them.
	 */
	protected static void installCamera() {
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE }) {
			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "com.example.camera";
			camera.activityInfo.name = "Camera";
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
		}
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	protected static WissensApp app() {
		return (WissensApp) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the background work the condition waits for has ended.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
