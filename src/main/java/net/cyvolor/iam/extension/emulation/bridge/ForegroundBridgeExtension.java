package net.cyvolor.iam.extension.emulation.bridge;

import java.io.IOException;

import net.cyvolor.iam.extension.emulation.BridgeScriptLoader;

/**
 * Javascript environment of the foreground pages. The {@link ForegroundRouter} handles the
 * messages posted from this bridge.
 *
 */
public class ForegroundBridgeExtension extends BridgeExtension<ForegroundRouter> {
    public ForegroundBridgeExtension(BridgeScriptLoader loader) throws IOException {
        // The name given here is the JavaScript namespace that the bridge script is exposed under.
        super("foregroundBridge", loader.buildForegroundBridge());
        // Creates a companion extension named "foregroundBridge.run" that ignores all messages.
        // The instance is not kept.
        new RunStubExtension("foregroundBridge.run");
    }
}
