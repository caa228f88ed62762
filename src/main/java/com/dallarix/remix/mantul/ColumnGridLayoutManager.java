package com.dallarix.remix.mantul;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * Held weakly and emptied on detach, when computeSpanCount returns spans unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef;

	// Listener that recomputes the span count once the view has been laid out and its width is known
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override public final void onGlobalLayout() {

			// Deprecated for Jelly bean, but required for older
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself so it runs once. Before API 16 only this form
				// exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	/**
	 * Constructor with required parameter spanCount (see {@link GridLayoutManager#GridLayoutManager(android.content.Context, int)}
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Sets the span count and updates the variable used to calculate the number of columns
	 *
	 * @param spanCount
	 */
	@Override public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Computed counts go to super.setSpanCount, so spanCount keeps the count set here.
		this.spanCount = spanCount;
	}

	/**
	 * Calculates the number of columns whose width is closest to the preferred width divided by the given spans.
	 * If no preferred width is set, the given spans are kept.
	 *
	 * @param spans number of spans the GridLayout was originally set to
	 * @return number of columns that best fit the window
	 */
	protected final int computeSpanCount(int spans) {

		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return spans;
		}
		// Width is 0 before the first layout, so the count is recomputed once a layout has sized
		// the view.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return spans;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.hasPreferredWidth(context)) {
			int availableWidth = recyclerView.getWidth();
			// spans must be positive, since 0 divides by zero here.
			int desiredWidth = ScreenUtils.getPreferredWidth(context) / spans;
			int numColumns = spans;
			int smallestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			// At most nine counts are tried, from spans to spans + 8, and the loop stops once the
			// difference grows. Example: preferred width 600 and spans 2 give desiredWidth 300.
			// With 1000 px, 2 columns differ by 200, 3 by 33 and 4 by 50, so the result is 3.
			for (int col = spans; col < spans + 9; col++) {
				int currentDiff = Math.abs(availableWidth / col - desiredWidth);
				if (currentDiff < smallestDiff) {
					smallestDiff = currentDiff;
					numColumns = col;
				}
				// If start getting further away from desired stop because it won't happen again
				else if (currentDiff > lastDiff) {
					break;
				}
				lastDiff = currentDiff;
			}
			return numColumns;
		} else {
			return spans;
		}
	}
}
