/*
 * Closed set of locale codes written in the form language_COUNTRY.
 */
package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Valid languages.
 *
 */
@XmlType(name = "LanguageEnum")
public enum LanguageEnum {
    en_GB,
    en_US,
    it_IT,
    it_CH
}
