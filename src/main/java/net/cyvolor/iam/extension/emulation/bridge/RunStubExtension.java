package net.cyvolor.iam.extension.emulation.bridge;

import org.xwalk.core.XWalkExtension;

/**
 * Run extension that ignores every message sent to it.
 *
 */
public class RunStubExtension extends XWalkExtension {
    public RunStubExtension(String name) {
        // Passes a single space as the JavaScript API, so the extension defines nothing.
        super(name, " ");
    }

    @Override
    public void onMessage(int instanceId, String message) {
        // Noop
    }

    @Override
    public String onSyncMessage(int instanceId, String message) {
        // Noop.
        return null;
    }
}
