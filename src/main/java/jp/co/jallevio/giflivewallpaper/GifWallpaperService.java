/*
 * Drives the live wallpaper by drawing through Common about every 50 ms while it is visible.
 * onCreate gives Common the application context and both preference files. onSurfaceChanged sets
 * the screen size and the main mode, rebuilds Common's objects and draws once. PlayDraw then
 * reposts itself on the handler, but only while isVisible is true.
 */
package jp.co.jallevio.giflivewallpaper;

import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: its engine plays the saved GIF frames through Common and GifBackground.
 */
public class GifWallpaperService extends WallpaperService {
	// 再描画の間隔(ms)
	private static final int DRAW_INTERVAL = 50;

	@Override
	public Engine onCreateEngine() {
		return new GifEngine();
	}

	class GifEngine extends Engine {
		private Handler mHandler = new Handler();
		private SurfaceHolder mHolder = null;
		private boolean isVisible = false;
		private final Runnable mRunnable = new Runnable() {
			public void run() {
				PlayDraw();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// The wallpaper can start before the settings screen ever ran.
			Common.getInstance().setContext(getApplicationContext());
			Common.getInstance().setSharedPreferences(getSharedPreferences(Common.PREF_FILE_NAME, MODE_PRIVATE));
			Common.getInstance().setPrevSharedPreferences(getSharedPreferences(Common.PREF_FILE_NAME_PREV, MODE_PRIVATE));
			mHolder = surfaceHolder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mHolder = holder;
			Common.getInstance().setDisplayResolution(width, height);
			Common.getInstance().setMode(Common.MODE_MAIN);
			Common.getInstance().makeObjects();
			PlayDraw();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			isVisible = visible;
			if(visible) {
				PlayDraw();
			} else {
				mHandler.removeCallbacks(mRunnable);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			isVisible = false;
			mHandler.removeCallbacks(mRunnable);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			isVisible = false;
			mHandler.removeCallbacks(mRunnable);
		}

		private void PlayDraw() {
			Canvas canvas = null;
			try {
				canvas = mHolder.lockCanvas();
				Common.getInstance().playDraw(canvas);
			} finally {
				// The canvas is posted only if lockCanvas returned one.
				if(canvas != null) {
					mHolder.unlockCanvasAndPost(canvas);
				}
			}

			// Every call drops any queued runnable before posting a new one, so draws started by
			// size and visibility changes never leave two loops running. While hidden, nothing is
			// queued.
			mHandler.removeCallbacks(mRunnable);
			if(isVisible) {
				mHandler.postDelayed(mRunnable, DRAW_INTERVAL);
			}
		}
	}
}
