package it.ralnelio.cm.papermessages;

import it.ralnelio.cm.data.Player;

import java.util.List;
import java.util.function.Supplier;

/**
 * Copies players, tournaments and registrations to the PaperMessages database. Saves and deletes
 * run in the background; registrations are handed over through loaders, which run there too.
 */
public interface PaperMessages {

    /**
     * Pages through the registrations of a whole tournament.
     */
    interface MultipleRegistrationsLoader {

        int numPages(int pageSize);

        List<RegisteredPlayerTO> load(int pageNum, int pageSize);
    }

    boolean checkConnection(String host, String dbName, String user, String password);

    boolean checkConnection();

    String test(String playerId, String tournamentId);

    void savePlayer(Player player, String pictureDirPath);

    void saveTournament(Long tournamentId);

    /**
     * Saves the loaded registrations and their players, for tournaments already saved.
     */
    void saveRegistrations(Supplier<List<RegisteredPlayerTO>> loader, String pictureDirPath);

    /**
     * Saves the tournament, then every registration and player the loader gives.
     */
    void saveAllRegistrations(Long tournamentId, MultipleRegistrationsLoader loader, String pictureDirPath);

    boolean isSaveAllRegistrationsDone(Long tournamentId);

    void deletePlayer(Long playerId);

    void deleteTournament(Long tournamentId);

    void deleteRegistration(Long registrationId);

    void deleteAllRegistrations(List<Long> registrationIds);

    void deleteAllRegistrations(Long tournamentId);

    Long countRegistrations(Long tournamentId);
}
