/*
 * Builds the JSON description of one browser tab, starting from an empty JSON object. Each setter
 * writes its value under a key named like its field through the base class put, and then copies it
 * into that field. The fields are private and only the setters write them, so values set this way
 * match in the JSON and the fields.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class TabDetails extends JsonMessageBase
{
    private String  sessionId;
    /**
     * Primitive ints, so the id and index fields read as 0 until setId or setIndex is called.
     */
    private int     id;
    private int     index;
    /**
     * The only boxed numeric field, so the opener can be passed as null instead of a number.
     */
    private Integer openerTabId;
    private boolean selected;
    private boolean highlighted;
    private boolean active;
    private boolean pinned;
    private String  url;
    private String title;
    private String  favIconUrl;
    /**
     * Free text; no check limits status to particular values.
     */
    private String  status;
    private boolean incognito;
    /**
     * Width and height are whole numbers and are written to the JSON as ints.
     */
    private int     width;
    private int     height;

    public TabDetails()
    {
        super( new JSONObject() );
    }

    public void setSessionId(String sessionId)
    {
        super.put("sessionId", sessionId);
        this.sessionId = sessionId;
    }

    public void setId(int id)
    {
        super.put( "id", id );
        this.id = id;
    }

    public void setIndex(int index)
    {
        super.put( "index", index );
        this.index = index;
    }

    public void setOpenerTabId(Integer openerTabId)
    {
        super.put( "openerTabId", openerTabId );
        this.openerTabId = openerTabId;
    }

    public void setSelected(boolean selected)
    {
        super.put( "selected", selected );
        this.selected = selected;
    }

    public void setHighlighted(boolean highlighted)
    {
        super.put( "highlighted", highlighted );
        this.highlighted = highlighted;
    }

    public void setActive(boolean active)
    {
        super.put( "active", active );
        this.active = active;
    }

    public void setPinned(boolean pinned)
    {
        super.put( "pinned", pinned );
        this.pinned = pinned;
    }

    public void setUrl(String url)
    {
        super.put( "url", url );
        this.url = url;
    }

    public void setTitle(String title)
    {
        super.put( "title", title );
        this.title = title;
    }

    public void setFavIconUrl(String favIconUrl)
    {
        super.put( "favIconUrl", favIconUrl );
        this.favIconUrl = favIconUrl;
    }

    public void setStatus(String status)
    {
        super.put( "status", status );
        this.status = status;
    }

    public void setIncognito(boolean incognito)
    {
        super.put( "incognito", incognito );
        this.incognito = incognito;
    }

    public void setWidth(int width)
    {
        super.put( "width", width );
        this.width = width;
    }

    public void setHeight(int height)
    {
        super.put( "height", height );
        this.height = height;
    }
}
