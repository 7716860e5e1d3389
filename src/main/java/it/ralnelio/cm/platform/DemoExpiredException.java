package it.ralnelio.cm.platform;

/**
 * The demo period (no licence key) is over, or the clock was set back before it.
 */
public class DemoExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DemoExpiredException()
    {
        super(PlatformUtil.getString("error.demoExpired"));
    }
}
