/*
 * Finds the launcher activity through the package manager instead of naming it, starts it, clicks
 * the first learning field once the fields appear, and waits two seconds. It then draws the whole
 * window into a bitmap and writes it as a PNG.
 */
package de.quabetix.wissensapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import de.quabetix.wissensapp.saf.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app as a person would see it (README: "Start the app") and writes its
 * home screen to target/saf-mobil-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends WdbTestBase {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launch component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		final ViewGroup fields = (ViewGroup) activity.findViewById(R.id.learning_fields);
		// The fields are added after setup, so clicking child 0 any earlier would find no child.
		waitFor(() -> fields.getChildCount() > 0);
		fields.getChildAt(0).performClick();
		// gives the tiles time to load their previews
		final long shown = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > shown);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and with native graphics mode set on
		// the class the draw gives real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory of the test run.
		File png = new File("target/saf-mobil-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen written to " + png.getAbsolutePath());
	}
}
