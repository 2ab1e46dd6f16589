// Stand-in for the Android support library: RecyclerView as a scrolling column of the adapter's rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

/**
 * Every item gets its own row view and nothing is recycled, unlike the library, which keeps views
 * only for the rows on screen.
 */
public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;
	final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<>();
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// A layout hint of the real list; this one lays out every row, so nothing uses it.
	}

	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
		layout.recyclerView = this;
		requestLayout();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		bindRows();
	}

	/** Makes a row for each item (reusing the rows there are) and binds it. */
	@SuppressWarnings("unchecked")
	void bindRows() {
		int count = adapter == null ? 0 : adapter.getItemCount();
		while (holders.size() > count) {
			ViewHolder gone = holders.remove(holders.size() - 1);
			gone.position = NO_POSITION;
			rows.removeView(gone.itemView);
		}
		for (int i = 0; i < count; i++) {
			if (i == holders.size()) {
				// The view type is always 0; the library asks the adapter's getItemViewType.
				ViewHolder holder = adapter.onCreateViewHolder(this, 0);
				holders.add(holder);
				rows.addView(holder.itemView);
			}
			ViewHolder holder = holders.get(i);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutManager != null) {
			layoutManager.onLayoutChildren();
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/** Rebinds every row. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				// Rebinds at once, where the library leaves the rebinding to the next layout pass.
				recyclerView.bindRows();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The row's item position, or NO_POSITION when it shows none. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/** Places the rows; told after each layout of the list. */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;

		abstract void onLayoutChildren();
	}
}
