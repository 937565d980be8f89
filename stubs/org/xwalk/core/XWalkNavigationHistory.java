// Stand-in for Crosswalk's org.xwalk.core.XWalkNavigationHistory (the web engine is not served by any registry).
package org.xwalk.core;

public class XWalkNavigationHistory {
    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return view.historyIndex() > 0;
    }

    public boolean canGoForward() {
        return view.historyIndex() < view.historySize() - 1;
    }

    public void navigate(Direction direction, int steps) {
        int target = view.historyIndex() + (direction == Direction.BACKWARD ? -steps : steps);
        if (target >= 0 && target < view.historySize()) {
            view.goToHistoryIndex(target);
        }
    }
}
