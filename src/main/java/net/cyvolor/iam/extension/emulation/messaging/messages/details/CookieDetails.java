/*
 * Builds the JSON body that describes one cookie, starting from an empty JSON object. Each setter
 * writes its value into that object under a fixed key through the base class put, then stores the
 * same value in a matching field. Values set through the setters therefore match in the JSON and
 * in the fields.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class CookieDetails extends JsonMessageBase
{
    private String  name;
    private String  value;
    private String  domain;
    private String  path;
    private boolean secure;
    private boolean session;
    private double  expirationDate;
    /**
     * Boxed Integer so callers can pass null; how a null is stored in the JSON is left to the base
     * put.
     */
    private Integer storeId;

    public CookieDetails()
    {
        super( new JSONObject() );
    }

    public void setName(String name)
    {
        super.put( "name", name );
        this.name = name;
    }

    public void setValue(String value)
    {
        super.put( "value", value );
        this.value = value;
    }

    public void setDomain(String domain)
    {
        super.put( "domain", domain );
        this.domain = domain;
    }

    public void setPath(String path)
    {
        super.put( "path", path );
        this.path = path;
    }

    public void setSecure(boolean secure)
    {
        super.put( "secure", secure);
        this.secure = secure;
    }

    public void setSession(boolean session)
    {
        super.put( "session", session );
        this.session = session;
    }

    public void setExpirationDate(double expirationDate)
    {
        super.put( "expirationDate", expirationDate );
        this.expirationDate = expirationDate;
    }

    public void setStoreId(Integer storeId)
    {
        super.put("storeId", storeId);
        this.storeId = storeId;
    }
}
