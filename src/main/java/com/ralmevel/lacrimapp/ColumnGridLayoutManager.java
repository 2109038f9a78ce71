package com.ralmevel.lacrimapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implementation of a layout manager laying out children in
 * a grid format, with each span containing exactly one column.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int columnCount;
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// If the view has no width yet, this defers the real calculation to a global layout
		// listener.
		setSpanCount(calculateSpanCount(columnCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Removes itself on its first callback, so each registration recalculates exactly once.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(RecyclerView aRecyclerView) {
			recyclerView = aRecyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(columnCount));
		}
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records the last span count; calculateSpanCount keeps it while the list has no width.
		columnCount = spanCount;
	}
	
	protected final int calculateSpanCount(int curSpanCount) {
		int result = curSpanCount;
		
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return result;
		
		if (recyclerView.getWidth() == 0) {
			ColumnLayoutListener listener = new ColumnLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			return result;
		}
		
		Context context = recyclerView.getContext();
		if (!ScreenUtils.isGridLayoutEnabled(context)) {
			return 1;
		}
		
		int availableWidth = recyclerView.getWidth();
		// Each column aims at the target grid width, whatever the current count.
		int targetClmWidth = ScreenUtils.getTargetGridWidth(context);
		
		int minDelta = Integer.MAX_VALUE;
		result = curSpanCount;
		int prevDelta = minDelta;
		// Tries 1 to 9 columns, so the count can drop as well as grow. Example: at width 1080 and
		// target 600, span 2 gives 540 (delta 60) and span 3 gives 360 (delta 240), so the loop
		// stops and 2 is kept.
		for (int i = 0; i < 9; ++i) {
			int spanCount = 1 + i;
			
			int curClmWidth = availableWidth / spanCount;
			
			int delta = Math.abs(curClmWidth - targetClmWidth);
			if (delta < minDelta) {
				minDelta = delta;
				result = spanCount;
			} else if (delta > prevDelta) {
				// This check assumes that the optimal span count 
				// is found stepwise, that is moving up or down 
				// the span count with fixed increments (-1 or +1 
				// in this case) and the optimal result -- that is, 
				// the result for which the delta between the actual 
				// and target column widths is always decreasing -- 
				// is reached when halting the iteration before 
				// reaching a higher or lower delta in the column 
				// width.
				break;
			}
			prevDelta = delta;
		}
		
		return result;
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
}
