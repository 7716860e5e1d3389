package it.ralnelio.cm.platform;

/**
 * A licence key operation (random, seed) failed; the code is the key's return value.
 */
public class DongleOperationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleOperationException(final short code)
    {
        super(PlatformUtil.getString("error.dongleOperation", code));
    }
}
