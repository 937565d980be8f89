/*
 * Outgoing TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS reply, which TrustedDomainManager fills with a
 * trusted flag and the installed extension ids.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONArray;

public class TrustedDomainDetailsResponse extends ExtensionMessage
{
    public TrustedDomainDetailsResponse()
    {
        super( MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS );
    }

    public void setIsTrustedDomain(final boolean isTrustedDomain)
    {
        super.put( "isTrustedDomain", isTrustedDomain );
    }

    public void setInstalledExtensions(final Collection<String> installedExtensions)
    {
        // Wrapped in a JSONArray so the ids go out as a JSON array of strings rather than as a
        // Java collection object.
        super.put( "installedExtensions", new JSONArray( installedExtensions ) );
    }
}
