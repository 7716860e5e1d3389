/*
 * Rounds to a whole number with ties going to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
 */
package it.ralnelio.cm.db;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DbFunction {
	public static BigDecimal bankersRound(BigDecimal val) {
		if (val != null) {
			return val.setScale(0, RoundingMode.HALF_EVEN);
		}
		return null;
	}
}
