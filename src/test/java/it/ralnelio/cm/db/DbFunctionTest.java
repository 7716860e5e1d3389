/*
 * Checks that DbFunction.bankersRound rounds exact halves to the even integer, rounds away from a
 * half otherwise, treats negatives like positives and returns null for null.
 */
package it.ralnelio.cm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class DbFunctionTest {

	@Test
	public void bankersRoundSendsTiesToTheEvenNeighbour() {
		assertEquals(new BigDecimal("2"), DbFunction.bankersRound(new BigDecimal("2.5")));
		assertEquals(new BigDecimal("4"), DbFunction.bankersRound(new BigDecimal("3.5")));
		// 2.51 is past the tie, so it rounds up to 3 whatever the parity.
		assertEquals(new BigDecimal("3"), DbFunction.bankersRound(new BigDecimal("2.51")));
		assertEquals(new BigDecimal("-2"), DbFunction.bankersRound(new BigDecimal("-2.5")));
		assertNull(DbFunction.bankersRound(null));
	}
}
