/*
 * Defers filtering. performFiltering only shows the indicator and schedules a message, and the
 * main-looper Handler later runs the superclass filter with the latest text. onFilterComplete
 * hides the indicator again.
 */
package com.caltelor.assets.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * AutoCompleteTextView that filters only once typing has paused, and shows the loading indicator
 * while a filter is pending.
 */
public class HWDelayAutoCompleteTextView extends AutoCompleteTextView {

	private static final int MESSAGE_TEXT_CHANGED = 100;
	/**
	 * In milliseconds. E.g. typing "ab" and then "abc" within 750 ms filters only "abc", 750 ms
	 * after the last key.
	 */
	private static final int AUTOCOMPLETE_DELAY = 750;

	private ProgressBar mLoadingIndicator;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Calls the superclass directly, because this class's override would only schedule
			// another delay instead of filtering.
			HWDelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	public HWDelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingIndicator(ProgressBar progressBar) {
		mLoadingIndicator = progressBar;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.VISIBLE);
		}
		// Each keystroke restarts the delay, so only the last text is filtered.
		mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
	}

	@Override
	public void onFilterComplete(int count) {
		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.GONE);
		}
		// The indicator is hidden before the superclass shows the results, and without an
		// indicator the filtering works the same.
		super.onFilterComplete(count);
	}
}
