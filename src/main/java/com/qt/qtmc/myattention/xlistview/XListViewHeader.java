package com.qt.qtmc.myattention.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qt.qtmc.R;

/**
 * The pull-down header of XListView and XExpandableListView (layout xlistview_header). Pulled down
 * at the top of the list it grows; let go when it is fully out, it stays and says it is loading
 * until stopRefresh().
 */
public class XListViewHeader extends LinearLayout {
	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_REFRESHING = 2;
	/** The finger moves this much further than the header grows. */
	private final static float OFFSET_RADIO = 1.8f;

	private LinearLayout mContainer;
	private View mArrowImageView;
	private View mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mHeaderViewHeight;
	private int mState = STATE_NORMAL;
	private float mLastY = -1;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setGravity(Gravity.BOTTOM);
		mArrowImageView = findViewById(R.id.xlistview_header_arrow);
		mProgressBar = findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
		mHeaderViewHeight = findViewById(R.id.xlistview_header_content).getLayoutParams().height;
	}

	private void setState(int state) {
		mState = state;
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		mHintTextView.setText(state == STATE_NORMAL ? R.string.xlistview_header_hint_normal
				: state == STATE_READY ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_loading);
	}

	private void setVisiableHeight(int height) {
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		mContainer.setLayoutParams(lp);
	}

	private int getVisiableHeight() {
		return mContainer.getLayoutParams().height;
	}

	/**
	 * Follows a touch on the list, atTop telling whether its first row shows.
	 * @return true when the header was let go fully out: the list then calls onRefresh
	 */
	public boolean onListTouch(MotionEvent ev, boolean atTop) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (atTop && (getVisiableHeight() > 0 || deltaY > 0)) {
				setVisiableHeight((int) (deltaY / OFFSET_RADIO) + getVisiableHeight());
				if (mState != STATE_REFRESHING) {
					setState(getVisiableHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			boolean refresh = mState == STATE_READY;
			if (refresh) {
				setState(STATE_REFRESHING);
			}
			setVisiableHeight(mState == STATE_REFRESHING ? mHeaderViewHeight : 0);
			return refresh;
		}
		return false;
	}

	/** Whether the header is pulled out, so the list should stay at its top. */
	public boolean isPulled() {
		return getVisiableHeight() > 0;
	}

	public void stopRefresh() {
		if (mState == STATE_REFRESHING) {
			setState(STATE_NORMAL);
			setVisiableHeight(0);
		}
	}

	public void setRefreshTime(String time) {
		mTimeTextView.setText(time);
	}
}
