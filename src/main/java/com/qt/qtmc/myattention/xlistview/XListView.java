package com.qt.qtmc.myattention.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;

/**
 * A ListView that refreshes when pulled down at its top (header xlistview_header) and loads more
 * when its footer (xlistview_footer) is pulled up at the bottom or clicked. The header is row 0,
 * so item positions start at 1.
 */
public class XListView extends ListView {
	/** How far the footer must be pulled up to load more when let go. */
	private final static int PULL_LOAD_MORE_DELTA = 50;
	private final static float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;
	private XListViewHeader mHeaderView;
	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mFooterShown = true;
	private boolean mPullLoading;
	private int mFooterPull;
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new XListViewHeader(context);
		addHeaderView(mHeaderView, null, false);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		showFooter();
	}

	/** The footer shows only while loading more is enabled and it is not gone. */
	private void showFooter() {
		mFooterContent.setVisibility(mEnablePullLoad && mFooterShown ? View.VISIBLE : View.GONE);
	}

	private void setFooterState(boolean ready) {
		mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(mPullLoading ? View.GONE : View.VISIBLE);
		mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	private void setFooterPull(int pull) {
		mFooterPull = Math.max(pull, 0);
		mFooterContent.setPadding(0, 0, 0, mFooterPull);
		setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA);
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || !mFooterShown || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(false);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		showFooter();
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		mHeaderView.stopRefresh();
	}

	public void stopLoadMore() {
		mPullLoading = false;
		setFooterState(false);
	}

	public void setRefreshTime(String time) {
		mHeaderView.setRefreshTime(time);
	}

	/** Hides the footer, so nothing loads more until visibleFooterView(). */
	public void goneFooterView() {
		mFooterShown = false;
		showFooter();
	}

	public void visibleFooterView() {
		mFooterShown = true;
		showFooter();
	}

	/**
	 * Everything is loaded: ends a pending load and hides the footer. Unlike
	 * removeFooterView(View) it stays in the list, so visibleFooterView() shows it again.
	 */
	public void removeFooterView() {
		stopLoadMore();
		goneFooterView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHeaderView.onListTouch(ev, getFirstVisiblePosition() == 0) && mListViewListener != null) {
			mListViewListener.onRefresh();
		}
		if (mHeaderView.isPulled()) {
			setSelection(0);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullLoad && mFooterShown && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1 && (mFooterPull > 0 || deltaY < 0)) {
				setFooterPull(mFooterPull - (int) (deltaY / OFFSET_RADIO));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			boolean load = mFooterPull > PULL_LOAD_MORE_DELTA;
			setFooterPull(0);
			if (load) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * What the list asks of its screen: reload when pulled down, load the next page when pulled up.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
