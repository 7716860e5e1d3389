package it.ralnelio.cm.platform;

/**
 * The licence key could not be closed; the code is the key's return value.
 */
public class DongleCloseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleCloseException(final short code)
    {
        super(PlatformUtil.getString("error.dongleClose", code));
    }
}
