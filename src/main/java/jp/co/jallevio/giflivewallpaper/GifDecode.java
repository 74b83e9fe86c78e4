/*
 * Turns a GIF file into numbered JPEG frames on a background AsyncTask while a spinner dialog that
 * cannot be cancelled covers the screen. startGifDecode hands the path to the task. onPreExecute
 * shows the dialog on the UI thread. doInBackground moves or empties the old frame folder, reads
 * the whole file into memory and writes one JPEG per decoded frame. onPostExecute dismisses the
 * dialog, shows a toast and calls Common's makeObjects. The dialog is kept in the outer object's
 * field, so a finishing task dismisses whatever dialog that field holds at that moment.
 */
package jp.co.jallevio.giflivewallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Splits a GIF into files/giffiles/file0.jpg, file1.jpg, ..., the frames GifBackground plays.
 * The frames it replaces are kept in files/giffilesbackup/, so Back on the settings screen can
 * restore them.
 */
public class GifDecode {
	private Context mContext;
	private ProgressDialog progressDialog = null;

	public GifDecode(Context context) {
		mContext = context;
	}

	public void startGifDecode(String path) {
		new DecodeTask().execute(path);
	}

	private class DecodeTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			Resources res = mContext.getResources();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(res.getString(R.string.txt_processing));
			progressDialog.setMessage(res.getString(R.string.txt_wait_processing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String mFilePath = mContext.getFilesDir() + "/giffiles/";
			String mFilePath_backup = mContext.getFilesDir() + "/giffilesbackup/";

			// Only the first pick of a visit makes the backup; later picks replace their own frames.
			if(!new File(mFilePath_backup).exists() && new File(mFilePath).exists()) {
				Common.renameDirectory(mFilePath, mFilePath_backup);
			} else {
				Common.removeFiles(mFilePath);
			}
			new File(mFilePath).mkdirs();

			try {
				File gif = new File(params[0]);
				byte[] data = new byte[(int)gif.length()];
				FileInputStream in = new FileInputStream(gif);
				try {
					int read = 0;
					// read may return fewer bytes than asked, so the loop keeps filling from the
					// offset it has reached; if the stream ends early, the rest of the array stays
					// zero.
					while(read < data.length) {
						int n = in.read(data, read, data.length - read);
						if(n < 0) {
							break;
						}
						read += n;
					}
				} finally {
					in.close();
				}

				// The provider creates a fresh bitmap for each request from the decoder and
				// recycles each bitmap the decoder releases.
				GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
					public Bitmap obtain(int width, int height, Bitmap.Config config) {
						return Bitmap.createBitmap(width, height, config);
					}

					public void release(Bitmap bitmap) {
						bitmap.recycle();
					}
				});
				decoder.read(data);
				// After read the decoder stands at frame 0.
				for(int i = 0;i < decoder.getFrameCount();i++) {
					Bitmap frame = decoder.getNextFrame();
					// A null frame writes no file, so its index is missing from the file
					// numbering.
					if(frame != null) {
						FileOutputStream out = new FileOutputStream(mFilePath + "file" + i + ".jpg");
						try {
							frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
						} finally {
							out.close();
						}
					}
					decoder.advance();
				}
			} catch (IOException e) {
				Log.e("GifDecode", "cannot decode " + params[0], e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unuse) {
			progressDialog.dismiss();
			Toast.makeText(mContext, R.string.gif_complete, Toast.LENGTH_SHORT).show();
			Common.getInstance().makeObjects();
		}
	}
}
