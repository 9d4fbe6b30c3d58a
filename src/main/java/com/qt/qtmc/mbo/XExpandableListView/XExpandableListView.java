/*
 * Passes every touch to an XListViewHeader with a flag for whether the first row is visible. When
 * onListTouch returns true and a listener is set, the listener's onRefresh runs. While the header
 * reports a pull, the list is kept at its first row. stopRefresh and setRefreshTime forward to the
 * header.
 */
package com.qt.qtmc.mbo.XExpandableListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.qt.qtmc.myattention.xlistview.XListViewHeader;

/**
 * An ExpandableListView that refreshes when pulled down at its top, with XListView's header.
 */
public class XExpandableListView extends ExpandableListView {
	private IXExpandableListViewListener mListViewListener;
	private XListViewHeader mHeaderView;

	public XExpandableListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new XListViewHeader(context);
		// Both constructors add the header here, before any adapter can be set.
		addHeaderView(mHeaderView);
	}

	public void setXExpandableListViewListener(IXExpandableListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		mHeaderView.stopRefresh();
	}

	public void setRefreshTime(String time) {
		mHeaderView.setRefreshTime(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a listener the pull is still tracked by the header but triggers nothing.
		if (mHeaderView.onListTouch(ev, getFirstVisiblePosition() == 0) && mListViewListener != null) {
			mListViewListener.onRefresh();
		}
		if (mHeaderView.isPulled()) {
			// Holds the list at the top while the header is pulled open.
			setSelection(0);
		}
		// The event always continues to ExpandableListView, so normal scrolling and group clicks
		// still work.
		return super.onTouchEvent(ev);
	}

	public interface IXExpandableListViewListener {
		public void onRefresh();
	}
}
