package net.cyvolor.iam.tablet;

import net.cyvolor.iam.handset.HandsetBrowserActivity;

/**
 * The browser started on tablets; it runs the phone UI.
 */
public class TabletBrowserActivity extends HandsetBrowserActivity {
}
