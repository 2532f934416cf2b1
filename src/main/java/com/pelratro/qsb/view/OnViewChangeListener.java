/*
 * Callback interface that reports an int identifying the view switched to.
 */
package com.pelratro.qsb.view;

/**标记当前view的接口，得到当前view快速切换到其他布局*/
public interface OnViewChangeListener {
	void OnViewChange(int view);
}
