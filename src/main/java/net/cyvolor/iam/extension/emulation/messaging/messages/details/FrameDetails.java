/*
 * Builds a two-key JSON payload from an empty object: routingId, which may be passed as a null
 * Integer, and the isBackgroundPage flag, with no field copies kept.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class FrameDetails extends JsonMessageBase
{
    public FrameDetails()
    {
        super( new JSONObject());
    }

    public void setRoutingId(Integer routingId)
    {
        super.put("routingId", routingId);
    }

    public void setIsBackgroundPage(boolean isBackgroundPage)
    {
        super.put("isBackgroundPage", isBackgroundPage);
    }
}
