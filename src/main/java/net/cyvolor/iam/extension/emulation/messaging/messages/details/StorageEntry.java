/*
 * Builds a key/value JSON pair from an empty object; setKey and setValue each write one string key
 * and keep no field copy.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class StorageEntry extends JsonMessageBase
{
    public StorageEntry()
    {
        super( new JSONObject() );
    }

    public void setKey(String key)
    {
        super.put( "key", key );
    }

    public void setValue(String value)
    {
        super.put( "value", value );
    }
}
