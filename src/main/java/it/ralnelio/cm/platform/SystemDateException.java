package it.ralnelio.cm.platform;

/**
 * The system clock is behind the last time the program stored.
 */
public class SystemDateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SystemDateException()
    {
        super(PlatformUtil.getString("error.systemDate"));
    }
}
