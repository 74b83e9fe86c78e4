/*
 * Tests wallpaper playback end to end and tests GifBackground's drawing on its own, using JPEG
 * frames written into files/giffiles and colours read back from Bitmaps. The engine test finds the
 * service through the manifest, drives its lifecycle with a BitmapSurfaceHolder and advances the
 * main looper in 50 ms steps. The GifBackground tests route its AsyncTask decodes to a paused
 * executor, so each draw sees a known frame. named() maps every pixel to one of five colours, so
 * JPEG noise does not affect the asserts.
 */
package jp.co.jallevio.giflivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.jallevio.giflivewallpaper.background.GifBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifWallpaperServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Writes files/giffiles/fileN.jpg with the given colours as vertical stripes of 7 pixels. */
	private void writeFrame(int index, int... stripes) throws Exception {
		// A frame with n stripes is 7n by 10 pixels; three stripes give a 21 by 10 frame.
		Bitmap frame = Bitmap.createBitmap(7 * stripes.length, 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		for(int i = 0;i < stripes.length;i++) {
			paint.setColor(stripes[i]);
			canvas.drawRect(7 * i, 0, 7 * i + 7, 10, paint);
		}
		File file = new File(app.getFilesDir(), "giffiles/file" + index + ".jpg");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** The nearest of black, red, green, blue and yellow. */
	private static int named(int pixel) {
		int[] colours = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		int best = Color.BLACK;
		int bestDistance = Integer.MAX_VALUE;
		for(int colour : colours) {
			// Manhattan distance over the three channels; because the comparison is strict, the
			// earlier colour in the array wins a tie.
			int distance = Math.abs(Color.red(colour) - Color.red(pixel)) + Math.abs(Color.green(colour) - Color.green(pixel))
					+ Math.abs(Color.blue(colour) - Color.blue(pixel));
			if(distance < bestDistance) {
				best = colour;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Test
	public void engineShowsFramesInTurnAndStopsWhenHidden() throws Exception {
		writeFrame(0, Color.RED);
		writeFrame(1, Color.BLUE);
		// Fit to the whole screen, speed 1 and rotation 0 make the centre pixel show each frame's
		// colour in turn.
		app.getSharedPreferences(Common.PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
			.putInt(Common.PREF_KEY_GIF_RESIZE, Common.FIT_SCREEN_ALL).putInt(Common.PREF_KEY_GIF_SPEED, 1)
			.putInt(Common.PREF_KEY_GIF_ROTATE, 0).commit();
		// The service that the wallpaper host binds, as the manifest declares it.
		ServiceInfo declared = app.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
				.setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, declared.permission);
		assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		// The engine comes from the class the manifest names, so a service that is not declared
		// fails here.
		WallpaperService.Engine engine = Robolectric.setupService(
				Class.forName(declared.name).asSubclass(WallpaperService.class)).onCreateEngine();
		BitmapSurfaceHolder surface = new BitmapSurfaceHolder(40, 60);

		engine.onCreate(surface);
		engine.onSurfaceChanged(surface, 0, 40, 60);
		engine.onVisibilityChanged(true);

		// Red, then blue, then red again.
		int[] wanted = {Color.RED, Color.BLUE, Color.RED};
		int seen = 0;
		// Each round advances the looper by 50 ms, one DRAW_INTERVAL, and checks the surface
		// centre for the next wanted colour, for up to 200 rounds.
		for(int i = 0;i < 200 && seen < wanted.length;i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if(named(surface.bitmap.getPixel(20, 30)) == wanted[seen]) {
				seen++;
			}
		}
		assertEquals(wanted.length, seen);

		// Once the engine is hidden, another second of looper time must post nothing.
		engine.onVisibilityChanged(false);
		int posted = surface.posted;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(posted, surface.posted);
	}

	private final PausedExecutorService decodes = new PausedExecutorService();

	/** A background whose frame decodes run only when decode() is called. */
	private GifBackground background(int width, int height, int resize, int rate, int rotate) {
		// From here on, every AsyncTask queues on decodes until runAll, so a background's frame
		// decode happens only inside decode().
		ShadowPausedAsyncTask.overrideExecutor(decodes);
		Common.getInstance().setContext(app);
		GifBackground background = new GifBackground(width, height, resize, rate, rotate);
		// Runs the first decode so the first draw already has a frame.
		decode();
		return background;
	}

	private void decode() {
		decodes.runAll();
		// Idling the main looper delivers the finished tasks' results, which are handled there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int[] draw(GifBackground background, int width, int height, int[][] points) {
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		background.getBackground(new Canvas(screen));
		int[] colours = new int[points.length];
		for(int i = 0;i < points.length;i++) {
			colours[i] = named(screen.getPixel(points[i][0], points[i][1]));
		}
		return colours;
	}

	@Test
	public void fitAndQuarterTurnsPlaceTheFrame() throws Exception {
		// A 21 by 10 frame with red, green and blue from left to right, drawn on a 40 by 80
		// screen.
		writeFrame(0, Color.RED, Color.GREEN, Color.BLUE);
		int[][] across = {{3, 40}, {20, 40}, {37, 40}, {3, 5}};
		int[][] down = {{20, 5}, {20, 40}, {20, 75}};

		assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.RED},
			draw(background(40, 80, Common.FIT_SCREEN_ALL, 1, 0), 40, 80, across));
		// Fitting the width scales the frame to 40 by about 19, so the band covers row 40 but not
		// row 5, which stays black.
		assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK},
			draw(background(40, 80, Common.FIT_SCREEN_WIDTH, 1, 0), 40, 80, across));
		// Fitting the height scales each stripe to 56 pixels wide, so all probes from x 3 to 37
		// land inside the green stripe.
		assertArrayEquals(new int[] {Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN},
			draw(background(40, 80, Common.FIT_SCREEN_HEIGHT, 1, 0), 40, 80, across));
		// Rotation 2 turns the frame half way, which reverses the stripe order and still fills the
		// screen.
		assertArrayEquals(new int[] {Color.BLUE, Color.GREEN, Color.RED, Color.BLUE},
			draw(background(40, 80, Common.FIT_SCREEN_ALL, 1, 2), 40, 80, across));
		// Quarter turns make the stripes horizontal, so they are probed down the column at x 20;
		// rotations 1 and 3 give opposite orders.
		assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE},
			draw(background(40, 80, Common.FIT_SCREEN_ALL, 1, 1), 40, 80, down));
		assertArrayEquals(new int[] {Color.BLUE, Color.GREEN, Color.RED},
			draw(background(40, 80, Common.FIT_SCREEN_ALL, 1, 3), 40, 80, down));
	}

	@Test
	public void assetFramesCloseTheirStreams() throws Exception {
		// No GIF picked: the frames come from the assets. Each open asset stream holds a reference.
		int references = ReflectionHelpers.getField(app.getAssets(), "mNumRefs");
		GifBackground assets = background(8, 8, Common.FIT_SCREEN_ALL, 1, 0);
		for(int i = 0;i < 6;i++) {
			draw(assets, 8, 8, new int[][] {{4, 4}});
			decode();
		}
		assertEquals(references, (int)ReflectionHelpers.getField(app.getAssets(), "mNumRefs"));
	}

	@Test
	public void speedAboveZeroSkipsFramesAndBelowZeroHoldsThem() throws Exception {
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for(int i = 0;i < colours.length;i++) {
			writeFrame(i, colours[i]);
		}
		int[][] centre = {{4, 4}};

		// At speed 2 the draws show frames 0, 2, 0, 2: every second frame is skipped, and playback
		// wraps after the last frame.
		GifBackground fast = background(8, 8, Common.FIT_SCREEN_ALL, 2, 0);
		int[] shown = new int[4];
		for(int i = 0;i < shown.length;i++) {
			shown[i] = draw(fast, 8, 8, centre)[0];
			decode();
		}
		assertArrayEquals(new int[] {Color.RED, Color.BLUE, Color.RED, Color.BLUE}, shown);

		// At speed -2 each frame is held for four draws, so nine draws show red four times, green
		// four times, then blue.
		GifBackground slow = background(8, 8, Common.FIT_SCREEN_ALL, -2, 0);
		shown = new int[9];
		for(int i = 0;i < shown.length;i++) {
			shown[i] = draw(slow, 8, 8, centre)[0];
			decode();
		}
		assertArrayEquals(new int[] {Color.RED, Color.RED, Color.RED, Color.RED,
			Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN, Color.BLUE}, shown);
	}
}
