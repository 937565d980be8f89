package net.cyvolor.iam.handset;

import android.os.Bundle;

import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.ui.BaseActivity;
import net.serverdata.connectid.R;

/**
 * The tab switcher: lists the browser's tabs with their previews. A chosen tab goes back as
 * result 3 (see NavTabAdapter).
 */
public class NavTabActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_tab_activity);
		// The layout must hold a NavTabScroller with this id, or the cast or the next call fails.
		NavTabScroller scroller = (NavTabScroller) findViewById(R.id.nav_tab_scroller);
		// The tabs come from the activity ApplicationManager holds, so the browser activity must
		// still exist here.
		scroller.setAdapter(new NavTabAdapter(this, scroller,
				ApplicationManager.getInstance().getActivity().getTabs()));
	}
}
