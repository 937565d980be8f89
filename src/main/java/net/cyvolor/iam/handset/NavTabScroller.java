package net.cyvolor.iam.handset;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabInfo;

/**
 * A horizontal row of the tab switcher's tab views.
 */
public class NavTabScroller extends HorizontalScrollView {

	private final LinearLayout container;
	private NavTabAdapter adapter;

	public NavTabScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
	}

	public void setAdapter(NavTabAdapter adapter) {
		this.adapter = adapter;
		// Each call registers one more observer, and it is never removed here.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				populate();
			}
		});
		populate();
	}

	private void populate() {
		// Every view is rebuilt on each change. Passing null as convertView means no view is
		// reused.
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			container.addView(adapter.getView(i, null, container));
		}
	}

	/**
	 * Removes the tab from the list and closes it in the browser; the switcher ends with the last
	 * tab.
	 */
	public void closeTab(NavTabView view) {
		// The child index is taken as the adapter position. This holds because populate adds one
		// view per item in adapter order.
		TabInfo tab = adapter.removeTab(container.indexOfChild(view));
		ApplicationManager.getInstance().getActivity().removeTab(tab.id);
		if (adapter.getCount() == 0) {
			((Activity) getContext()).finish();
		}
	}
}
