/*
 * Carries one registration as an immutable value: the constructor sets all four fields once, and
 * only getters follow. No argument is checked, so the ids and the player may be null. toString
 * prints the player through the player's own toString.
 */
package it.ralnelio.cm.papermessages;

import it.ralnelio.cm.data.Player;

import java.io.Serializable;

/**
 * A registration to save in PaperMessages: the local registration and tournament ids, the
 * registered player and whether the registration is a re-entry.
 */
public class RegisteredPlayerTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializing an instance also requires the Player held here to be serializable.
     */
    private final Long registrationId;
    private final Long tournamentId;
    private final Player player;
    private final boolean reEntry;

    public RegisteredPlayerTO(Long registrationId, Long tournamentId, Player player, boolean reEntry) {
        this.registrationId = registrationId;
        this.tournamentId = tournamentId;
        this.player = player;
        this.reEntry = reEntry;
    }

    public Long getRegistrationId() {
        return registrationId;
    }

    public Long getTournamentId() {
        return tournamentId;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isReEntry() {
        return reEntry;
    }

    @Override
    public String toString() {
        return "RegisteredPlayerTO{" + "registrationId=" + registrationId + ", tournamentId=" + tournamentId
                + ", player=" + player + ", reEntry=" + reEntry + '}';
    }
}
