/*
 * Fixed set of currency codes, with NONE as an extra non-currency value.
 */
package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Valid values for currencies.
 *
 */
@XmlType(name = "CurrencyEnum")
public enum CurrencyEnum {
    CHF,
    EUR,
    GBP,
    RON,
    USD,
    NONE
}
