/*
 * Enum with two values, playing and eliminated, and no behaviour.
 */
package it.ralnelio.cm.to;

public enum GameStatus {
	playing,
	eliminated
}
