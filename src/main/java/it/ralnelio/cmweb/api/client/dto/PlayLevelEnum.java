/*
 * Ordered set of play levels from free up to max; the comments show each level's relative price
 * band.
 */
package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Valid values for play levels.
 *
 */
@XmlType(name = "PlayLevelEnum")
public enum PlayLevelEnum {
    free,
    low,    // $-$$
    medium, // $$$
    high,   // $$$$
    max     // $$$$$
}
