package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Valid values for possible operations that are added to a player's performance.
 *
 */
@XmlType(name = "AdditionTypeEnum")
public enum AdditionTypeEnum {
    /**
     * Constant names are the serialized values, so renaming one changes the exchanged data.
     */
    bi,  // Buy-in
    re,  // Re-entry
    rb,  // Re-buy
    dc,  // Double chance
    ao   // Add-on
}
