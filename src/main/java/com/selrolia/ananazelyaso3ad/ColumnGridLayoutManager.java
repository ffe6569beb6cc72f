package com.selrolia.ananazelyaso3ad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that picks a span count whose column width best matches the reference width divided by the
 * current count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so that a detached RecyclerView is not kept alive; it is reset on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Recalculate span count according to available width of recycler view
	 * @param currentSpanCount Current number of columns/rows
	 * @return Number of columns/rows that match best calculated width
	 */
	protected final int calculateSpanCount(int currentSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return currentSpanCount;
		}

		// Width is 0 before the first layout, so the calculation is deferred to a one-shot layout
		// listener.
		if (recyclerView.getWidth() == 0) {
			// Not laid out yet: recalculate span count once layout is done
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return currentSpanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context)) {
			// Calculate span count by matching column to column width
			int bestSpanCount = 0;
			int bestDiff = Integer.MAX_VALUE;
			int oldDiff = Integer.MAX_VALUE;
			int recyclerViewWidth = recyclerView.getWidth();
			// currentSpanCount must be at least 1. Example: reference 1080 with 2 spans gives a
			// target of 540. At width 1600, 2 spans differ by 260, 3 by 7, and 4 by 140; the
			// difference rises, so the loop stops and 3 is chosen.
			int columnWidth = ScreenUtils.getReferenceWidth(context) / currentSpanCount;
			// Tries only the current count up to current + 8 and never a smaller count. It stops
			// once the difference starts growing.
			for (int i = 0; i < 9; i++) {
				int spanCount = currentSpanCount + i;
				int newDiff = Math.abs((recyclerViewWidth / spanCount) - columnWidth);
				if (newDiff < bestDiff) {
					bestDiff = newDiff;
					bestSpanCount = spanCount;
				} else if (newDiff > oldDiff) {
					break;
				}
				oldDiff = newDiff;
			}
			return (bestSpanCount == 0 ? currentSpanCount : bestSpanCount);
		} else {
			return currentSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler views) {
		super.onDetachedFromWindow(recyclerView, views);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the count that was asked for, so that every recalculation starts from it and not
		// from a count that an earlier one chose.
		this.spanCount = spanCount;
	}

	/**
	 * Listener for global layout updates on RecyclerView
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Remove self as global layout listener
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Recalculate span count
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
