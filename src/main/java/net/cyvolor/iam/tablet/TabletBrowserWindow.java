package net.cyvolor.iam.tablet;

/**
 * The tablet window with its tab bar. There is no tablet UI: phones and tablets both run the
 * phone UI, so nothing implements this.
 */
public interface TabletBrowserWindow {
    TabBar getTabBar();

    interface TabBar {
        void refresh();
    }
}
