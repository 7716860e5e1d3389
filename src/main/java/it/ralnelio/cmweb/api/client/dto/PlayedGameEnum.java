package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * Names of the games that can be linked to a single tournament.
 *
 */
@XmlType(name = "PlayedGameEnum")
public enum PlayedGameEnum {
    // Poker
    holdem,
    /**
     * Constant names are the serialized values, so renaming one changes exchanged data. The group
     * comments only organize the list. The trailing comma after other is valid Java.
     */
    omaha,
    stud7,
    razz,
    draw5,
    teresina,
    paigow,
    caribbean,
    // Casino
    roulette,
    chemindefer,
    trentequarante,
    baccarat,
    tago,        // 30-31-40
    blackjack,   // 21
    puntobanco,
    newholdem,   // New Casino Hold'em
    craps,
    sicbo,
    bigsix,
    bingo,
    // Board games
    backgammon,
    chess,
    checkers,
    darts,
    mahjong,
    dominoes,
    // Slot-like
    dice,
    slot,
    // Sport-like games
    pool,
    billiards,
    // Card games
    rummy,
    ginrummy,
    scala40,
    burraco,
    bridge,
    conquian,
    canasta,
    scopa,
    tressette,
    briscola,
    uno,
    // Online Games
    ol_casino,
    ol_slot,
    ol_poker,
    // Bet-like games
    bets,
    other,
}
