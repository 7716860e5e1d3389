package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Enum values for game kinds.
 *
 */
@XmlType(name = "GameKindEnum")
public enum GameKindEnum {
    /**
     * Names, including the camel-case sitAndGo, are sent exactly as written.
     */
    cash,
    freeroll,
    freezeout,
    knockout,
    sitAndGo
}
