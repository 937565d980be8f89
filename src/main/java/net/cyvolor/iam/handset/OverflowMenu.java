/*
 * Shows a popup with back, forward and bookmark-star buttons above a list of text commands chosen
 * by login state. Its button and list handlers act on the BrowserUi's active tab or open other
 * activities, and most actions dismiss the popup. Bookmarks are added or deleted on the
 * ApplicationManager task executor, while the star icon is updated at once on the calling thread.
 * A SessionState is created lazily and reused for the login, configuration and URL checks.
 */
package net.cyvolor.iam.handset;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import net.cyvolor.iam.BookmarkHistoryActivity;
import net.cyvolor.iam.BrowserUi;
import net.cyvolor.iam.SettingsActivity;
import net.cyvolor.iam.database.AppDatabaseHelper;
import net.cyvolor.iam.database.BookmarkStore;
import net.cyvolor.iam.database.models.BookmarkItem;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabInfo;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.ui.Analytics;
import net.serverdata.connectid.R;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;

public class OverflowMenu extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener {

	private BrowserUi controller;
	private SessionState browserState;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton favoriteButton;

	/**
	 * Holds the star's current state, so the next press of the favorite button requests the
	 * opposite of it.
	 */
	private boolean favorite;

	private Context context;

	public OverflowMenu(Context context, BrowserUi controller) {
		super(context);
		this.context = context;
		this.controller = controller;
		setupViews();
	}

	private void setupViews() {

		// Outside touches and focus let a tap outside the popup or the back key dismiss it.
		setOutsideTouchable(true);
		setFocusable(true);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.overflow_menu_popup, null);
		setContentView(rootView);

		// Setup listview elements
		ListView options = (ListView) rootView.findViewById(R.id.options_list);
		// The two string arrays are read by position. onItemClick maps each position to an
		// OverflowMenuItem code, so both arrays must list their entries in the enum's order 0 to 5
		// (for example, row 3 means BOOKMARKS).
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_1, android.R.id.text1,
				context.getResources().getStringArray(getBrowserState().isLoggedIn()
						? R.array.url_bar_menu_logged_in
				        : R.array.url_bar_menu_logged_out));
		options.setAdapter(arrayAdapter);
		options.setOnItemClickListener(this);

		// Setup imagebuttons
		backButton = (ImageButton) rootView.findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		// Each button starts disabled and is enabled, with its arrow icon, only when the active
		// tab's history allows that step. The active tab must be non-null here.
		backButton.setEnabled(false);

		if (controller.getActiveTab().canGoBack()) {
			backButton.setEnabled(true);
			backButton.setImageResource(R.drawable.arrow_back);
		}

		forwardButton = (ImageButton) rootView.findViewById(R.id.button_forward);
		forwardButton.setOnClickListener(this);
		forwardButton.setEnabled(false);

		if (controller.getActiveTab().canGoForward()) {
			forwardButton.setEnabled(true);
			forwardButton.setImageResource(R.drawable.arrow_forward);
		}

		favoriteButton = (ImageButton) rootView.findViewById(R.id.favorite);
		favoriteButton.setOnClickListener(this);
		favoriteButton.setEnabled(true);

		// The star starts from a synchronous BookmarkStore lookup of the active tab's URL.
		updateFavoriteIcon(isBookmarked());
	}

	@Override
	public void onClick(View v) {
		// Back and forward navigate and then close the popup. The star toggles the bookmark and
		// leaves the popup open. Any other view only dismisses it.
		if (v == backButton) {
			controller.getActiveTab().goBack();
			dismiss();
		} else if (v == forwardButton) {
			controller.getActiveTab().goForward();
			dismiss();
		} else if (v == favoriteButton) {
			toggleBookmark(!favorite);
		} else {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside 0 to 5 give null, which skips the switch but still dismisses the
		// popup.
		OverflowMenuItem command = OverflowMenuItem.fromCode(position);

		if (command != null) {
			switch (command) {
				// When configured and already on the dashboard, home opens in a new tab only if
				// the home URL does not end with the home suffix. On any other page, it opens only
				// if the current URL does not already contain the home URL.
				case HOME:
					if (getBrowserState().isConfigured()) {
						String home = getBrowserState().getHomeUrl();
						String dashboardUrl = getBrowserState().getDashboardUrl();
						if (controller.getActiveTab().getUrl().contains(dashboardUrl)) {
							if (!home.endsWith(getBrowserState().getHomeSuffix())) {
								controller.openInNewTab(home);
							}
						} else if (!controller.getActiveTab().getUrl().contains(home)) {
							controller.openInNewTab(home);
						}
					} else {
						controller.openInNewTab(getBrowserState().getDefaultUrl());
					}
					Analytics.logEvent("Open home page");
					break;
				case DASHBOARD:
					// When logged in, the first tab whose URL contains the dashboard URL is
					// switched to. Only when no such tab exists does the current tab load the
					// dashboard, after its preview is captured. Every branch logs "Open login
					// page".
					if (getBrowserState().isConfigured() && getBrowserState().isLoggedIn()) {
						String dashboardUrl = getBrowserState().getDashboardUrl();
						if (!controller.getActiveTab().getUrl().contains(dashboardUrl)) {
							boolean found = false;
							for (TabInfo tab : controller.getTabs()) {
								if (tab.url.contains(dashboardUrl)) {
									controller.switchToTab(tab.id.intValue());
									found = true;
									break;
								}
							}
							if (!found) {
								controller.getActiveTab().captureTabPreview();
								controller.loadUrl(dashboardUrl);
							}
						}
					} else if (getBrowserState().isConfigured()) {
						String url =  getBrowserState().getLoginUrl();
						if (!controller.getActiveTab().getUrl().contains(url)) {
							controller.openInNewTab(url);
						}
					} else {
						controller.openInNewTab(getBrowserState().getDefaultUrl());
					}
					Analytics.logEvent("Open login page");
					break;
				case HISTORY:
					Intent historyIntent = new Intent(controller.getBrowserHost(), BookmarkHistoryActivity.class);
					historyIntent.putExtra("fragment", 0);
					controller.getBrowserHost().startActivity(historyIntent);
					break;
				case BOOKMARKS:
					Intent bookmarksIntent = new Intent(controller.getBrowserHost(), BookmarkHistoryActivity.class);
					bookmarksIntent.putExtra("fragment", 1);
					controller.getBrowserHost().startActivity(bookmarksIntent);
					break;
				case SETTINGS:
					controller.getBrowserHost().startActivity(new Intent(controller.getBrowserHost(), SettingsActivity.class));
					break;
				case LOGOUT:
					// When logged in, this marks the app inactive through updateActiveState(false,
					// false). Otherwise the item acts as a login request and opens the login or
					// default URL unless the active tab already shows it.
					if (getBrowserState().isLoggedIn()) {
						ApplicationManager.getInstance().updateActiveState(false, false);
						Analytics.logLogout();
					} else {
						String loginUrl = getBrowserState().isConfigured()
								? controller.getState().getLoginUrl()
				                : controller.getState().getDefaultUrl();
						if (!controller.getActiveTab().getUrl().contains(loginUrl)) {
							controller.openInNewTab(loginUrl);
						}
						Analytics.logLoginRequested();
					}
					break;
			}
		}
		// Runs after every item, including an unknown position.
		dismiss();
	}

	private void updateFavoriteIcon(boolean isBookmarked) {
		favorite = isBookmarked;
		if (favorite) {
			favoriteButton.setImageResource(R.drawable.star_selected);
		} else {
			favoriteButton.setImageResource(R.drawable.star);
		}
	}

	/**
	 * Nothing happens, and the star keeps its state, when there is no active tab or its title or
	 * URL is empty. The title, URL and favicon are copied into finals before the background task
	 * runs, so a later navigation does not change what gets saved.
	 */
	protected void toggleBookmark(final boolean add) {
		TabView activeTab = controller.getActiveTab();
		if (activeTab != null) {
			final String title = activeTab.getTitle();
			final String url = activeTab.getUrl();
			final String favicon = activeTab.getFavIconUrl();
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
				updateFavoriteIcon(add);
				ApplicationManager.getInstance().getTaskExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if (add) {
							BookmarkItem bookmark = new BookmarkItem(title, url, favicon);
							BookmarkStore.saveBookmark(bookmark);
							Analytics.logEvent("Bookmark add");
						} else {
							Cupboard cupboard = CupboardFactory.cupboard();
							SQLiteDatabase database = AppDatabaseHelper.openWritableDatabase();

							// This deletes every bookmark row whose url equals the page URL, so
							// duplicates are removed together.
							cupboard.withDatabase(database).delete(BookmarkItem.class, "url == ?", url);
							Analytics.logEvent("Bookmark delete");
						}
					}
				});
			}
		}
	}

	/**
	 * Returns false when there is no active tab or its URL is empty.
	 */
	protected boolean isBookmarked() {
		TabView activeTab = controller.getActiveTab();
		if (activeTab != null) {
			String url = activeTab.getUrl();
			if (!TextUtils.isEmpty(url)) {
				return BookmarkStore.isBookmarked(url);
			}
		}
		return false;
	}

	protected SessionState getBrowserState()
	{
		// The first call creates the instance, and later calls return the same one.
		if (browserState == null) {
			browserState = new SessionState();
		}

		return browserState;
	}
}
