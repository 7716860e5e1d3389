package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.exception.CreditsFormulaException;
import it.ralnelio.cm.exception.PointsFormulaException;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Club data and checks (bean "clubService").
 */
public interface ClubService
{
    /**
     * The first club's creation time (UTC): the demo period runs from it.
     */
    LocalDateTime getTimeAtUTC();

    /**
     * The first club's last update time (UTC): a clock behind it has been set back.
     */
    LocalDateTime getLastUpdateAtUTC();

    boolean checkDatabase();

    String checkSystem(String playerId, String tournamentId);

    List<Club> getAll();

    Club get();

    Club get(long clubId);

    Club save(Club club) throws PointsFormulaException, CreditsFormulaException;

    Club checkExpirationDateAndGet();

    void recalculatePoints(long clubId);

    void clearStatusPoints();

    boolean isPointsRecalculationDone();
}
