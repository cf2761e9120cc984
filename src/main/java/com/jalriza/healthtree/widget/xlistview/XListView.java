package com.jalriza.healthtree.widget.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalriza.healthtree.R;

/**
 * ListView with pull-down-to-refresh and load-more.
 * <p>
 * It always has one header row, the refresh header, so list positions are shifted by
 * getHeaderViewsCount(). Pulling the list down past the header's height and letting go starts a
 * refresh; the header stays open until stopRefresh. The footer row starts loading more when it
 * is tapped, when the list is pulled up past the footer, or, with setAutoLoadOnBottom(true), when
 * the user scrolls to the last row; stopLoadMore ends it. After setHasMore(false) the footer says
 * everything is loaded and loading more is not started until setHasMore(true).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Receives the refresh and load-more requests.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int HEADER_NORMAL = 0;
	private static final int HEADER_READY = 1;
	private static final int HEADER_REFRESHING = 2;

	private static final int FOOTER_NORMAL = 0;
	private static final int FOOTER_READY = 1;
	private static final int FOOTER_LOADING = 2;

	/** Pulled distance is the finger's distance divided by this. */
	private static final float OFFSET_RATIO = 1.8f;

	/** Pull-up distance, in dp, past which letting go loads more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private static final int SCROLL_DURATION = 400;

	private IXListViewListener mListener;

	private float mLastY = -1;

	private int mScrollState = SCROLL_STATE_IDLE;

	// header
	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private ValueAnimator mHeaderAnimator;

	// footer
	private LinearLayout mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mIsFooterReady = false;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;
	private boolean mHasMore = true;
	private boolean mAutoLoadOnBottom = false;
	private ValueAnimator mFooterAnimator;
	private int mPullLoadMoreDelta;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * context.getResources().getDisplayMetrics().density);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		setHeaderState(HEADER_NORMAL);
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canLoadMore()) {
					startLoadMore();
				}
			}
		});
		setFooterState(FOOTER_NORMAL);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, before the adapter, so it stays the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Turns pull-to-refresh on or off. The header row stays in the list either way.
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Turns load-more on or off. When off, the footer row is empty and has no height.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterContent.setVisibility(View.GONE);
		} else {
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(mPullLoading ? FOOTER_LOADING : FOOTER_NORMAL);
		}
	}

	/**
	 * Whether scrolling to the last row loads more by itself.
	 */
	public void setAutoLoadOnBottom(boolean autoLoad) {
		mAutoLoadOnBottom = autoLoad;
	}

	/**
	 * Whether there is more to load. When false the footer says all is loaded and no load-more is
	 * started.
	 */
	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		if (!mPullLoading) {
			setFooterState(FOOTER_NORMAL);
		}
	}

	/**
	 * Shows text in the footer until its state next changes.
	 */
	public void setFootHintText(String text) {
		mFooterHint.setText(text);
	}

	/**
	 * Ends a refresh: the header closes.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(HEADER_NORMAL);
			resetHeaderHeight();
		}
	}

	/**
	 * Ends a load-more: the footer shows its normal or all-loaded text again.
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(FOOTER_NORMAL);
		}
	}

	/**
	 * Ends both a refresh and a load-more.
	 */
	public void loadCompleted() {
		stopRefresh();
		stopLoadMore();
	}

	private boolean canLoadMore() {
		return mEnablePullLoad && mHasMore && !mPullLoading;
	}

	private void startLoadMore() {
		mPullLoading = true;
		setFooterState(FOOTER_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		switch (state) {
		case HEADER_READY:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(180);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderHint.setText(R.string.release_to_refresh);
			break;
		case HEADER_REFRESHING:
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.refreshing);
			break;
		default:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(0);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderHint.setText(R.string.pull_to_refresh);
			break;
		}
	}

	private void setFooterState(int state) {
		mFooterProgressBar.setVisibility(state == FOOTER_LOADING ? View.VISIBLE : View.GONE);
		if (state == FOOTER_LOADING) {
			mFooterHint.setText(R.string.loading);
		} else if (!mHasMore) {
			mFooterHint.setText(R.string.load_all);
		} else if (state == FOOTER_READY) {
			mFooterHint.setText(R.string.release_to_load);
		} else {
			mFooterHint.setText(R.string.pullup_to_load);
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		cancel(mHeaderAnimator);
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > mHeaderContent.getHeight() ? HEADER_READY : HEADER_NORMAL);
		}
		setSelection(0);
	}

	/**
	 * Closes the header, or, during a refresh, shrinks it to the content's height.
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		if (mPullRefreshing && height <= mHeaderContent.getHeight()) {
			return;
		}
		int target = mPullRefreshing ? mHeaderContent.getHeight() : 0;
		cancel(mHeaderAnimator);
		mHeaderAnimator = ValueAnimator.ofInt(height, target);
		mHeaderAnimator.setDuration(SCROLL_DURATION);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	private void updateFooterHeight(float delta) {
		cancel(mFooterAnimator);
		int margin = getFooterBottomMargin() + (int) delta;
		if (canLoadMore()) {
			setFooterState(margin > mPullLoadMoreDelta ? FOOTER_READY : FOOTER_NORMAL);
		}
		setFooterBottomMargin(margin);
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		if (margin == 0) {
			return;
		}
		cancel(mFooterAnimator);
		mFooterAnimator = ValueAnimator.ofInt(margin, 0);
		mFooterAnimator.setDuration(SCROLL_DURATION);
		mFooterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setFooterBottomMargin((Integer) animation.getAnimatedValue());
			}
		});
		mFooterAnimator.start();
	}

	private static void cancel(ValueAnimator animator) {
		if (animator != null) {
			animator.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// At the top: pulling down opens the header.
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// At the bottom: pulling up lifts the footer.
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& getHeaderVisibleHeight() > mHeaderContent.getHeight()) {
					mPullRefreshing = true;
					setHeaderState(HEADER_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				if (canLoadMore() && getFooterBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user loads more, and only when there are rows besides the header
		// and footer; layout passes report scrolls too, while the state is idle.
		if (mAutoLoadOnBottom && mScrollState != SCROLL_STATE_IDLE && canLoadMore()
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
