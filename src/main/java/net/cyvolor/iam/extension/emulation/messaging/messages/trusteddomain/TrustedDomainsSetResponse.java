/*
 * Outgoing TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET acknowledgement with no fields of its own;
 * TrustedDomainManager sets its connection and its target extension.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

public class TrustedDomainsSetResponse extends ExtensionMessage
{
    public TrustedDomainsSetResponse()
    {
        super( MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET );
    }
}
