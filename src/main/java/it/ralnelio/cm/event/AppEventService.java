/*
 * Contract for recording and reporting changes to a tournament. The two getters return stored
 * TournamentEvent pages, and every other method reports one completed change to a performance,
 * registration, purchase, seat, table, day, prize or the tournament itself. Most are keyed by
 * tournament id and carry the transfer objects or entities affected. A few take a Day or a day id
 * instead of the tournament id.
 */
package it.ralnelio.cm.event;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.TableData;
import it.ralnelio.cm.to.DayMapTO;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.SeatDataTO;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Page;

public interface AppEventService {

	/**
	 * Pages by page index and size; the checked Exception in the signature must be handled or
	 * propagated by every caller.
	 */
	Page<TournamentEvent> getAll(long tournamentId, int page,
			int size) throws Exception;

	/**
	 * Same paging, narrowed to the events of a single day of the tournament.
	 */
	Page<TournamentEvent> getAllByDay(long tournamentId,
			long dayId, int page, int size) throws Exception;

	/**
	 * table and seat are boxed Integers, so they may be null, while isSeated is passed separately.
	 */
	void addedNewPerformance(final long tournamentId, final int orderInTournament, final boolean isSeated,
			Integer table, Integer seat, final PerformanceTO performance);

	void movedToWaitList(final long tournamentId, final int dayId, final List<Registration> affected);

	void addedToWaitList(final long tournamentId, final int dayId, final RegistrationTO registration);

	void removedRegistration(final long tournamentId, String clientId, final Integer dayId, final Registration registration);

	void removedPlayer(final long tournamentId, final PerformanceTO performance);

	/**
	 * Carries the previous order in tournament alongside the performance's new state, plus its
	 * seat and the capacity of its table.
	 */
	void updatedPerformance(final long tournamentId, final int oldOrderInTournament, final PerformanceTO performance,
			Seat seat, int tableCapacity);

	void updatedPerformances(final long tournamentId, final List<PerformanceTO> performances);

	void reprintedPerformanceSeat(final long tournamentId, final Performance performance);

	/**
	 * Keyed by the performing day id rather than the tournament id.
	 */
	void movedPerformance(final long performingDayId, final PerformanceTO performance, final Seat unseat, final boolean keepBound);

	void eliminatedPerformance(final long tournamentId, final double killerPerformanceId, final PerformanceTO performance,
			final Performance killer);

	void clearedPerformanceSeats(final long tournamentId, final PerformanceTO performance);

	void updatedRegistration(final long tournamentId, final RegistrationTO registration);

	/**
	 * Buy-in payment changes have two methods, one scoped to a day and the next to the whole
	 * tournament.
	 */
	void changedBuyInPaymentInDay(final long tournamentId, final Payment payment, final PerformanceTO performance);

	void changedBuyInPaymentInTournament(final long tournamentId, final Payment payment,
			final PerformanceTO performance);

	void addedNewPurchase(final Day day, final Purchasable purchasable, final Payment payment, int price,
			final PerformanceTO performance);
	
	void changedPurchasePayment(final long tournamentId, final Purchase purchase, final Payment from, final Payment to,
			final PerformanceTO to2);

	void removedPurchase(final long tournamentId, final boolean isAddon, final Purchase applied, final PerformanceTO performance);

	void addedNewCashRebuy(final long tournamentId, BigDecimal toPay, Payment payment, PerformanceTO performance);

	/**
	 * Two overloads: this one only says whether seats were added or removed at a tournament
	 * position; the next names the table and its old and new sizes.
	 */
	void changedSeatsCount(final long tournamentId, final int orderInTournament, final boolean isIncrement);
	
	void changedSeatsCount(final long tournamentId, final int orderInTournament, final int table, final int fromSize, final int toSize);

	void addedTable(final long tournamentId, final int orderInTournament, final TableData table);

	/**
	 * A table close is reported in steps: a start with the table that stays and the seat list, an
	 * end or a cancel by table id, and closedTable with the removed table and its performances.
	 */
	void startedTableClose(final long tournamentId, final int tableToStay, final List<SeatDataTO> seats);

	void endedTableClose(final long tournamentId, final int tableId);

	void canceledTableClose(final long tournamentId, final int tableId);

	void closedTable(final long tournamentId, final int tableToRemove, List<PerformanceTO> performances);

	void executedRedraw(final List<Day> results);

	void importedStandings(final long tournamentId, final String standingsFileName);

	void swappedStandingsRow(final long tournamentId, final int firstRow, final int secondRow, final Performance first,
			final Performance second);

	/**
	 * Also receives the previously added day and whether scheduling is under way.
	 */
	void addedNewDay(final Day day, boolean isInScheduling, final Day lastAdded);

	void removedDay(final long tournamentId, final Day day);

	/**
	 * Reports one day to start together with a list of other days.
	 */
	void startedDays(final Day toStart, final List<Day> others);

	void terminatedDay(final Day lastDayPerforming);

	void updatedDayName(final String text, final Day target);

	void updatedDayBoard(final long tournamentId, final List<DayMapTO> dayMaps);

	void recalculatedRewards(final long tournamentId);

	void enabledPrizes(final long tournamentId, final boolean enabled);

	void assignedPrize(final long tournamentId, final RegistrationTO registration);

	/**
	 * Removal, termination and filing of a tournament each have their own method.
	 */
	void removedTournament(final long tournamentId);

	void terminatedTournament(final long tournamentId);

	void filedTournament(final long tournamentId);

}
