package net.cyvolor.iam.handset;

import net.cyvolor.iam.BrowserHost;

/**
 * The launcher activity: the browser with the phone UI.
 */
public class HandsetBrowserActivity extends BrowserHost {
}
