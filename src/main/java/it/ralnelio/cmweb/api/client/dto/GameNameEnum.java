/*
 * Closed set of game names; each constant's name is its serialized value.
 */
package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Game names.
 *
 */
@XmlType(name = "GameNameEnum")
public enum GameNameEnum {
    holdem,
    omaha,
    stud7
}
