/*
 * Tags an incoming JSON message as a WEB_NAVIGATION_ON_COMMITTED event; it adds no accessors, so
 * all reads go through the base class.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.webnavigation;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class WebNavigationCommittedEvent extends ExtensionMessage
{
    public WebNavigationCommittedEvent(final JSONObject source)
    {
        super( MessageType.WEB_NAVIGATION_ON_COMMITTED, source );
    }
}
