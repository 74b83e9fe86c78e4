/*
 * Walks a view tree depth first, starting from one view found by id. For each view it clears the
 * background drawable's callback, image drawables, listeners and adapters, then removes the
 * children of each ViewGroup that is not an AdapterView.
 */
package jp.co.jallevio.giflivewallpaper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drops the references that a closed view still holds (listeners, adapter, images), so that its
 * bitmaps and the activity can be collected.
 */
public class ViewUnbindHelper {
	/**
	 * Unbinds the view with the given id and all its children. Nothing happens when the activity
	 * does not hold such a view.
	 */
	public static void unbindReferences(Activity activity, int viewID) {
		View view = activity.findViewById(viewID);
		if(view != null) {
			unbindViewReferences(view);
		}
	}

	private static void unbindViewReferences(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		}
		// AdapterView throws on setOnClickListener and on removeAllViews, so it only has its item
		// listener and adapter cleared, and it keeps its children.
		if(view instanceof AdapterView) {
			AdapterView<?> adapterView = (AdapterView<?>)view;
			adapterView.setOnItemClickListener(null);
			adapterView.setAdapter(null);
		} else {
			view.setOnClickListener(null);
			view.setOnTouchListener(null);
		}
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i = 0;i < group.getChildCount();i++) {
				unbindViewReferences(group.getChildAt(i));
			}
			if(!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
