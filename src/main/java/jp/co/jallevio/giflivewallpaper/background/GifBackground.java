/*
 * Plays numbered JPEG frames as a wallpaper background, decoding one frame at a time on an
 * AsyncTask and drawing the latest on each getBackground call. The constructor counts frames in
 * the app's giffiles folder, or uses six bundled assets when that folder is missing, and starts
 * the first decode. Each decode stores its bitmap in the static bgframe. getBackground starts the
 * next decode when no task is running, paced by mRate, then rotates, scales and centers the frame.
 * recycleBackground frees that shared frame.
 */
package jp.co.jallevio.giflivewallpaper.background;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.jallevio.giflivewallpaper.Common;

public class GifBackground extends Background {
	/**
	 * Trailing slash lets frame names be appended directly.
	 */
	private final String mPath = Common.getInstance().getContext().getFilesDir() + "/giffiles/";
	private int mFilecnt = 0; // データ数
	private int mIndex = 0; // 読み出し順番
	private int mDisplayWidth, mDisplayHeight;

	private int mResizekind = Common.FIT_SCREEN_ALL;	// 0:画面横でフィット 1:画面縦でフィット 2:ストレッチ
	private int mRotate = Common.ROTATE_SCREEN_0; // 回転角度
	/**
	 * Positive values skip that many frames per decode; negative values decode one frame at a time
	 * but only after several draws; zero never starts a decode after the first.
	 */
	private int mRate = -1; // 再生速度
	/**
	 * Counts draws since the last decode, used only when mRate is negative.
	 */
	private int mRatecnt = 0;

	private boolean basicrun = false; // trueの場合は最初から入っているデータ(アセット)を使う

	private DecodeTask decodeTask = null;
	/**
	 * Static, so it is shared by every instance; the decode thread writes it and the draw path
	 * reads it.
	 */
	private static Bitmap bgframe = null;

	public GifBackground(int width, int height, int resizekind, int rate, int rotate) {
		mDisplayHeight = height;
		mDisplayWidth = width;
		mResizekind = resizekind;
		mRotate = rotate;
		mRate = rate;
		readData();
	}

	/**
	 * フレーム数を数えて読み込みを開始する
	 * フォルダがない場合はアセットの既定データを使う
	 **/
	private void readData() {
		mFilecnt = 0;

		File files = new File(mPath);

		if(files.exists()) {
			String str[] = files.list();
			mFilecnt = str.length;
			mIndex = 0;
			basicrun = false;
			// gif.jpg sits in the folder but is not a frame, so it is left out of the count:
			// file0.jpg to file4.jpg plus gif.jpg lists 6 entries, giving 5 frames.
			File f = new File(mPath + "gif.jpg");
			if(f.exists()) {
				mFilecnt--;
			}
		} else {
			basicrun = true;
			// Bundled frames are read as file0.jpg to file5.jpg.
			mFilecnt = 6;
			mIndex = 0;
		}

		decodeTask = new DecodeTask();
    	decodeTask.execute();

	} // end of ReadData

	/**
	 * フレーム画像をバックグラウンドで読み込む
	 * inSampleSize: 1がメイン画像、2で半分、4で1/4
	 */
	class DecodeTask extends AsyncTask<Void, Void, Void> {
    	Bitmap bitmap = null;

        @Override
        protected Void doInBackground(Void... params) {
			// Wraps to 0 rather than taking a remainder: with 5 frames and mRate 2, indices run 0,
			// 2, 4, then 6 becomes 0.
			if(mIndex >= mFilecnt) {
				mIndex = 0;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			if(!basicrun) {
				// BitmapFactory returns null when the file cannot be decoded, and a null frame is
				// simply not drawn.
				bgframe = BitmapFactory.decodeFile(mPath+"file"+mIndex+".jpg" , options);
			} else {
		        AssetManager am = Common.getInstance().getContext().getAssets();

		        InputStream is = null;
				try {
					is = am.open("file"+mIndex+".jpg");
				} catch (IOException e) {
					e.printStackTrace();
				}
		        bgframe = BitmapFactory.decodeStream(is);
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The index advanced here is the one the next decode reads.
			if(mRate > 0) {
				mIndex += mRate;
			} else if(mRate < 0) {
				// 負の場合は間引きせず1つずつ進める
				mIndex ++;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
        }

		@Override
		protected void onPostExecute(Void unuse) {
		}

    }

	@Override
	public void getBackground(Canvas canvas) {
		canvas.drawColor(Color.BLACK); // 黒でクリアー
		int drawwidth_bg, drawheight_bg;

		// An AsyncTask runs only once, so a fresh task is built for every decode, and none starts
		// while one is still running.
		if(decodeTask.getStatus() != AsyncTask.Status.RUNNING) {
			if(mRate < 0) {
				// With mRate -2 the count goes 0, 1, 2, 3, so a decode starts on every fourth draw
				// that finds no task running.
				if(mRatecnt > mRate*-1) {
					decodeTask = new DecodeTask();
			    	decodeTask.execute();
					mRatecnt = 0;
				} else {
					mRatecnt++;
				}
			} else if(mRate > 0) {
				decodeTask = new DecodeTask();
		    	decodeTask.execute();
			}
		}

		// One read of the shared frame, so a decode that replaces it during this draw cannot change it here.
		Bitmap bgframe = GifBackground.bgframe;
		// nullの場合は画面にはでない
		if(bgframe != null) {
			switch (mRotate) {
				case Common.ROTATE_SCREEN_0:
					break;
				case Common.ROTATE_SCREEN_90:
					// Rotation is about the screen center, so the frame stays centered.
					canvas.rotate(90.0f, mDisplayWidth/2.0f, mDisplayHeight/2.0f);
					break;
				case Common.ROTATE_SCREEN_180:
					canvas.rotate(180.0f, mDisplayWidth/2.0f, mDisplayHeight/2.0f);
					break;
				case Common.ROTATE_SCREEN_270:
					canvas.rotate(270.0f, mDisplayWidth/2.0f, mDisplayHeight/2.0f);
					break;
			}

			// ビットマップを中央に配置
			int bg_w = bgframe.getWidth();
			int bg_h = bgframe.getHeight();
			float rate = 0;
			int newWidth = bg_w;
			int newHeight = bg_h;
			// These defaults stretch each axis to the display independently.
			float ScaleX = (float)mDisplayWidth / (float)bg_w;
			float ScaleY = (float)mDisplayHeight / (float)bg_h;

			// 横回転が90,270の場合、縦と横が反転(モードは元の縦横基準)
			if(mRotate == Common.ROTATE_SCREEN_0 || mRotate == Common.ROTATE_SCREEN_180) {
				switch (mResizekind) {
				case Common.FIT_SCREEN_WIDTH:
					// Example: a 1080x1920 display with a 540x960 frame gives rate 2, newHeight
					// 1920, and uniform scale 2.
					rate = (float) mDisplayWidth / (float) bg_w;
					newWidth = mDisplayWidth;
					newHeight = (int)(bg_h * rate);
					ScaleX = (float)mDisplayWidth / (float)bg_w;
					ScaleY = rate;
					break;
				case Common.FIT_SCREEN_HEIGHT:
					rate = (float) mDisplayHeight / (float) bg_h;
					newWidth = (int)(bg_w * rate);
					newHeight = mDisplayHeight;
					ScaleX = rate;
					ScaleY = (float)mDisplayHeight / (float)bg_h;
					break;
				case Common.FIT_SCREEN_ALL:
					newWidth = mDisplayWidth;
					newHeight = mDisplayHeight;
					break;
				}
			} else if(mRotate == Common.ROTATE_SCREEN_90 || mRotate == Common.ROTATE_SCREEN_270){
				// After a 90 or 270 degree turn the bitmap's height lies along the screen width,
				// so the axes swap.
				switch (mResizekind) {
					case Common.FIT_SCREEN_WIDTH:
						rate = (float) mDisplayWidth / (float) bg_h;
						newWidth = (int)(bg_w * rate); // もとのbgはrate倍になっている
						newHeight = mDisplayWidth;
						ScaleX = rate;
						ScaleY = (float)mDisplayWidth / (float)bg_h;
						break;
					case Common.FIT_SCREEN_HEIGHT:
						rate = (float) mDisplayHeight / (float) bg_w;
						newWidth = mDisplayHeight;
						newHeight = (int)(bg_h * rate); // もとのbgはrate倍になっている
						ScaleX = (float)mDisplayHeight / (float)bg_w;
						ScaleY = rate;
						break;
					case Common.FIT_SCREEN_ALL:
						newWidth = mDisplayHeight;
						newHeight = mDisplayWidth;
						ScaleX = (float)mDisplayHeight / (float)bg_w;
						ScaleY = (float)mDisplayWidth / (float)bg_h;
						break;
				}
			}

			canvas.save();
			// From here on, drawBitmap coordinates are in unscaled bitmap pixels.
			canvas.scale(ScaleX, ScaleY);

			// ストレッチタイプの場合は回転方向を考慮して描画
			if(mResizekind == Common.FIT_SCREEN_ALL) {
				if(mRotate == Common.ROTATE_SCREEN_90 || mRotate == Common.ROTATE_SCREEN_270) {
					drawwidth_bg = mDisplayWidth / 2 - newWidth / 2; // ディスプレイ範囲か画像サイズ分引いておく。もとの画像はストレッチなのでdecode時よりscale分の調整が必要
					drawheight_bg = mDisplayHeight / 2 - newHeight / 2;
					// Offsets are divided by the stretch scales to convert screen pixels into
					// bitmap pixels.
					canvas.drawBitmap(bgframe, drawwidth_bg/(mDisplayHeight/(float)bg_w), drawheight_bg/(mDisplayWidth/(float)bg_h), null);
				} else {
					// The scale alone already maps the bitmap onto the full screen, so it is drawn
					// at the origin.
					canvas.drawBitmap(bgframe, 0, 0, null);
				}
			} else {
				// Example: a 1080x1920 display with a 540x480 frame fit to width gives rate 2 and
				// newHeight 960, so drawheight_bg is 480 and the bitmap is drawn at y 240.
				drawwidth_bg = mDisplayWidth / 2 - newWidth / 2; // ディスプレイ範囲か画像サイズ分引いておく。scale分の調整が必要
				drawheight_bg = mDisplayHeight / 2 - newHeight / 2;
				canvas.drawBitmap(bgframe, drawwidth_bg/rate, drawheight_bg/rate, null);
			}

			canvas.restore();
		}
	}

	@Override
	public void recycleBackground() {
		// After recycling, the field is cleared so that getBackground skips drawing until a new
		// decode stores a frame.
		if(bgframe != null) {
			bgframe.recycle();
			bgframe = null;
		}
	}
}
