package it.ralnelio.cm.platform;

/**
 * The licence key could not be opened; the code is the key's return value.
 */
public class DongleOpenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleOpenException(final short code)
    {
        super(PlatformUtil.getString("error.dongleOpen", code));
    }
}
