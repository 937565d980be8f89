/*
 * Maps overflow-list positions 0 to 5 to menu commands. fromCode scans the values in order and
 * returns null for any other code.
 */
package net.cyvolor.iam.handset;

public enum OverflowMenuItem {
	HOME(0),
	DASHBOARD(1),
	HISTORY(2),
	BOOKMARKS(3),
	SETTINGS(4),
	LOGOUT(5);

	private int code;

	private OverflowMenuItem(int code)
	{
		this.code = code;
	}

	public static OverflowMenuItem fromCode(int code) {
		OverflowMenuItem[] list = OverflowMenuItem.values();
		for (OverflowMenuItem item: list) {
			if (item.code == code) {
				return item;
			}
		}
		return null;
	}
}
