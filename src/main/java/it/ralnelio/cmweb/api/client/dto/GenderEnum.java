package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Valid values for gender.
 *
 */
@XmlType(name = "GenderEnum")
public enum GenderEnum {
    /**
     * The single-letter names are the wire values; the comments give their meaning.
     */
    m,  // Male
    f   // Female
}
