/*
 * Declares export operations that write reports to a given file path as Excel, CSV or Word
 * documents, each returning a boolean. The player and statistics exports take filter and paging
 * arguments, while the others are selected by a tournament id or a season id.
 */
package it.ralnelio.cm.component;

import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.Tournament;

import org.joda.time.LocalDate;

public interface ReportComponent {

	/**
	 * Takes search options, a sorting flag, and a page number and page size for paging.
	 */
	boolean savePlayersToExcel(
			final SearchOptions options, 
			final String filePath, 
			final boolean haveSorting, 
			int page, 
			final int pageSize);

	/**
	 * Statistics are narrowed by a date range, a tournament status, a club id and a text filter,
	 * then paged by number and size.
	 */
	boolean saveTournamentsStatsToExcel(
			final String filePath, 
			final LocalDate dateFrom, 
			final LocalDate dateTo, 
			final Tournament.Status status, 
			final long clubId, 
			final String filter, 
			int pageNumber, 
			int pageSize);

	boolean saveCashTableStatsToExcel(
			final String filePath, 
			final LocalDate dateFrom, 
			final LocalDate dateTo, 
			final Tournament.Status status, 
			final long clubId, 
			final String filter, 
			int pageNumber, 
			int pageSize);

	boolean savePrizesToExcel(
			final String filePath, 
			final long tournamentId);

	boolean saveRewardedToExcel(
			final String filePath, 
			final long tournamentId);

	boolean saveAllPlayerPurchasesToCSV(
			final String filePath, 
			final long tournamentId);

	boolean saveRegistrationsToCSV(
			final String filePath, 
			final long tournamentId);

	boolean savePurchasesToCSV(
			final String filePath, 
			final long tournamentId);

	boolean saveStandingsToExcel(
			final String filePath, 
			final long tournamentId, 
			final boolean isFinal);

	boolean saveRedrawToWord(
			final String filePath, 
			final long tournamentId);

	/**
	 * Ranking exports are keyed by season rather than by tournament.
	 */
	boolean saveRankingToExcel(
			final String filePath, 
			final long seasonId);

	boolean saveTeamRankingToExcel(
			final String filePath, 
			final long seasonId);

}
