package it.ralnelio.cm.platform;

/**
 * Writing the licence key's memory at the address failed; the code is the key's return value.
 */
public class DongleWriteException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleWriteException(final short address, final short code)
    {
        super(PlatformUtil.getString("error.dongleWrite", address, code));
    }
}
