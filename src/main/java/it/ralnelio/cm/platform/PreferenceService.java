package it.ralnelio.cm.platform;

/**
 * Club preferences stored as key/value pairs (bean "preferenceService").
 */
public interface PreferenceService
{
    String getValue(String key);

    String getValue(String key, String defaultValue);

    void setValue(String key, String value);

    String filterCard(String text);

    boolean isValidExternalCard(String text);

    boolean isValidExternalId(String text);
}
