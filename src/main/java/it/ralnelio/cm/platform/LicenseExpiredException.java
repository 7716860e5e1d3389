package it.ralnelio.cm.platform;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * The end date stored in the licence key has passed.
 */
public class LicenseExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseExpiredException(final LocalDate endDate)
    {
        super(PlatformUtil.getString("error.licenseExpired", DateTimeFormat.longDate().print(endDate)));
    }
}
