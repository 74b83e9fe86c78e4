/*
 * Drives the settings screen under Robolectric and checks what each control writes. On start, the
 * screen copies the saved file gifpref into the working file gifpref_prev. The spinners change
 * only gifpref_prev, and Save copies the working values into gifpref. Back restores the frame
 * backup and leaves gifpref untouched. The helpers start the activity from real intents and idle
 * the main looper after every action, so listeners and dialogs have run before the asserts.
 */
package jp.co.jallevio.giflivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences pref(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen from the intent that the launcher takes from the manifest. */
	private MainSettingsActivity start() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * setup() runs create, start and resume; idling afterwards runs anything the activity posted.
	 */
	private MainSettingsActivity start(Intent intent) {
		MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private Spinner spinner(MainSettingsActivity activity, int id) {
		return (Spinner)activity.findViewById(id);
	}

	/**
	 * Idling lets the selection listener run before the caller reads the preferences.
	 */
	private void select(MainSettingsActivity activity, int id, int position) {
		spinner(activity, id).setSelection(position);
		idle();
	}

	private void click(MainSettingsActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	private void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void opensWithStoredValuesAndPreviewText() throws Exception {
		// The saved file holds rotation 1, fit 0 and speed -3, while the working file holds a
		// stale speed 5 that the start must overwrite.
		pref("gifpref").edit().putInt("gifrotate", 1).putInt("gifresize", 0).putInt("gifspeed", -3).commit();
		pref("gifpref_prev").edit().putInt("gifspeed", 5).commit();

		MainSettingsActivity activity = start();

		assertEquals(1, pref("gifpref_prev").getInt("gifrotate", -1));
		assertEquals(0, pref("gifpref_prev").getInt("gifresize", -1));
		assertEquals(-3, pref("gifpref_prev").getInt("gifspeed", 0));
		// Rotation and fit are stored as the spinner position itself; speed -3 is at position 5 of
		// the list 1, 2, 3, 5, -2, -3, -5.
		assertEquals(1, spinner(activity, R.id.spinner_changevideoscreenrotate).getSelectedItemPosition());
		assertEquals(0, spinner(activity, R.id.spinner_changevideoscreenfit).getSelectedItemPosition());
		assertEquals(5, spinner(activity, R.id.spinner_changevideoplayspeed).getSelectedItemPosition());

		// Robolectric's SurfaceView has no surface: hand the preview one that draws into a Bitmap.
		BitmapSurfaceHolder surface = new BitmapSurfaceHolder(400, 200);
		Field holder = MainSettingsActivity.class.getDeclaredField("mHolder");
		holder.setAccessible(true);
		holder.set(activity, surface);
		activity.surfaceChanged(surface, 0, 400, 200);

		// The preview must be white, with dark pixels in rows 90 to 100 and 110 to 120 of the
		// 200-pixel surface, which are two lines of text around the middle.
		assertEquals(Color.WHITE, surface.bitmap.getPixel(5, 5));
		assertTrue(hasDarkPixel(surface, 90, 100));
		assertTrue(hasDarkPixel(surface, 110, 120));
	}

	/**
	 * A pixel counts as dark when its red channel is below 100; both row bounds are inclusive, and
	 * every column is scanned.
	 */
	private static boolean hasDarkPixel(BitmapSurfaceHolder surface, int fromY, int toY) {
		for(int y = fromY;y <= toY;y++) {
			for(int x = 0;x < surface.bitmap.getWidth();x++) {
				if(Color.red(surface.bitmap.getPixel(x, y)) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void rotationStoresQuarterTurnAndRefusesHalfTurn() {
		MainSettingsActivity activity = start();

		select(activity, R.id.spinner_changevideoscreenrotate, 1);
		assertEquals(1, pref("gifpref_prev").getInt("gifrotate", -1));

		// Position 2 is a half turn. Instead of storing it, the screen shows the download dialog
		// and resets the spinner to 1, and neither file changes.
		select(activity, R.id.spinner_changevideoscreenrotate, 2);
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.download_package), shadowOf(dialog).getMessage().toString());
		assertEquals(1, spinner(activity, R.id.spinner_changevideoscreenrotate).getSelectedItemPosition());
		assertEquals(1, pref("gifpref_prev").getInt("gifrotate", -1));
		assertFalse(pref("gifpref").contains("gifrotate"));
	}

	@Test
	public void fitIsStoredAtOnce() {
		MainSettingsActivity activity = start();
		// The fit spinner stores its position unchanged: 0, 1 and 2.
		for(int position = 0;position < 3;position++) {
			select(activity, R.id.spinner_changevideoscreenfit, position);
			assertEquals(position, pref("gifpref_prev").getInt("gifresize", -1));
		}
	}

	@Test
	public void speedEntriesMapToStoredValues() {
		MainSettingsActivity activity = start();
		int[] speeds = {1, 2, 3, 5, -2, -3, -5};
		assertEquals(speeds.length, spinner(activity, R.id.spinner_changevideoplayspeed).getCount());
		// Walking down from the last position makes each setSelection differ from the one before;
		// a Spinner reports no selection when the position stays the same.
		for(int position = speeds.length - 1;position >= 0;position--) {
			select(activity, R.id.spinner_changevideoplayspeed, position);
			assertEquals(speeds[position], pref("gifpref_prev").getInt("gifspeed", 0));
		}
	}

	@Test
	public void saveCopiesWorkingValuesAndCloses() {
		MainSettingsActivity activity = start();
		select(activity, R.id.spinner_changevideoscreenrotate, 1);
		select(activity, R.id.spinner_changevideoscreenfit, 0);
		// Position 3 of the speed list is 5, so Save must write rotation 1, fit 0 and speed 5.
		select(activity, R.id.spinner_changevideoplayspeed, 3);

		click(activity, R.id.btn_mainsetting_save);

		assertEquals(1, pref("gifpref").getInt("gifrotate", -1));
		assertEquals(0, pref("gifpref").getInt("gifresize", -1));
		assertEquals(5, pref("gifpref").getInt("gifspeed", 0));
		android.view.Display display = activity.getWindowManager().getDefaultDisplay();
		assertEquals(display.getWidth(), Common.getInstance().getDisplayWidth());
		assertEquals(display.getHeight(), Common.getInstance().getDisplayHeight());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveFromHomeAsksFirst() {
		// An explicit intent for the activity that the manifest registers for the fromhome action;
		// when the screen is started this way, Save asks before leaving.
		Intent fromhome = new Intent("fromhome").setPackage(app.getPackageName());
		fromhome.setClassName(app, app.getPackageManager().resolveActivity(fromhome, 0).activityInfo.name);

		MainSettingsActivity activity = start(fromhome);
		select(activity, R.id.spinner_changevideoplayspeed, 1);
		click(activity, R.id.btn_mainsetting_save);
		// Negative closes the dialog and saves nothing, and the screen stays open.
		clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(latestDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertFalse(pref("gifpref").contains("gifspeed"));

		click(activity, R.id.btn_mainsetting_save);
		// Neutral saves speed position 1, which is value 2, and opens the live wallpaper chooser.
		clickButton(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER",
			shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(2, pref("gifpref").getInt("gifspeed", 0));
		assertTrue(activity.isFinishing());

		activity = start(fromhome);
		select(activity, R.id.spinner_changevideoplayspeed, 2);
		click(activity, R.id.btn_mainsetting_save);
		// Positive saves position 2, which is value 3, and finishes without starting anything.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(3, pref("gifpref").getInt("gifspeed", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backRestoresBackupAndLeavesSavedValues() throws Exception {
		// The saved rotation stays 0 while the working value becomes 1, which shows that Back does
		// not save.
		pref("gifpref").edit().putInt("gifrotate", 0).commit();
		MainSettingsActivity activity = start();
		select(activity, R.id.spinner_changevideoscreenrotate, 1);
		write(new File(app.getFilesDir(), "giffiles/file0.jpg"), "picked");
		write(new File(app.getFilesDir(), "giffiles/file1.jpg"), "picked");
		write(new File(app.getFilesDir(), "giffilesbackup/file0.jpg"), "before");

		// Back copies giffilesbackup over giffiles. The backup's file0 replaces the picked one,
		// file1 has no backup and disappears, and the backup folder is removed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals("before", new String(Files.readAllBytes(new File(app.getFilesDir(), "giffiles/file0.jpg").toPath()), "UTF-8"));
		assertFalse(new File(app.getFilesDir(), "giffiles/file1.jpg").exists());
		assertFalse(new File(app.getFilesDir(), "giffilesbackup").exists());
		assertEquals(0, pref("gifpref").getInt("gifrotate", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchingPreviewOffersDownload() {
		MainSettingsActivity activity = start();
		View preview = activity.findViewById(R.id.sfv_preview);
		long now = SystemClock.uptimeMillis();

		// Each touch opens a dialog: Negative starts nothing, and Positive opens the store through
		// a market: link.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());

		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}

	/**
	 * Returns the visibility of naveradlayout_mainsetting, googleadlayout_mainsetting and
	 * livewallpapermakerlayout_mainsetting, in that order.
	 */
	private int[] adVisibility(MainSettingsActivity activity) {
		return new int[] {
			activity.findViewById(R.id.naveradlayout_mainsetting).getVisibility(),
			activity.findViewById(R.id.googleadlayout_mainsetting).getVisibility(),
			activity.findViewById(R.id.livewallpapermakerlayout_mainsetting).getVisibility()
		};
	}

	@Test
	public void adAreaFollowsNetworkLocaleAndCallbacks() {
		// In the default locale with a network, only the Google layout is visible.
		MainSettingsActivity activity = start();
		assertEquals(View.VISIBLE, adVisibility(activity)[1]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[0]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[2]);

		// A failed Google ad hands the slot to layout 0, and a received one takes it back.
		activity.onFailedToReceiveAd(null, null);
		assertEquals(View.VISIBLE, adVisibility(activity)[0]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[1]);
		activity.onReceiveAd(null);
		assertEquals(View.VISIBLE, adVisibility(activity)[1]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[0]);
		activity.onFailedToReceiveAd(null, null);
		// Naver answers with no ad available: the Google view takes the slot back.
		activity.onReceive(0);
		assertEquals(View.VISIBLE, adVisibility(activity)[1]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[0]);

		// Under the ko qualifier, layout 0 is visible from the start.
		RuntimeEnvironment.setQualifiers("ko");
		activity = start();
		assertEquals(View.VISIBLE, adVisibility(activity)[0]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[1]);

		// With both mobile and Wi-Fi network info removed, only layout 2 is visible; the ko
		// qualifier is still in force.
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		activity = start();
		assertEquals(View.VISIBLE, adVisibility(activity)[2]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[0]);
		assertNotEquals(View.VISIBLE, adVisibility(activity)[1]);
	}
}
