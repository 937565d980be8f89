package net.cyvolor.iam.extension.emulation.bridge;

import java.io.IOException;

import net.cyvolor.iam.extension.emulation.BridgeScriptLoader;

/**
 * Javascript environment that runs the background page. The {@link BackgroundRouter} handles the
 * messages posted from this bridge.
 *
 */
public class BackgroundBridgeExtension extends BridgeExtension<BackgroundRouter> {
    public BackgroundBridgeExtension(BridgeScriptLoader loader) throws IOException {
        // The name given here is the JavaScript namespace that the bridge script is exposed under.
        super("backgroundBridge", loader.buildBackgroundBridge());
        // Creates a companion extension named "backgroundBridge.run" that ignores all messages.
        // The instance is not kept.
        new RunStubExtension("backgroundBridge.run");
    }
}
