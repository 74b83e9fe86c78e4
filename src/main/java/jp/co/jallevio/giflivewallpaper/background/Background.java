/*
 * Base type for backgrounds that draw into a canvas and free their images.
 */
package jp.co.jallevio.giflivewallpaper.background;

import android.graphics.Canvas;

public abstract class Background {
	public Background() {}
	abstract public void getBackground(Canvas canvas);
	abstract public void recycleBackground();
}
