/*
 * The header's top padding grows with the pull. Its text follows a state that goes from idle to
 * pulling, to release to refresh, to refreshing, and back to idle. A touch only counts as a pull
 * while the list shows its first row. Every touch still reaches ListView, so scrolling keeps
 * working.
 */
package com.solrebex.gamecenter.widgets.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.entities.LoadZipActionType;

/**
 * A list whose first row is a header that shows the refresh state, so item positions start at 1.
 * A pull down at the top of the list, let go past the threshold, refreshes; the owner ends the
 * refresh with onRefreshComplete.
 */
public class PullToRefreshView extends ListView {
	private static final int IDLE = 0, PULLING = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
	/**
	 * Both values are in dp and become pixels in the constructor; at density 2 the threshold is
	 * 120 px.
	 */
	private static final int THRESHOLD_DP = 60, PADDING_DP = 12;

	public interface OnRefreshListener {
		void onRefresh(int which);
	}

	private final TextView mHeader;
	private final int mThreshold, mPadding;
	private OnRefreshListener mOnRefreshListener;
	private LoadZipActionType mRefreshType;
	private int mState;
	/**
	 * -1 means no pull is being tracked for the current gesture.
	 */
	private float mDownY = -1;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mThreshold = (int) (THRESHOLD_DP * density);
		mPadding = (int) (PADDING_DP * density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		// The header is added as not selectable, so it is never clickable and the first item sits
		// at position 1.
		addHeaderView(mHeader, null, false);
		setState(IDLE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void initRefreshType(LoadZipActionType type) {
		mRefreshType = type;
	}

	/**
	 * Shows the refreshing state and asks the listener to refresh.
	 */
	public void initRefresh(int which) {
		setState(REFRESHING, 0);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(which);
		}
	}

	public void onRefreshComplete(int which) {
		setState(IDLE, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that starts mid-list begins counting from the move on which the top
				// row comes into view.
				if (mDownY < 0 && getFirstVisiblePosition() == 0) {
					mDownY = ev.getY();
				}
				// The pull is half the finger's travel: down at y 10 and a move to 600 gives 295,
				// past a 120 px threshold.
				int pull = (int) (ev.getY() - mDownY) / 2;
				// Once a pull is under way, moving back up keeps updating it with the extra
				// padding held at zero. A refresh in progress ignores moves.
				if (mDownY >= 0 && mState != REFRESHING && (pull > 0 || mState != IDLE)) {
					setState(pull > mThreshold ? RELEASE_TO_REFRESH : PULLING, Math.max(pull, 0));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Letting go past the threshold refreshes; a shorter pull falls back to idle.
				if (mState == RELEASE_TO_REFRESH) {
					initRefresh(0);
				} else if (mState == PULLING) {
					setState(IDLE, 0);
				}
				mDownY = -1;
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int state, int pull) {
		mState = state;
		mHeader.setPadding(0, mPadding + pull, 0, mPadding);
		mHeader.setText(state == REFRESHING ? R.string.refreshing
				: state == RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
	}
}
