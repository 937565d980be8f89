package net.cyvolor.iam.handset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyvolor.iam.data.UrlUtils;
import net.serverdata.connectid.R;

/**
 * The phone's navigation bar: the URL field, the tab count button that opens the tab switcher,
 * and the overflow menu button.
 */
public class NavigationBarPhone extends LinearLayout {

	/** Request code of the tab switcher. */
	static final int REQUEST_TAB_SWITCHER = 2;

	/**
	 * Transitions only go normal to focused (on focus) to edited (on a text change). resetState is
	 * the only way back to normal.
	 */
	private static final int STATE_NORMAL = 0;
	static final int STATE_FOCUSED = 1;
	static final int STATE_EDITED = 2;

	private PhoneBrowserUi ui;
	private EditText urlField;
	private TabsSwitcherButtonView tabsButton;
	private View overflowButton;
	private String url;
	private int state = STATE_NORMAL;

	public NavigationBarPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.nav_bar_phone_content, this);

		urlField = (EditText) findViewById(R.id.url);
		tabsButton = (TabsSwitcherButtonView) findViewById(R.id.tabs_button);
		overflowButton = findViewById(R.id.overflow_button);
		// The bar takes the focus the URL field gives up, so the field is not focused again at once.
		setFocusableInTouchMode(true);

		urlField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A field that is already edited keeps that state when it regains focus.
				if (hasFocus && state == STATE_NORMAL) {
					state = STATE_FOCUSED;
				}
			}
		});
		urlField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text set while the state is normal never counts as an edit. This covers setUrl
				// and resetState.
				if (state == STATE_FOCUSED) {
					state = STATE_EDITED;
				}
			}
		});
		urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Read before resetState, which overwrites the field with the stored URL.
				String typed = UrlUtils.normalizeUrlWithSearch(v.getText().toString());
				resetState();
				ui.loadUrl(typed);
				// Returning true consumes every editor action, including plain Enter key events.
				return true;
			}
		});
		tabsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).startActivityForResult(
						new Intent(getContext(), NavTabActivity.class), REQUEST_TAB_SWITCHER);
			}
		});
		overflowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new OverflowMenu(getContext(), ui).showAsDropDown(overflowButton);
			}
		});
	}

	public void setUi(PhoneBrowserUi ui) {
		this.ui = ui;
	}

	/**
	 * Shows the URL unless the user is typing in the field.
	 */
	public void setUrl(String url) {
		// Kept even while the user types, so resetState can show it again.
		this.url = url;
		if (state == STATE_NORMAL) {
			urlField.setText(url);
		}
	}

	public void updateTabCount() {
		// setUi must have been called first, or ui is null here.
		tabsButton.setTabsNumber(ui.getTabCount());
	}

	public void onLoadingStarted() {
		// The bar has no stop or reload button; the progress bar shows the load.
	}

	public void onLoadingFinished() {
	}

	/**
	 * 0 normal, 1 URL field focused, 2 URL edited.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Leaves the URL field and shows the current URL again.
	 */
	public void resetState() {
		// The state goes back to normal before setText below, so the text watcher does not mark
		// the restored URL as an edit.
		state = STATE_NORMAL;
		urlField.clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
		}
		urlField.setText(url);
	}
}
