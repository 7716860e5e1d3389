package it.ralnelio.cm.platform;

/**
 * Reading the licence key's memory at the address failed; the code is the key's return value.
 */
public class DongleReadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleReadException(final short address, final short code)
    {
        super(PlatformUtil.getString("error.dongleRead", address, code));
    }
}
