/*
 * Tags an incoming JSON message as a WEB_NAVIGATION_ON_DOM_CONTENT_LOADED event and adds no
 * accessors beyond the base class.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.webnavigation;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class DomContentLoadedEvent extends ExtensionMessage
{
    public DomContentLoadedEvent(final JSONObject source)
    {
        super( MessageType.WEB_NAVIGATION_ON_DOM_CONTENT_LOADED, source );
    }
}
