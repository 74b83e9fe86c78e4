/*
 * Runs the whole change-GIF flow on the settings screen under Robolectric. A three-frame GIF
 * resource is registered in the MediaStore, picked from the list dialog and decoded by GifDecode's
 * AsyncTask. The test then checks the resulting JPEG colours and the backup folder. The polling
 * helper pumps the main looper so the task's results, dialogs and toasts arrive on the test
 * thread.
 */
package jp.co.jallevio.giflivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecodeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Polls up to 500 times at 20 ms, about 10 s in all, idling the main looper each round so
	 * onPostExecute and dialog changes can run; it fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for(int i = 0;i < 500 && !done.getAsBoolean();i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void addGifToMediaStore() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "three.gif");
		Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The provider assigns the DATA path of the new row, and the GIF bytes are copied there so
		// the list finds a real file.
		Cursor cursor = app.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		cursor.moveToFirst();
		File path = new File(cursor.getString(0));
		cursor.close();
		path.getParentFile().mkdirs();
		try(InputStream in = getClass().getResourceAsStream("/three.gif")) {
			Files.copy(in, path.toPath());
		}
	}

	/** Opens the list with the change-GIF button and picks its only row. */
	private void pickGif(MainSettingsActivity activity) throws Exception {
		// Clears earlier toasts so that the completion toast of a previous pick cannot satisfy the
		// wait below.
		ShadowToast.reset();
		activity.findViewById(R.id.btn_changegif).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.lv_giflist) != null);
		AlertDialog list = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		ListView lv = (ListView)list.findViewById(R.id.lv_giflist);
		assertEquals(1, lv.getAdapter().getCount());
		TextView name = (TextView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_gif_name);
		assertEquals("three.gif", name.getText().toString());

		// Picking the row closes the list and opens GifDecode's progress dialog, which must be
		// dismissed by the time the completion toast appears.
		lv.performItemClick(null, 0, 0);
		assertFalse(list.isShowing());
		assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> app.getString(R.string.gif_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	private int frameColour(int index) {
		Bitmap frame = BitmapFactory.decodeFile(app.getFilesDir() + "/giffiles/file" + index + ".jpg");
		return frame.getPixel(4, 4);
	}

	/**
	 * JPEG is lossy, so each channel may differ from the expected colour by less than 30.
	 */
	private static void assertNear(int expected, int actual) {
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 30
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30);
	}

	@Test
	public void pickedGifBecomesFramesAndOldFramesAreKept() throws Exception {
		addGifToMediaStore();
		// An existing frame with known text content shows whether the pick moves the old frames
		// into the backup folder.
		File before = new File(app.getFilesDir(), "giffiles/file0.jpg");
		before.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(before)) {
			out.write("before".getBytes("UTF-8"));
		}
		MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();

		pickGif(activity);

		assertEquals(3, new File(app.getFilesDir(), "giffiles").list().length);
		assertNear(Color.RED, frameColour(0));
		assertNear(Color.GREEN, frameColour(1));
		assertNear(Color.BLUE, frameColour(2));
		File backup = new File(app.getFilesDir(), "giffilesbackup/file0.jpg");
		assertEquals("before", new String(Files.readAllBytes(backup.toPath()), "UTF-8"));

		// A second pick in the same visit keeps the first backup and clears the frames it replaces.
		new File(app.getFilesDir(), "giffiles/file3.jpg").createNewFile();
		pickGif(activity);
		assertEquals(3, new File(app.getFilesDir(), "giffiles").list().length);
		assertEquals("before", new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
	}
}
