/*
 * Wraps an incoming TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS message that asks about one host;
 * getHostName reads the hostName key again on each call, passing get the last value read as its
 * fallback.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class TrustedDomainDetailsRequest extends ExtensionMessage
{
    private String hostName;

    public TrustedDomainDetailsRequest(final JSONObject source)
    {
        super( MessageType.TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS, source );
    }

    public String getHostName()
    {
        hostName = super.get( "hostName", hostName );
        return hostName;
    }
}
