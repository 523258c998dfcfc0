/*
 * Touch moves are read in dispatchTouchEvent before any child sees them, divided by the resistance
 * and stored as pull distances (pullDownY positive, pullUpY negative). requestLayout then makes
 * onLayout shift the head, content and footer by the sum of the two. A single state field drives
 * the texts and icons through changeState and decides which gestures are accepted: a load blocks
 * pulling down and a refresh blocks pulling up. The views are found lazily by initViews, which
 * inflation, attaching, measuring and both finish calls run first, so the content must be in place
 * as the first child by then.
 */
package com.teltetec.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.aswear.R;

/**
 * Holds one content view (its only child in the layout) between a refresh head above it and a
 * load-more footer below it. Pulling the content down while it is scrolled to its top shows the
 * head; released past the head's height it calls onRefresh and keeps the head shown until
 * refreshFinish. Pulling up while the content is scrolled to its end does the same with the footer
 * and onLoadMore, until loadmoreFinish. The finish calls show the result for a moment, then hide.
 */
public class PullToRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private static final int SUCCEED = 0;
	/**
	 * One state is shared by head and footer, so a refresh and a load can never run at the same
	 * time.
	 */
	private static final int INIT = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2, RELEASE_TO_LOAD = 3, LOADING = 4, DONE = 5;
	/**
	 * For example, a 100-pixel finger move adds 50 pixels of pull.
	 */
	private static final float RESISTANCE = 2;		// finger travel per pixel of pull
	private static final long RESULT_SHOW_TIME = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRefreshListener listener;
	private int state = INIT;
	/**
	 * The sum of the two pulls is the content's offset from the top in onLayout.
	 */
	private float pullDownY = 0, pullUpY = 0;
	/**
	 * This is the Y of the previous event, so each move adds only its own step.
	 */
	private float lastY;
	private View headView, contentView, loadMoreView;
	private View pullIcon, refreshingIcon, pullUpIcon, loadingIcon;
	private ImageView stateImage, loadStateImage;
	private TextView stateText, loadStateText;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	/** Ends a refresh: result 0 shows success, another value failure; then the head hides. */
	public void refreshFinish(int refreshResult) {
		initViews();
		refreshingIcon.setVisibility(View.GONE);
		stateImage.setVisibility(View.VISIBLE);
		if (refreshResult == SUCCEED) {
			stateText.setText(R.string.refresh_succeed);
			stateImage.setImageResource(R.drawable.refresh_succeed);
		} else {
			stateText.setText(R.string.refresh_fail);
			stateImage.setImageResource(R.drawable.refresh_failed);
		}
		finish();
	}

	/** Ends a load: result 0 shows success, another value failure; then the footer hides. */
	public void loadmoreFinish(int loadResult) {
		initViews();
		loadingIcon.setVisibility(View.GONE);
		loadStateImage.setVisibility(View.VISIBLE);
		if (loadResult == SUCCEED) {
			loadStateText.setText(R.string.load_succeed);
			loadStateImage.setImageResource(R.drawable.load_succeed);
		} else {
			loadStateText.setText(R.string.load_fail);
			loadStateImage.setImageResource(R.drawable.load_failed);
		}
		finish();
	}

	private void finish() {
		// DONE has no case in changeState, so the texts and icons stay as the finish call set
		// them.
		changeState(DONE);
		// After the delay both pulls are zeroed and the layout is redone, so the head or footer
		// leaves the screen in one step and the labels reset.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullDownY = 0;
				pullUpY = 0;
				changeState(INIT);
				requestLayout();
			}
		}, RESULT_SHOW_TIME);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initViews();
	}

	/** Takes the first child as the content and adds the head and the footer around it, once. */
	private void initViews() {
		// headView marks that setup is done, so the head and footer are added only once however
		// many of the callers run.
		if (headView != null) {
			return;
		}
		// This is read before the head is inserted at index 0, so it is the layout's own first
		// child; afterwards the content sits at index 1.
		contentView = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headView = inflater.inflate(R.layout.refresh_head, this, false);
		loadMoreView = inflater.inflate(R.layout.load_more, this, false);
		addView(headView, 0);
		addView(loadMoreView);
		pullIcon = headView.findViewById(R.id.pull_icon);
		refreshingIcon = headView.findViewById(R.id.refreshing_icon);
		stateText = (TextView) headView.findViewById(R.id.state_tv);
		stateImage = (ImageView) headView.findViewById(R.id.state_iv);
		pullUpIcon = loadMoreView.findViewById(R.id.pullup_icon);
		loadingIcon = loadMoreView.findViewById(R.id.loading_icon);
		loadStateText = (TextView) loadMoreView.findViewById(R.id.loadstate_tv);
		loadStateImage = (ImageView) loadMoreView.findViewById(R.id.loadstate_iv);
		changeState(INIT);
	}

	private void changeState(int to) {
		state = to;
		switch (state) {
		// INIT resets both head and footer, so finishing one also restores the other's labels.
		case INIT:
			stateImage.setVisibility(View.GONE);
			stateText.setText(R.string.pull_to_refresh);
			pullIcon.setRotation(0);
			pullIcon.setVisibility(View.VISIBLE);
			refreshingIcon.setVisibility(View.GONE);
			loadStateImage.setVisibility(View.GONE);
			loadStateText.setText(R.string.pullup_to_load);
			pullUpIcon.setRotation(0);
			pullUpIcon.setVisibility(View.VISIBLE);
			loadingIcon.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			stateText.setText(R.string.release_to_refresh);
			pullIcon.setRotation(180);
			break;
		case REFRESHING:
			pullIcon.setVisibility(View.GONE);
			refreshingIcon.setVisibility(View.VISIBLE);
			stateText.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateText.setText(R.string.release_to_load);
			pullUpIcon.setRotation(180);
			break;
		case LOADING:
			pullUpIcon.setVisibility(View.GONE);
			loadingIcon.setVisibility(View.VISIBLE);
			loadStateText.setText(R.string.loading);
			break;
		}
	}

	/**
	 * This is the head's measured height, so it is zero until the first measure.
	 */
	private float refreshDist() {
		return headView.getMeasuredHeight();
	}

	private float loadmoreDist() {
		return loadMoreView.getMeasuredHeight();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Before initViews has run there is nothing to pull, so events pass to the children
		// unchanged.
		if (contentView == null) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			// A pull down continues while one is shown. It starts only when no pull up is shown,
			// the finger moves down, no load runs and the content cannot scroll further up.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && state != LOADING && !contentView.canScrollVertically(-1))) {
				// The clamp at zero means that moving back up past the start ends the pull instead
				// of turning into a pull up.
				pullDownY = Math.max(0, pullDownY + dy / RESISTANCE);
				// Only these two states swap on the threshold, so during a refresh or the result
				// display the head moves but keeps its labels.
				if (state == INIT || state == RELEASE_TO_REFRESH) {
					// For example, with a 60-pixel head, 120 pixels of finger travel make
					// pullDownY 60 and arm the refresh.
					changeState(pullDownY >= refreshDist() ? RELEASE_TO_REFRESH : INIT);
				}
			} else if (pullUpY < 0 || (dy < 0 && state != REFRESHING && !contentView.canScrollVertically(1))) {
				pullUpY = Math.min(0, pullUpY + dy / RESISTANCE);
				if (state == INIT || state == RELEASE_TO_LOAD) {
					changeState(-pullUpY >= loadmoreDist() ? RELEASE_TO_LOAD : INIT);
				}
			}
			// While either pull is non-zero, the move is consumed here and the layout is redone
			// with the new offset.
			if (pullDownY > 0 || pullUpY < 0) {
				requestLayout();
				// the content does not scroll while it is being pulled
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The listener fires only from an armed state; a release short of the threshold stays
			// in INIT and the pull springs back to zero.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (listener != null) {
					listener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (listener != null) {
					listener.onLoadMore(this);
				}
			}
			// a running refresh or load keeps its head or footer shown, the rest springs back
			pullDownY = state == REFRESHING || (state == DONE && pullDownY > 0) ? refreshDist() : 0;
			// A release during the result display keeps the head or footer at full height until
			// the delayed reset in finish.
			pullUpY = state == LOADING || (state == DONE && pullUpY < 0) ? -loadmoreDist() : 0;
			requestLayout();
			break;
		}
		// All other events still reach the children, and returning true keeps the rest of the
		// gesture coming to this layout.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		initViews();
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		// The head and footer are measured at their natural height, which sets the pull distances,
		// while the content fills the whole layout.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int exactW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		headView.measure(exactW, unspecified);
		loadMoreView.measure(exactW, unspecified);
		if (contentView != null) {
			contentView.measure(exactW, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		// The offset is positive when pulled down and negative when pulled up; for example,
		// pullUpY -40 puts the content 40 pixels above the top with the footer right below it.
		int top = (int) (pullDownY + pullUpY);
		// The head sits directly above the content, so at rest it is hidden above the top edge.
		headView.layout(0, top - headView.getMeasuredHeight(), w, top);
		int contentBottom = top;
		if (contentView != null) {
			contentBottom = top + contentView.getMeasuredHeight();
			contentView.layout(0, top, w, contentBottom);
		}
		loadMoreView.layout(0, contentBottom, w, contentBottom + loadMoreView.getMeasuredHeight());
	}
}
