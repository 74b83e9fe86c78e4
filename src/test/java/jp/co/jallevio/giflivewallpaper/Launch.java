/*
 * Produces two pictures from one run. It starts the settings activity from the launcher intent,
 * then gives the preview a BitmapSurfaceHolder by setting the private mHolder field and calling
 * surfaceChanged. It draws the window and overlays the preview bitmap to make the first picture.
 * It then runs a wallpaper engine on a surface the size of the window for ten 50 ms looper steps
 * to make the second.
 */
package jp.co.jallevio.giflivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device does, under Robolectric: `mvn -B test -Dtest=Launch`. Writes
 * target/settings.png (the settings screen) and target/wallpaper.png (the live wallpaper). Not
 * part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * The path is relative to the working directory, and FileOutputStream fails if the target
	 * folder does not exist.
	 */
	private static void save(Bitmap bitmap, String path) throws Exception {
		try(FileOutputStream out = new FileOutputStream(new File(path))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The compositor's part: the preview's surface draws into a Bitmap laid over the window.
		SurfaceView preview = (SurfaceView)activity.findViewById(R.id.sfv_preview);
		BitmapSurfaceHolder previewSurface = new BitmapSurfaceHolder(preview.getWidth(), preview.getHeight());
		// Under Robolectric the preview's own holder has no surface to draw on, so the field is
		// replaced before surfaceChanged draws.
		Field holder = MainSettingsActivity.class.getDeclaredField("mHolder");
		holder.setAccessible(true);
		holder.set(activity, previewSurface);
		activity.surfaceChanged(previewSurface, 0, preview.getWidth(), preview.getHeight());

		View window = activity.getWindow().getDecorView();
		Bitmap settings = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(settings);
		window.draw(canvas);
		int[] at = new int[2];
		preview.getLocationInWindow(at);
		// A SurfaceView's content is not drawn by window.draw, so the preview bitmap is painted at
		// the view's position in the window.
		canvas.drawBitmap(previewSurface.bitmap, at[0], at[1], null);
		save(settings, "target/settings.png");
		activity.finish();

		// The wallpaper host's part: a full-screen surface that draws into a Bitmap.
		WallpaperService.Engine engine = Robolectric.setupService(GifWallpaperService.class).onCreateEngine();
		// The wallpaper surface reuses the window size measured for the settings picture.
		BitmapSurfaceHolder screen = new BitmapSurfaceHolder(window.getWidth(), window.getHeight());
		engine.onCreate(screen);
		engine.onSurfaceChanged(screen, 0, window.getWidth(), window.getHeight());
		engine.onVisibilityChanged(true);
		// Ten 50 ms rounds give the redraw loop several passes before the picture is taken.
		for(int i = 0;i < 10;i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		save(screen.bitmap, "target/wallpaper.png");
		// Hiding and then destroying the engine removes its pending redraw.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}
}
