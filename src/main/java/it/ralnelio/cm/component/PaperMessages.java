/*
 * Declares operations to check a database connection and to save, delete and count players,
 * tournaments and registrations, addressed by Long ids or transfer objects; no implementation is
 * given here.
 */
package it.ralnelio.cm.component;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.to.PerformanceTO;

import java.util.List;

public interface PaperMessages {

    /**
     * Takes explicit host, database name and credentials, unlike the no-argument overload below.
     */
    boolean checkConnection(String host, String dbName, String user, String password);

    boolean checkConnection();

    String test(String playerId, String tournamentId);

    void savePlayer(Player player, String pictureDirPath);

    void saveTournament(Long tournamentId);

    void saveAllRegistrations(Performance performance);

    /**
     * The action is a free String; the interface fixes no allowed values.
     */
    void saveAllRegistrations(Long tournamentId, PerformanceTO performanceTO, String action);

    void saveAllRegistrations(Long tournamentId, String action);

    boolean isSaveAllRegistrationsDone(Long tournamentId);

    void deletePlayer(Long playerId);

    void deleteTournament(Long tournamentId);

    void deleteAllRegistrations(PerformanceTO performanceTO);

    void deleteAllRegistrations(List<Long> personIds);

    void deleteAllRegistrations(Long id);

    Long countRegistrations(Long tournamentId);
}
