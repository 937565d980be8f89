/*
 * Two tab load states, each with the lowercase label stored in TabView's status.
 */
package net.cyvolor.iam.tab;

public enum TabLoadStatus {
    LOADING("loading"),
    COMPLETE("complete");

    private String label;

    TabLoadStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
