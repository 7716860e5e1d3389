package it.ralnelio.cm.platform;

/**
 * Kind of licence. DEMO is the type without a key (limited reports); a key stores its type as the
 * ordinal of these values.
 */
public enum LicenseType
{
    DEMO, CLUB, FOREIGN_CLUB
}
