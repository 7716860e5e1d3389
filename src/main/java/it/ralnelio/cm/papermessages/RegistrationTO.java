package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Registration;

import java.io.Serializable;

/**
 * Registration Transfer Object for the PaperMessages service (a TORNEO_GIOCATORI row). The ids
 * are the local ones, without the "CM-" prefix the DAO adds.
 */
public class RegistrationTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String registrationId = "";
    private String tournamentId = "";
    private String playerId = "";
    private boolean reEntry = false;

    /**
     * Fills every field except id from the given registration, which needs its day, tournament
     * and player.
     * @return this object
     */
    public RegistrationTO updateWith(Registration registration, boolean reEntry) {
        Preconditions.checkNotNull(registration);

        setRegistrationId(registration.getId().toString());
        setTournamentId(registration.getDay().getTournament().getId().toString());
        setPlayerId(registration.getPlayer().getId().toString());
        setReEntry(reEntry);

        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(String tournamentId) {
        this.tournamentId = tournamentId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public boolean isReEntry() {
        return reEntry;
    }

    public void setReEntry(boolean reEntry) {
        this.reEntry = reEntry;
    }

    @Override
    public String toString() {
        return "RegistrationTO{" + "id=" + id + ", registrationId='" + registrationId + '\''
                + ", tournamentId='" + tournamentId + '\'' + ", playerId='" + playerId + '\''
                + ", reEntry=" + reEntry + '}';
    }
}
