/*
 * Callback reporting a MyScrollView's new and previous scroll positions.
 */
package com.qt.qtmc.myattention;

public interface ScrollViewListener {

	void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);

}
