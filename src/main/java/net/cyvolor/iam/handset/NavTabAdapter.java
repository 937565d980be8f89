/*
 * Backs a list-style adapter view with the given list of TabInfo and builds one NavTabView for
 * each position. Tapping a tab's close button passes that view to the NavTabScroller. Tapping its
 * title bar or preview image returns the tab id to the calling activity with result code 3 and
 * finishes that activity. The list passed to the constructor is used directly, so removeTab
 * changes the caller's list too.
 */
package net.cyvolor.iam.handset;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.cyvolor.iam.state.TabInfo;

public class NavTabAdapter extends BaseAdapter {

    private Activity activity;
    private NavTabScroller scroller;
    private List<TabInfo> tabs;

    @Override
    public Object getItem(int index) {
        return getTab(index);
    }

    public NavTabAdapter(Activity activity, NavTabScroller horizontalNavTabScrollView, List<TabInfo> tabs) {
        this.activity = activity;
        this.scroller = horizontalNavTabScrollView;
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    public TabInfo getTab(int index) {
        return tabs.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow positions and shift when an earlier tab is
        // removed.
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewgroup) {
        // A new view is inflated on every call, and the view argument passed in is not reused.
        final NavTabView navTab = new NavTabView(activity);
        final TabInfo tab = getTab(index);
        navTab.setData(tab);
        navTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the child view that was tapped, and NavTabView's identity
                // checks tell the close button apart from the title bar and the preview image.
                if (navTab.isCloseButton(v)) {
                    scroller.closeTab(navTab);
                } else if (navTab.isTitleBar(v) || navTab.isTabIcon(v)) {
                    Intent resultData = new Intent();
                    // The caller reads the chosen tab from the "switch_tab_bundle" extra once this
                    // activity finishes with result code 3.
                    resultData.putExtra("switch_tab_bundle", tab.id);
                    activity.setResult(3, resultData);
                    activity.finish();
                }
            }
        });
        return navTab;
    }

    /**
     * List.remove throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
     * notifyDataSetChanged then makes the attached view rebuild its rows from the shortened list.
     */
    public TabInfo removeTab(int index) {
        TabInfo result = tabs.remove(index);
        notifyDataSetChanged();
        return result;
    }
}
