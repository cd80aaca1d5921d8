package de.quabetix.wissensapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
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
