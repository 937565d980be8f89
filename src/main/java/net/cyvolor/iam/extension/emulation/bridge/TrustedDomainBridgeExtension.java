package net.cyvolor.iam.extension.emulation.bridge;

import java.io.IOException;

import net.cyvolor.iam.extension.emulation.BridgeScriptLoader;

/**
 * Javascript environment of the trusted domains. The {@link TrustedDomainRouter} handles the
 * messages posted from this bridge.
 *
 */
public class TrustedDomainBridgeExtension extends BridgeExtension<TrustedDomainRouter> {
    public TrustedDomainBridgeExtension(BridgeScriptLoader loader) throws IOException {
        // The name given here is the JavaScript namespace that the bridge script is exposed under.
        super("trustedDomainBridge", loader.buildTrustedDomainBridge());
        // Creates a companion extension named "trustedDomainBridge.run" that ignores all messages.
        // The instance is not kept.
        new RunStubExtension("trustedDomainBridge.run");
    }
}
