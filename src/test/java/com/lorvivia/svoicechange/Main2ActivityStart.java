package com.lorvivia.svoicechange;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: opens Main2Activity under Robolectric as a device would, and writes its screen
 * to target/main-screen.png. Run with: mvn test -Dtest=Main2ActivityStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Main2ActivityStart {

	@Test
	public void start() throws Exception {
		Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw give real pixels. The decor view has its size from
		// setup's layout, and a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
