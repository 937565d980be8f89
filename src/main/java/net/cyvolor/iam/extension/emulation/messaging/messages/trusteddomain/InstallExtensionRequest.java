/*
 * Wraps an incoming TRUSTED_DOMAIN_INSTALL_EXTENSION message; getExtensionId reads the extensionId
 * key again on every call and hands get the last value read as its fallback.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class InstallExtensionRequest extends ExtensionMessage
{
    private String extensionId;

    public InstallExtensionRequest(final JSONObject source)
    {
        super( MessageType.TRUSTED_DOMAIN_INSTALL_EXTENSION, source );
    }

    public String getExtensionId()
    {
        extensionId = super.get( "extensionId", extensionId );
        return extensionId;
    }
}
