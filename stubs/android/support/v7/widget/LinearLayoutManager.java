// Stand-in for the Android support library: LinearLayoutManager for the stand-in RecyclerView's vertical rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	private int pendingPosition = RecyclerView.NO_POSITION;

	/**
	 * The context is unused, and there is no orientation, so rows always stack vertically, where
	 * the library also lays them out horizontally.
	 */
	public LinearLayoutManager(Context context) {
	}

	/** The first row wholly in view, or NO_POSITION. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return RecyclerView.NO_POSITION;
		}
		int top = recyclerView.getScrollY(), bottom = top + recyclerView.getHeight();
		for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
			View row = recyclerView.rows.getChildAt(i);
			int rowTop = recyclerView.rows.getTop() + row.getTop();
			if (rowTop >= top && rowTop + row.getHeight() <= bottom) {
				return i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	/** Brings the row to the top at the next layout. */
	public void scrollToPosition(int position) {
		pendingPosition = position;
		if (recyclerView != null) {
			recyclerView.requestLayout();
		}
	}

	@Override
	void onLayoutChildren() {
		if (pendingPosition >= 0 && pendingPosition < recyclerView.rows.getChildCount()) {
			recyclerView.scrollTo(0, recyclerView.rows.getTop() + recyclerView.rows.getChildAt(pendingPosition).getTop());
		}
		pendingPosition = RecyclerView.NO_POSITION;
	}
}
