/*
 * Reads an incoming DOWNLOAD_DATA message whose downloadData key holds a JSON document in string
 * form. The constructor parses that string once into an inner request object, and the public
 * getters delegate to it. If parsing failed, every getter returns null.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.download;

import android.util.Log;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONObject;

public class DownloadDataMessage extends ExtensionMessage
{
    private static final String TAG = DownloadDataMessage.class.getSimpleName();

    private DownloadDataRequest downloadData;

    public DownloadDataMessage(final JSONObject source)
    {
        super( MessageType.DOWNLOAD_DATA, source );
        parseDownloadData();
    }

    private void parseDownloadData()
    {
        // Fetched as a String and parsed again, because the request sits inside the message as
        // text.
        final String downloadDataJson = super.get( "downloadData", null );
        try
        {
            downloadData = new DownloadDataRequest( new JSONObject( downloadDataJson ) );
        }
        catch(final Throwable t)
        {
            Log.e( TAG, "Error extracting downloadData request from message", t );
        }
    }

    public String getFileName() { return downloadData != null ? downloadData.getFileName() : null; }

    public Boolean getBase64Encoded() { return downloadData != null ? downloadData.getBase64Encoded() : null; }

    public String getData() { return downloadData != null ? downloadData.getData() : null; }

    private class DownloadDataRequest extends JsonMessageBase
    {
        private String  fileName;
        private Boolean base64Encoded;
        private String  data;

        public DownloadDataRequest(final JSONObject source)
        {
            super( source );
        }

        public String getFileName()
        {
            // The previous result is passed as the fallback, and the key is read again on every
            // call.
            fileName = super.get( "fileName", fileName );
            return fileName;
        }

        public Boolean getBase64Encoded()
        {
            base64Encoded = super.get( "base64Encoded", base64Encoded );
            return base64Encoded;
        }

        public String getData()
        {
            data = super.get( "data", data );
            return data;
        }
    }
}
