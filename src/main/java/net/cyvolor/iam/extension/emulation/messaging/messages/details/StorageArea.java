/*
 * Names the three storage areas, and toString prints each as its lowercase value.
 */
package net.cyvolor.iam.extension.emulation.messaging.messages.details;

public enum StorageArea
{
    SYNC( "sync" ),
    LOCAL( "local" ),
    MANAGED( "managed" );

    private final String value;

    StorageArea(final String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Upper-cases the input before valueOf, so "local" gives LOCAL; a name matching no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static StorageArea fromString(final String source)
    {
        return StorageArea.valueOf( source.toUpperCase() );
    }
}
