/*
 * Keeps the trusted host names in memory and answers the trusted-domain service messages. The
 * constructor seeds the set with the host of the session's forced login URL and with the set
 * stored in SessionState under the class-name key. setTrustedDomains later replaces the set and
 * writes it back to that key. getTrustedDomainDetails checks one host against the set and the
 * installed extension ids, while installExtension hands the bridge an addressed notice. Replies
 * come from MessageFactory and are cast to the class that matches their MessageType.
 */
package net.cyvolor.iam.extension.emulation.trusteddomain;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.ExtensionInstalledMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.SetTrustedDomainsRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainDetailsResponse;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainsSetResponse;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.state.SessionState;

import org.json.JSONException;

public class TrustedDomainManager
{
    /**
     * Fully qualified class name, used both as the log tag and as the SessionState key of the
     * stored set, so moving or renaming the class changes where domains are saved.
     */
    private static final String TAG = TrustedDomainManager.class.getName();

    /**
     * Matched by exact, case-sensitive string equality, so "Example.com" does not match
     * "example.com".
     */
    private final Set<String>       trustedDomains = new HashSet<>();
    private final MessageFactory    messageFactory;
    private final ExtensionBridge   extensionBridge;
    private final SessionState      sessionState;
    private final String            forcedLoginHost;

    public TrustedDomainManager(final MessageFactory messageFactory, final ExtensionBridge extensionBridge, final SessionState sessionState)
    {
        this.messageFactory = messageFactory;
        this.extensionBridge = extensionBridge;
        this.sessionState = sessionState;

        String host = null;
        try
        {
            host = new URL( sessionState.getForcedLoginUrl() ).getHost();
        }
        catch(final MalformedURLException e)
        {
            Log.e( TAG, "Could use domain from forced login URL [" + sessionState.getForcedLoginUrl() + "] as a trusted domain.", e );
        }
        // Assigned through a local because a final field cannot be set in both the try and the
        // catch; null means the URL did not parse, and then no host is added.
        forcedLoginHost = host;
        if(forcedLoginHost != null)
        {
            trustedDomains.add(forcedLoginHost);
        }
        trustedDomains.addAll( sessionState.getStringSet( TAG ) );
    }

    public TrustedDomainDetailsResponse getTrustedDomainDetails(final String hostName)
    {
        final TrustedDomainDetailsResponse details = (TrustedDomainDetailsResponse) messageFactory.create( MessageContext.TRUSTED_DOMAIN_SERVICE, MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS );
        final Collection<String> installedExtensions = extensionBridge.getExtensionIds();
        details.setInstalledExtensions( installedExtensions );
        // True when the host is in the set or equals one of the installed extension ids; the id
        // list is returned either way.
        details.setIsTrustedDomain( trustedDomains.contains( hostName ) || installedExtensions.contains( hostName ) );
        return details;
    }

    public TrustedDomainsSetResponse setTrustedDomains(final SetTrustedDomainsRequest request)
    {
        // Replaces rather than merges. With {login host, a} and a request of [b], the stored set
        // becomes {b} and the live set becomes {b, login host}, because the copy is persisted
        // before the forced host is added back.
        trustedDomains.clear();
        trustedDomains.addAll( request.getTrustedDomains() );
        sessionState.putStringSet( TAG, new HashSet<>( trustedDomains ) );
        // The forced login host is always trusted but is not persisted with the stored domains
        if(forcedLoginHost != null)
        {
            trustedDomains.add( forcedLoginHost );
        }

        final TrustedDomainsSetResponse response = (TrustedDomainsSetResponse) messageFactory.create( MessageContext.TRUSTED_DOMAIN_SERVICE,
                                                                         MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET );
        // The reply goes out on the request's connection, addressed to the extension that sent the
        // request.
        response.setConnectionId( request.getConnectionId() );
        response.setToExtensionId( request.getFromExtensionId() );

        return response;
    }

    public void installExtension(final String extensionId, final String toExtensionId, final String connectionId) throws UnsupportedEncodingException, JSONException
    {
        // Only the notice is built here and the trusted set is left unchanged; the bridge receives
        // the extension id together with this message.
        final ExtensionInstalledMessage message = (ExtensionInstalledMessage) messageFactory.create( MessageContext.TRUSTED_DOMAIN_SERVICE, MessageType.TRUSTED_DOMAIN_EXTENSION_INSTALLED );
        message.setToExtensionId( toExtensionId );
        message.setConnectionId( connectionId );
        extensionBridge.installExtensionWithListener( extensionId, message );
    }
}
