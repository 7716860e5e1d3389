package it.ralnelio.cm.platform;

/**
 * The licence key gave an unexpected answer to a check.
 */
public class DongleCheckException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DongleCheckException()
    {
        super(PlatformUtil.getString("error.dongleCheck"));
    }
}
