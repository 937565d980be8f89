/*
 * Outgoing TRUSTED_DOMAIN_EXTENSION_INSTALLED message with no fields of its own;
 * TrustedDomainManager addresses it and passes it to the extension bridge.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

public class ExtensionInstalledMessage extends ExtensionMessage
{
    public ExtensionInstalledMessage()
    {
        super( MessageType.TRUSTED_DOMAIN_EXTENSION_INSTALLED );
    }
}
