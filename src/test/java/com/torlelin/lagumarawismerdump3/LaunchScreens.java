/*
 * Draws the three screens one after another in a single test. Each screen is built with setup, its
 * started services are run and TestHost.settle is called before its decor view is drawn into an
 * ARGB_8888 bitmap and compressed to PNG at quality 100. The w360dp-h640dp-xhdpi qualifiers fix
 * the window, so the pictures keep the same size from run to run. NATIVE graphics mode is what
 * makes the canvas produce real pixels.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start command (README): opens each screen under Robolectric and saves a picture of it in target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreens
{
	@Test
	public void launch() throws Exception
	{
		save(Audio245051.class, "Audio245051");
		save(Audio245058.class, "Audio245058");
		save(AndromoAboutActivity.class, "About");
	}

	private static void save(Class<? extends Activity> screen, String name) throws Exception
	{
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		TestHost.runStartedServices();
		TestHost.settle();
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. At xhdpi, two pixels per dp, the 360 by
		// 640 dp screen gives at most 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the absolute path, so the pictures can be found wherever the run started.
		System.out.println("saved " + new File(dir, name + ".png").getAbsolutePath());
	}
}
