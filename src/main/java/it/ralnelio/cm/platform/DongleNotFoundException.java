package it.ralnelio.cm.platform;

/**
 * No licence key answered the find call; the code is the key's return value.
 */
public class DongleNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleNotFoundException(final short code)
    {
        super(PlatformUtil.getString("error.dongleNotFound", code));
    }
}
