/*
 * Checks Common.setSharedPrefValues against Robolectric preference files. It copies gifspeed,
 * gifresize and gifrotate from the source into the destination editor and saves them without the
 * caller committing. Other keys are not copied.
 */
package jp.co.jallevio.giflivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void setSharedPrefValuesCopiesOnlyTheThreeKeys() {
		SharedPreferences src = app.getSharedPreferences("src", Context.MODE_PRIVATE);
		SharedPreferences dst = app.getSharedPreferences("dst", Context.MODE_PRIVATE);
		src.edit().putInt("gifspeed", -5).putInt("gifresize", 1).putInt("gifrotate", 3).putInt("other", 7).commit();

		Common.getInstance().setSharedPrefValues(dst.edit(), src);

		assertEquals(-5, dst.getInt("gifspeed", 0));
		assertEquals(1, dst.getInt("gifresize", 0));
		assertEquals(3, dst.getInt("gifrotate", 0));
		assertFalse(dst.contains("other"));

		// With a null source, the put of 2 already on this editor never reaches the file, so
		// gifspeed stays -5.
		SharedPreferences.Editor editor = dst.edit().putInt("gifspeed", 2);
		Common.getInstance().setSharedPrefValues(editor, null);
		assertEquals(-5, dst.getInt("gifspeed", 0));
	}
}
