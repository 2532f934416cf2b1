package com.pelratro.qsb.tools;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child of an adapter row once: the views found are kept by id in a SparseArray held as
 * the row's tag, so a recycled row looks each one up only the first time.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> views = (SparseArray<View>) convertView.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			convertView.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = convertView.findViewById(id);
			views.put(id, child);
		}
		return (T) child;
	}
}
