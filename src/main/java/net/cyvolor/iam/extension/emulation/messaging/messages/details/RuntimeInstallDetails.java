/*
 * Builds the JSON payload for a runtime install notice from an empty object, with one setter per
 * key. The messages and manifest values are nested JSON objects placed as given, and the install
 * reason is written as its lowercase wire string.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class RuntimeInstallDetails extends JsonMessageBase
{
    public RuntimeInstallDetails()
    {
        super( new JSONObject() );
    }

    public void setMessages(JSONObject messages)
    {
        super.put("messages", messages);
    }

    public void setUiLanguage(String uiLanguage)
    {
        super.put("uiLanguage", uiLanguage);
    }

    public void setManifest(JSONObject manifest)
    {
        super.put("manifest", manifest);
    }

    public void setFrameId(int frameId)
    {
        super.put("frameId", frameId);
    }

    public void setTabId(int tabId)
    {
        super.put("tabId", tabId);
    }

    public void setInIncognitoContext(boolean inIncognitoContext)
    {
        super.put("inIncognitoContext", inIncognitoContext);
    }

    /**
     * The key is onInstalledReason, not installReason; UPDATE is written as "update", and a null
     * reason throws NullPointerException at toString.
     */
    public void setInstallReason(final InstallReason reason)
    {
        super.put("onInstalledReason", reason.toString());
    }

    public static enum InstallReason
    {
        INSTALL( "install" ),
        UPDATE( "update" );

        private final String wireName;

        InstallReason(final String wireName)
        {
            this.wireName = wireName;
        }

        /**
         * Overridden so that string conversion yields the wire name, which setInstallReason relies
         * on.
         */
        @Override
        public String toString()
        {
            return wireName;
        }
    }

}
