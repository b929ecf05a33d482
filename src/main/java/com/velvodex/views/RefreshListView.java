/*
 * Tracks a pull gesture on top of ListView's own touch handling. It drives a four-state header
 * through changeState, which sets the header's top padding, arrow, spinner and tip text.
 * onTouchEvent moves the state from DONE through PULL_TO_REFRESH and RELEASE_TO_REFRESH to
 * REFRESHING, and refreshFinish brings it back to DONE. firstItemIndex, fed by onScroll, is the
 * shared state that decides whether a gesture may start a pull.
 */
package com.velvodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvodex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表
 * 
 * A ListView whose row 0 is a pull header (listview_head), so item positions start at 1. Pulling
 * the list down at its top further than the header is tall and letting go calls
 * OnScrollRefreshListener.scrollRefresh(); the owner calls refreshFinish() when its load is done.
 * The owner is the list's OnScrollListener and passes each onScroll on, which tells this list
 * whether its top row is shown.
 */
public class RefreshListView extends ListView {

	public interface OnScrollRefreshListener {
		void scrollRefresh();
	}

	// 头部状态：完成、下拉、松开、刷新中
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// The header moves a third of the finger's way.
	private static final int RATIO = 3;

	private final String pullTip;
	private final String releaseTip;
	private final String refreshingTip;

	private View headView;
	private ImageView ivArrow;
	private ProgressBar pbRefresh;
	private TextView tvTips;
	private TextView tvLastUpdated;
	/**
	 * The header's natural height, measured once in the constructor. Both the hiding padding and
	 * the release threshold use it.
	 */
	private int headHeight;

	private int state = DONE;
	/**
	 * 0 means the header row is the first visible row, which is when a pull may begin.
	 */
	private int firstItemIndex;
	// Whether this gesture started (or arrived) with the top row shown, and where.
	private boolean isRecord;
	private float startY;

	private OnScrollRefreshListener refreshListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.listview_head, "下拉刷新", "松开刷新", "正在刷新...");
	}

	protected RefreshListView(Context context, AttributeSet attrs, int headLayout,
			String pullTip, String releaseTip, String refreshingTip) {
		super(context, attrs);
		this.pullTip = pullTip;
		this.releaseTip = releaseTip;
		this.refreshingTip = refreshingTip;

		headView = LayoutInflater.from(context).inflate(headLayout, null);
		ivArrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		pbRefresh = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tvTips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tvLastUpdated = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// measure(0, 0) passes UNSPECIFIED for both sides, which gives the header's natural height
		// before any layout.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		// The header is not selectable, so a tap on it reaches no OnItemClickListener.
		addHeaderView(headView, null, false);
		// Starting in DONE gives the header a top padding of -headHeight, which hides it above the
		// list.
		changeState(DONE);
	}

	public void setOnScrollRefreshListener(OnScrollRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	/**
	 * 刷新完成：收起头部，记下更新时间
	 */
	public void refreshFinish() {
		tvLastUpdated.setText("最近更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press lower in the list records nothing. The move branch below picks the
				// gesture up once scrolling brings the header row into view.
				if (firstItemIndex == 0) {
					isRecord = true;
					startY = event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isRecord && firstItemIndex == 0) {
					isRecord = true;
					startY = event.getY();
				}
				// Moves are ignored while REFRESHING, so a second pull cannot start another load
				// before refreshFinish.
				if (isRecord && state != REFRESHING) {
					// Example with a 60 px header: a finger 90 px down gives an offset of 30 and a
					// top padding of -30, so half the header shows and the state is
					// PULL_TO_REFRESH. A finger 180 px down gives an offset of 60, a padding of 0
					// and RELEASE_TO_REFRESH.
					int offset = (int) (event.getY() - startY) / RATIO;
					if (offset > 0) {
						// Keeps the list pinned at its top row while the header grows.
						setSelection(0);
						headView.setPadding(0, offset - headHeight, 0, 0);
						changeState(offset >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					} else if (state != DONE) {
						changeState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Letting go refreshes only from RELEASE_TO_REFRESH. A short pull collapses back
				// to DONE, and REFRESHING stays until refreshFinish.
				if (state == RELEASE_TO_REFRESH) {
					changeState(REFRESHING);
					refreshListener.scrollRefresh();
				} else if (state == PULL_TO_REFRESH) {
					changeState(DONE);
				}
				isRecord = false;
				break;
			}
		}
		// The list's own scrolling always sees the event as well, whether or not a pull is under
		// way.
		return super.onTouchEvent(event);
	}

	private void changeState(int newState) {
		state = newState;
		ivArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		pbRefresh.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		// The arrow points down while pulling and up once letting go would refresh.
		ivArrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tvTips.setText(releaseTip);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while loading.
			headView.setPadding(0, 0, 0, 0);
			tvTips.setText(refreshingTip);
			break;
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			tvTips.setText(pullTip);
			break;
		default:
			tvTips.setText(pullTip);
			break;
		}
	}
}
