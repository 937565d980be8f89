/*
 * Wraps an incoming TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS message that carries the complete list of
 * domains to trust, read through getAs as a Collection. TrustedDomainManager replaces its whole
 * trusted set with that list.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain;

import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class SetTrustedDomainsRequest extends ExtensionMessage
{
    private Collection<String> trustedDomains;

    public SetTrustedDomainsRequest(final JSONObject source)
    {
        super( MessageType.TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS, source );
    }

    public Collection<String> getTrustedDomains()
    {
        trustedDomains = super.getAs( "trustedDomains", trustedDomains, Collection.class );
        return trustedDomains;
    }
}
