package it.ralnelio.cm.platform;

/**
 * Unchecked wrapper for a failure that must end the application (licence key errors, a locked
 * club). The launcher's uncaught-exception handler turns it into the key error dialog and a halt.
 */
public class AppException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AppException(final Throwable cause)
    {
        super(cause);
    }
}
