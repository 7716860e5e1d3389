/*
 * Declares the club, player, tournament, day, performance and league operations the application
 * runs against the remote service. Deletions and the two hide calls take remote ids. The hide
 * methods return a Boolean, downloadPlayer returns a Player, and every other method returns
 * nothing.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;

import java.util.List;

public interface RemoteService {
	
	void uploadAll();
	
	void uploadClub();

	Player downloadPlayer(long remoteId);
	Player downloadPlayer(String card);
	void uploadPlayers();
	void uploadPlayer(long playerId);
	void deletePlayer(long remoteId);
	
	void uploadTournament(long tournamentId);
	void deleteTournament(long remoteId);
	Boolean hideTournament(long remoteId, boolean hide);

	void uploadDays();
	void uploadDay(long tournamentId, boolean withCategories);
	void deleteDay(long remoteId);

	void uploadPerformances(long dayId, List<Performance> list);
	void uploadPerformancesById(long dayRemoteId, List<Long> performanceIds);
	void deletePerformance(long performanceRemoteId);
	
	void uploadLeague(long leagueId, boolean showProgress);
	void deleteLeague(long remoteId);
	Boolean hideLeague(long remoteId, boolean hide);
}
