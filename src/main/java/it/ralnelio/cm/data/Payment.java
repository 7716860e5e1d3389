/*
 * Lists payment states, including paid with credits and wildcard.
 */
package it.ralnelio.cm.data;

public enum Payment {
	paid, not_paid, paid_with_credits, wildcard
}
