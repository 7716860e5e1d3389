/*
 * Currencies a club may use; toString gives the symbol, while Club stores the constant name.
 */
package it.ralnelio.cm.data;

import java.util.Locale;
import java.util.Objects;

public enum Currency {
	CHF("fr."),
	EUR("€"),
	GBP("£"),
	RON("lei"),
	USD("$"),
	NONE("");

	private final String symbol;

	Currency(final String symbol) {
		this.symbol = symbol;
	}

	public static Currency fromLanguage(final Language languageId) {
		switch (languageId) {
		case en_GB:
			// Gives GBP only when the JVM default locale's country matches the UK's; under an
			// Italian default locale, for example, it gives EUR.
			return Objects.equals(Locale.UK.getCountry(), Locale.getDefault().getCountry()) ? GBP : EUR;
		case en_US:
			return USD;
		case it_CH:
			return CHF;
		case it_IT:
			return EUR;
		default:
			return NONE;
		}
	}

	@Override
	public String toString() {
		return symbol;
	}
}
