/*
 * Inflates the nav_tab_view layout into itself and keeps references to the title text, close
 * button, title bar and preview image. setData shows the tab's display title and, when the tab has
 * a preview bitmap, shows that bitmap with the raw title as its content description. A click
 * listener set on this view goes to its child views, and isCloseButton, isTitleBar and isTabIcon
 * let that one listener tell by identity which child was tapped.
 */
package net.cyvolor.iam.handset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyvolor.iam.state.TabInfo;
import net.serverdata.connectid.R;

public class NavTabView extends LinearLayout {

    /**
     * This field is package-visible, unlike the other child references.
     */
    ImageView tabIcon;
    private ViewGroup mainContainer;
    private TextView titleView;
    private ImageView closeButton;
    private View titleBar;
    private OnClickListener clickListener;

    public NavTabView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.nav_tab_view, this);

        mainContainer = (ViewGroup) findViewById(R.id.main);
        closeButton = (ImageView) findViewById(R.id.closetab);
        titleView = (TextView) findViewById(org.xwalk.core.R.id.title);
        titleBar = findViewById(R.id.titlebar);
        tabIcon = (ImageView) findViewById(R.id.tab_view);
    }

    public boolean isCloseButton(View view) {
        return view == closeButton;
    }

    public boolean isTitleBar(View view) {
        return view == titleBar;
    }

    public boolean isTabIcon(View view) {
        return view == tabIcon;
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Resource id 0 means no drawable, so the title is padded left by the drawable padding to keep
     * its indent. With an icon, the padding is dropped because the drawable supplies the gap.
     */
    private void setTitleIcon(int icon) {
        if (icon == 0) {
            titleView.setPadding(titleView.getCompoundDrawablePadding(), 0, 0, 0);
        } else {
            titleView.setPadding(0, 0, 0, 0);
        }
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    public void setData(TabInfo tab) {
        if (tab != null) {
            setTitle(tab.getDisplayTitle());
            // Without a preview, the image view keeps whatever the layout gives it.
            if (tab.preview != null) {
                tabIcon.setImageBitmap(tab.preview);
                tabIcon.setContentDescription(tab.title);
            }
        }
    }

    /**
     * super is not called, so the root layout gets no listener. Only the title bar, the close
     * button and, when it was found, the preview image report clicks.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        titleBar.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        if (tabIcon != null) {
            tabIcon.setOnClickListener(clickListener);
        }
    }
}
