/*
 * Enumerates the games and betting kinds that can be recorded, grouped by family and region. The
 * list ends with bets and other.
 */
package it.ralnelio.cm.data;

public enum PlayedGame {
	holdem,
	omaha, stud7, razz, draw5,
	teresina,
	paigow,
	caribbean,
	roulette,
	chemindefer,
	trentequarante,
	baccarat, tago, blackjack, puntobanco,
	newholdem, craps, sicbo,
	bigsix,
	bingo,
	
	// Board
	backgammon, chess, checkers, darts, mahjong, dominoes,
	
	// Casual
	dice, slot, pool, billiards,
	
	// Rummy
	rummy, ginrummy, scala40, burraco,
	
	bridge,
	
	// Argentina
	conquian,
	
	// Brasile
	canasta,
	
	// Italia
	scopa, tressette, briscola,
	
	// USA
	uno,
	
	/**
	 * These three values share the ol_ prefix and are kept apart from the casino and poker entries
	 * above.
	 */
	ol_casino, ol_slot, ol_poker,
	
	bets,
	other;
}
