/*
 * Rounds a decimal to zero decimal places using half-even rounding, returning null for null input.
 */
package it.ralnelio.cm.db;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DbFunction {

	public static BigDecimal bankersRound(BigDecimal val) {
		return val != null ? val.setScale(0, RoundingMode.HALF_EVEN) : null;
	}
}
