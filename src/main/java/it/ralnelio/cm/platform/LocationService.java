/*
 * Finds one location by its code, or by text up to a limit.
 */
package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Location;

import java.util.List;

/**
 * Location lookup (bean "locationService").
 */
public interface LocationService
{
    Location get(String code);

    List<Location> search(String text, int limit);
}
