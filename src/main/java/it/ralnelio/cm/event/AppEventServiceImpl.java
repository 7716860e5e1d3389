/*
 * Writes an audit trail of tournament operations and reads it back in pages. Each public callback
 * builds a fresh Jackson payload from the given domain or transfer objects through JsonUtil. It
 * wraps the payload in a TournamentEvent with the logged-in user, an event type and a payload
 * type, then passes it to one of two private submit methods. Those methods persist the event on
 * the TaskExecutor, either under a tournament id given by the caller or under one looked up from
 * the event's day. An SQLException from the write is logged inside the task instead of being
 * thrown to the caller.
 */
package it.ralnelio.cm.event;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.BountyPK;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.TableData;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.repository.BountyRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.to.DayMapTO;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.SeatDataTO;
import it.ralnelio.cm.util.JsonUtil;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service("appEventService")
public class AppEventServiceImpl implements AppEventService {

	/**
	 * Every use of this logger is a warning raised in the two submit methods when an event is
	 * dropped or its write fails.
	 */
	private final static Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * Supplies the bounty for a performance payload, found by day and bounty number or by
	 * tournament key, depending on the caller.
	 */
	@Autowired
	private BountyRepository bountyRepository;
	/**
	 * Every event write is scheduled here, wrapped in a CatcherTask, so persistence is decoupled
	 * from the callback that produced the event.
	 */
	@Autowired
	private TaskExecutor taskExecutor;
	/**
	 * Used only to turn an event's day id into its tournament id for day-scoped events.
	 */
	@Autowired
	private TournamentRepository tournamentRepository;
	/**
	 * Serves both the paged reads and the create calls made from the submitted tasks.
	 */
	@Autowired
	private TournamentEventRepository tournamentEventRepository;
	/**
	 * Each callback takes a new empty ObjectNode from this mapper, so no payload is shared between
	 * events.
	 */
	@Autowired
	private ObjectMapper objectMapper;
	
	/**
	 * Returns one page of a tournament's stored events; pageNum and pageSize go into a Spring Data
	 * PageRequest, which is zero-based and rejects a negative page or a size below 1.
	 */
	public Page<TournamentEvent> getAll(final long tournamentId, int pageNum, int pageSize) throws Exception {
		// A tournament id of 0 or below fails here with Guava's IllegalArgumentException before
		// the repository is touched.
		Preconditions.checkArgument(tournamentId>0);
		try {
			return tournamentEventRepository.findAll(tournamentId, new PageRequest(pageNum, pageSize));
		} catch (SQLException ex) {
			// An SQLException whose message contains "not found" is treated as "no events yet" and
			// yields an empty page; any other SQLException is rethrown unchanged.
			if (ex.getMessage().contains("not found")) {
				return new PageImpl<TournamentEvent> (Collections.emptyList());
			}
			throw ex;
		}
	}

	/**
	 * Same as getAll but limited to one day of the tournament; both ids must be positive.
	 */
	public Page<TournamentEvent> getAllByDay(final long tournamentId, final long dayId, final int pageNum, final int pageSize) throws Exception {
		Preconditions.checkArgument(tournamentId>0);
		Preconditions.checkArgument(dayId>0);
		try {
			return tournamentEventRepository.findAllByDay(tournamentId, dayId, new PageRequest(pageNum, pageSize));
		} catch (SQLException ex) {
			// Same "not found" handling as getAll: empty page for that message, rethrow otherwise.
			if (ex.getMessage().contains("not found")) {
				return new PageImpl<TournamentEvent> (Collections.emptyList());
			}
			throw ex;
		}
	}

	/**
	 * Records a NEW_PERFORMANCE event whose payload holds the performance, its registration and a
	 * nested request object with the timeliness flag, the average and the requested seat. The
	 * event is day-scoped, so the tournament is resolved later from dayId.
	 */
	public void addedNewPerformance(final long dayId, final int avgPoints, final boolean forceTimeliness, final Integer requestedTable, final Integer requestedPosition, final PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		// A bounty number of 0 or below means the performance has no bounty, so no lookup is made
		// and null goes to the performance node.
		Bounty bounty = (perf.getBounty()>0 ? bountyRepository.findByDayAndNumber(dayId, perf.getBounty()) : null);
		JsonUtil.putPerformanceNode(payload, perf, bounty);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		// putObject creates and attaches the child node; the following puts fill it, giving for
		// example {"request":{"timeliness":true,"average":1500,...}}.
		ObjectNode request = payload.putObject("request");
		request.put("timeliness", forceTimeliness);
		request.put("average", avgPoints);
		JsonUtil.putSeatNode(request, requestedTable, requestedPosition);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_PERFORMANCE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());
	}
	
	/**
	 * Emits one REMOVED_PERFORMANCE event per registration, each carrying the same performance
	 * sequence in its request; an empty list submits nothing.
	 */
	public void movedToWaitList(final long dayId, final int performanceSeq, final List<Registration> registrations) {
		registrations.forEach(reg -> {
			ObjectNode payload = objectMapper.createObjectNode();
			JsonUtil.putRegistrationNodes(payload, reg);
			ObjectNode request = payload.putObject("request");
			request.put("performance", performanceSeq);
			submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_PERFORMANCE)
				.payloadType(AppEventPayloadType.REGISTRATION)
				.payloadData(payload)
				.day(dayId)
				.build());		
		});
		
	}
	
	/**
	 * Records a NEW_REGISTRATION event for a registration added to the waiting list.
	 */
	public void addedToWaitList(final long dayId, final int avgPoints, final RegistrationTO reg) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putRegistrationNodes(payload, reg);
		// The request object is added only for a positive average, so avgPoints 0 yields a payload
		// with no "request" key at all.
		if (avgPoints>0) {
			ObjectNode request = payload.putObject("request");
			request.put("average", avgPoints);
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_REGISTRATION)
				.payloadType(AppEventPayloadType.REGISTRATION)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records a REMOVED_REGISTRATION event; the refund type is always written to the request,
	 * while the performance sequence is added only when one is given.
	 */
	public void removedRegistration(final long dayId, final String refundType, final Integer performanceSeq, final Registration reg) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putRegistrationNodes(payload, reg);
		ObjectNode request = payload.putObject("request");
		request.put("refundType", refundType);
		// A null performanceSeq leaves the "performance" key out; unboxing is done only after this
		// check, which avoids a NullPointerException.
		if (performanceSeq!=null) {
			request.put("performance", performanceSeq.intValue());
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_REGISTRATION)
				.payloadType(AppEventPayloadType.REGISTRATION)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records REMOVED_PLAYER at tournament level: the event gets no day, so it goes through the
	 * submit overload that takes the tournament id directly.
	 */
	public void removedPlayer(final long tournamentId, final PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		// With no day available, the bounty is found by its composite key of tournament id and
		// bounty number instead of by day.
		Bounty bounty = (perf.getBounty()>0 ? bountyRepository.findOne(new BountyPK(tournamentId, perf.getBounty())) : null);
		JsonUtil.putPerformanceNode(payload, perf, bounty);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_PLAYER)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.build());
	}

	/**
	 * Records UPDATED_PERFORMANCE; the previous seat and previous points are passed with the
	 * current performance so the payload shows the change, and the average is added only when
	 * positive.
	 */
	public void updatedPerformance(final long dayId, final int avgPoints, final PerformanceTO perf, final Seat lastSeat, final int lastPoints) {
		ObjectNode payload = objectMapper.createObjectNode();
		Bounty bounty = (perf.getBounty()>0 ? bountyRepository.findByDayAndNumber(dayId, perf.getBounty()) : null);
		JsonUtil.putPerformanceNode(payload, perf, bounty, lastSeat, lastPoints);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		if (avgPoints>0) {
			ObjectNode request = payload.putObject("request");
			request.put("average", avgPoints);
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_PERFORMANCE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	public void updatedPerformances(final long dayId, final List<PerformanceTO> perfList) {
		// do nothing
	}

	/**
	 * Works from a Performance entity rather than a transfer object, with no bounty; only its
	 * first registration is recorded.
	 */
	public void reprintedPerformanceSeat(final long dayId, final Performance perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null);
		// A null or empty registration list leaves the payload without registration nodes instead
		// of failing on get(0).
		if (perf.getRegistrations()!=null && !perf.getRegistrations().isEmpty()) {
			JsonUtil.putRegistrationNodes(payload, perf.getRegistrations().get(0));
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REPRINTED_SEAT)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Always records BACK_IN_PLAY_PERFORMANCE with the seat the performance came from; the
	 * previous-points argument to the performance node is fixed at 0.
	 */
	public void movedPerformance(final long dayId, final PerformanceTO perf, final Seat lastSeat, final boolean putBack) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null, lastSeat, 0);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.BACK_IN_PLAY_PERFORMANCE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records ELIMINATED_PERFORMANCE for perf, optionally nesting the performance that eliminated
	 * it and the cash-out amount.
	 */
	public void eliminatedPerformance(final long dayId, final double cashOut, PerformanceTO perf, Performance eliminatingPerf) {
		ObjectNode payload = objectMapper.createObjectNode();
		Bounty bounty = (perf.getBounty()>0 ? bountyRepository.findByDayAndNumber(dayId, perf.getBounty()) : null);
		JsonUtil.putPerformanceNode(payload, perf, bounty);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		// The eliminating performance and its first registration are written under their own
		// "eliminating" object, so their keys cannot clash with those of the eliminated
		// performance.
		if (eliminatingPerf!=null) {
			ObjectNode eliminatingNode = payload.putObject("eliminating");
			JsonUtil.putPerformanceNode(eliminatingNode, eliminatingPerf, null);
			if (eliminatingPerf.getRegistrations()!=null && !eliminatingPerf.getRegistrations().isEmpty()) {
				JsonUtil.putRegistrationNodes(eliminatingNode, eliminatingPerf.getRegistrations().get(0));
			}
		}
		// The request object is always present, but a cash-out of 0 leaves it empty: cashOut 0
		// gives "request":{} while 25.5 gives "request":{"cashOut":25.5}.
		ObjectNode request = payload.putObject("request");
		if (cashOut>0) {
			request.put("cashOut", cashOut);
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.ELIMINATED_PERFORMANCE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records REMOVED_SEATS for the performance and its registration, with no bounty lookup.
	 */
	public void clearedPerformanceSeats(long dayId, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_SEATS)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());
	}

	/**
	 * Records UPDATED_REGISTRATION with only the registration nodes.
	 */
	public void updatedRegistration(long dayId, RegistrationTO reg) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putRegistrationNodes(payload, reg);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_REGISTRATION)
				.payloadType(AppEventPayloadType.REGISTRATION)
				.payloadData(payload)
				.day(dayId)
				.build());
	}

	/**
	 * Reuses the UPDATED_REGISTRATION type with a PERFORMANCE payload; the new payment is stored
	 * by enum name, so payment must not be null.
	 */
	public void changedBuyInPaymentInDay(long dayId, Payment payment, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		ObjectNode request = payload.putObject("request");
		request.put("payment", payment.name());
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_REGISTRATION)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
		
	}

	/**
	 * Same payload as the day variant, but the event carries no day and is persisted directly
	 * under tournamentId.
	 */
	public void changedBuyInPaymentInTournament(long tournamentId, Payment payment, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		ObjectNode request = payload.putObject("request");
		request.put("payment", payment.name());
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_REGISTRATION)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.build());
	}

	/**
	 * Records NEW_PURCHASE with the day, performance and purchase details; the day id for the
	 * event comes from the Day object, so day must be non-null.
	 */
	public void addedNewPurchase(Day day, Purchasable purchasable, Payment payment, int avgPoints, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putDayNode(payload, day);
		JsonUtil.putPerformanceNode(payload, perf, null);
		JsonUtil.putPurchaseNode(payload, purchasable, payment, avgPoints);
		// The player node is added only when the performance has a registration; otherwise the
		// payload holds no player.
		if (perf.getRegistration()!=null) {
			JsonUtil.putPlayerNode(payload, perf.getRegistration().getPlayer());
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_PURCHASE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(day.getId())
				.build());
	}

	/**
	 * Records UPDATED_PURCHASE; both the new and the previous payment go into the purchase nodes
	 * so the change can be read from one event.
	 */
	public void changedPurchasePayment(long dayId, Purchase purchase, Payment newPayment, Payment lastPayment, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPurchaseNodes(payload, purchase, newPayment, lastPayment);
		JsonUtil.putPerformanceNode(payload, perf, null);
		if (perf.getRegistration()!=null) {
			JsonUtil.putPlayerNode(payload, perf.getRegistration().getPlayer());
		}
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_PURCHASE)
				.payloadType(AppEventPayloadType.PURCHASE)
				.payloadData(payload)
				.day(dayId)
				.build());
	}

	/**
	 * Records REMOVED_PURCHASE; the purchase nodes get null for both payments, and whether credits
	 * were used is kept in the request.
	 */
	public void removedPurchase(long dayId, boolean useCredits, Purchase purchase, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPurchaseNodes(payload, purchase, null, null);
		JsonUtil.putPerformanceNode(payload, perf, null);
		if (perf.getRegistration()!=null) {
			JsonUtil.putPlayerNode(payload, perf.getRegistration().getPlayer());
		}
		ObjectNode request = payload.putObject("request");
		request.put("useCredits", useCredits);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_PURCHASE)
				.payloadType(AppEventPayloadType.PURCHASE)
				.payloadData(payload)
				.day(dayId)
				.build());
	}

	/**
	 * Records a cash rebuy under the same NEW_PURCHASE type as addedNewPurchase, but as a cash
	 * purchase node plus a request holding the value and the payment.
	 */
	public void addedNewCashRebuy(long dayId, BigDecimal value, Payment payment, PerformanceTO perf) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putPerformanceNode(payload, perf, null);
		JsonUtil.putRegistrationNodes(payload, perf.getRegistration());
		JsonUtil.putCashPurchaseNode(payload, value, payment);
		ObjectNode request = payload.putObject("request");
		// A null value is left out of the request; otherwise the BigDecimal is stored as a double,
		// so digits beyond double precision are lost.
		if (value!=null) {
			request.put("value", value.doubleValue());
		}
		// Unlike value, payment has no null check, so a null payment fails here.
		request.put("payment", payment.name());
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_PURCHASE)
				.payloadType(AppEventPayloadType.PERFORMANCE)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records UPDATED_SEATS for a day-wide request; the result flag is the caller's seatsChanged,
	 * so an unchanged layout is logged with false.
	 */
	public void changedSeatsCount(long dayId, int requestedCount, boolean seatsChanged) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, seatsChanged);
		ObjectNode request = payload.putObject("request");
		request.put("requestedCount", requestedCount);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_SEATS)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Per-table variant whose result is always true; for example table 3 going from 9 to 8 seats
	 * stores table 3, previousCount 9 and updatedCount 8.
	 */
	public void changedSeatsCount(long dayId, int tableNum, int requestedCount, int oldSeats, int newSeats) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, true);
		ObjectNode request = payload.putObject("request");
		request.put("table", tableNum);
		request.put("requestedCount", requestedCount);
		request.put("previousCount", oldSeats);
		request.put("updatedCount", newSeats);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_SEATS)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.day(dayId)
				.build());		
		
	}

	/**
	 * Records NEW_TABLE with the table data and its number.
	 */
	public void addedTable(long dayId, int tableNum, TableData tableData) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putTableNode(payload, tableData);
		ObjectNode request = payload.putObject("request");
		request.put("table", tableNum);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_TABLE)
				.payloadType(AppEventPayloadType.TABLE)
				.payloadData(payload)
				.day(dayId)
				.build());		
		
	}

	/**
	 * Records STARTED_TABLE_SPLIT with the seats of the table being closed, written through the
	 * table-split node.
	 */
	public void startedTableClose(long dayId, int tableNum, List<SeatDataTO> seats) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putTableSplitNode(payload, seats);
		ObjectNode request = payload.putObject("request");
		request.put("table", tableNum);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.STARTED_TABLE_SPLIT)
				.payloadType(AppEventPayloadType.TABLE_SPLIT)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records COMPLETED_TABLE_SPLIT; the payload matches canceledTableClose and only the event
	 * type tells the two apart.
	 */
	public void endedTableClose(long dayId, int tableNum) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, true);
		ObjectNode request = payload.putObject("request");
		request.put("table", tableNum);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.COMPLETED_TABLE_SPLIT)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.day(dayId)
				.build());		
		
	}

	/**
	 * Records CANCELED_TABLE_SPLIT with a true result and the table number.
	 */
	public void canceledTableClose(long dayId, int tableNum) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, true);
		ObjectNode request = payload.putObject("request");
		request.put("table", tableNum);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.CANCELED_TABLE_SPLIT)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	public void closedTable(long dayId, int tableNum, List<PerformanceTO> perfList) {
		// do nothing
	}

	/**
	 * Emits one REDRAW event per day, each under its own day id so each is resolved to its
	 * tournament separately; an empty list emits nothing.
	 */
	public void executedRedraw(List<Day> days) {
		for (Day d : days) {
			ObjectNode payload = objectMapper.createObjectNode();
			JsonUtil.putResultNode(payload, true);
			JsonUtil.putDayNode(payload, d);
			submit(TournamentEvent.builder()
					.principal(ServiceUtil.getLoggedUser())
					.type(AppEventType.REDRAW)
					.payloadType(AppEventPayloadType.RESULT)
					.payloadData(payload)
					.day(d.getId())
					.build());		
		}
	}

	public void importedStandings(long dayId, String fileName) {
		// do nothing
	}

	/**
	 * Records SWAPPED_RANK with a "ranks" array of zero to two entries, one per performance and
	 * its position.
	 */
	public void swappedStandingsRow(long dayId, int posA, int posB, Performance perfA, Performance perfB) {
		ObjectNode payload = objectMapper.createObjectNode();
		ArrayNode arrayNode = payload.putArray("ranks");
        ObjectNode nodeA = JsonUtil.newRankNode(perfA, posA);
        // A null rank node is skipped, so when both nodes are null the event still goes out, with
        // "ranks":[].
        if (nodeA!=null) {
            arrayNode.add(nodeA);
        }
        ObjectNode nodeB = JsonUtil.newRankNode(perfB, posB);
        if (nodeB!=null) {
            arrayNode.add(nodeB);
        }
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.SWAPPED_RANK)
				.payloadType(AppEventPayloadType.RANKS)
				.payloadData(payload)
				.day(dayId)
				.build());		
	}

	/**
	 * Records NEW_DAY under the new day's id; the request always carries the nextMajor flag.
	 */
	public void addedNewDay(Day copyDay, boolean createNext, Day day) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putDayNode(payload, day);
		ObjectNode request = payload.putObject("request");
		// copyOf is written only when the day was copied from another; its value is the source
		// day's display name from ServiceUtil.
		if (copyDay!=null) {
			request.put("copyOf", ServiceUtil.dayName(copyDay));
		}
		request.put("nextMajor", createNext);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.NEW_DAY)
				.payloadType(AppEventPayloadType.DAY)
				.payloadData(payload)
				.day(day.getId())
				.build());		
	}

	/**
	 * Goes through the tournament-id overload, so storing the event needs no day-to-tournament
	 * lookup; the day id is still set on the event.
	 */
	public void removedDay(long tournamentId, Day day) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putDayNode(payload, day);
		submit(tournamentId,TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REMOVED_DAY)
				.payloadType(AppEventPayloadType.DAY)
				.payloadData(payload)
				.day(day.getId())
				.build());		
	}

	/**
	 * Emits one STARTED_DAY event per started day, each naming the requested day as its target; an
	 * empty list emits nothing.
	 */
	public void startedDays(Day requestedDay, List<Day> days) {
		for (Day d : days) {
			ObjectNode payload = objectMapper.createObjectNode();
			JsonUtil.putResultNode(payload, true);
			JsonUtil.putDayNode(payload, d);
			ObjectNode request = payload.putObject("request");
			request.put("target", ServiceUtil.dayName(requestedDay));
			submit(TournamentEvent.builder()
					.principal(ServiceUtil.getLoggedUser())
					.type(AppEventType.STARTED_DAY)
					.payloadType(AppEventPayloadType.DAY)
					.payloadData(payload)
					.day(d.getId())
					.build());		
		}
	}

	/**
	 * Records STOPPED_DAY with the day node only.
	 */
	public void terminatedDay(Day day) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putDayNode(payload, day);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.STOPPED_DAY)
				.payloadType(AppEventPayloadType.DAY)
				.payloadData(payload)
				.day(day.getId())
				.build());		
	}

	/**
	 * Records RENAMED_DAY; the day node holds the current name and the request keeps the previous
	 * one.
	 */
	public void updatedDayName(String oldName, Day day) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putDayNode(payload, day);
		ObjectNode request = payload.putObject("request");
		request.put("previous", oldName);
		submit(TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.RENAMED_DAY)
				.payloadType(AppEventPayloadType.DAY)
				.payloadData(payload)
				.day(day.getId())
				.build());		
	}

	/**
	 * Records UPDATED_DAY_BOARD at tournament level with one array entry per day; days for which
	 * JsonUtil builds no node are left out of the array.
	 */
	public void updatedDayBoard(long tournamentId, List<DayMapTO> result) {
		ObjectNode payload = objectMapper.createObjectNode();
        ArrayNode arrayNode = payload.putArray("days");
        for (DayMapTO d : result) {
            ObjectNode node = JsonUtil.newDayNode(d);
            if (node!=null) {
                arrayNode.add(node);
            }
        }
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.UPDATED_DAY_BOARD)
				.payloadType(AppEventPayloadType.DAY)
				.payloadData(payload)
				.build());		
	}

	/**
	 * Records RECALCULATED_PRIZES with a fixed true result.
	 */
	public void recalculatedRewards(long tournamentId) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, true);
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.RECALCULATED_PRIZES)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.build());		
	}

	/**
	 * The result flag here is the requested enable state itself, so disabling prizes is logged
	 * with false.
	 */
	public void enabledPrizes(long tournamentId, boolean enable) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, enable);
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.ENABLED_PRIZES)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.build());		
	}

	/**
	 * Records REWARDED_REGISTRATION at tournament level with the rewarded registration.
	 */
	public void assignedPrize(long tournamentId, RegistrationTO reg) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putRegistrationNodes(payload, reg);
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.REWARDED_REGISTRATION)
				.payloadType(AppEventPayloadType.REGISTRATION)
				.payloadData(payload)
				.build());		
	}

	public void removedTournament(long tournamentId) {
		// do nothing
	}

	/**
	 * Records ENDED_TOURNAMENT with a fixed true result.
	 */
	public void terminatedTournament(long tournamentId) {
		ObjectNode payload = objectMapper.createObjectNode();
		JsonUtil.putResultNode(payload, true);
		submit(tournamentId, TournamentEvent.builder()
				.principal(ServiceUtil.getLoggedUser())
				.type(AppEventType.ENDED_TOURNAMENT)
				.payloadType(AppEventPayloadType.RESULT)
				.payloadData(payload)
				.build());		
		
	}

	public void filedTournament(long tournamentId) {
		// do nothing
	}

	/**
	 * Tournament-scoped write: the id is checked on the calling thread, and only a positive id
	 * leads to a task being scheduled.
	 */
	private void submit(final long tournamentId, final TournamentEvent event) {
		// An id of 0 or below drops the event with a warning; nothing is scheduled and the caller
		// is not told.
		if (tournamentId<=0) {
			logger.warn("Invalid tournament {}", tournamentId);
			return;
		}
		// An SQLException from create is logged inside the task, so it never reaches the method
		// that produced the event.
		taskExecutor.execute(new CatcherTask(() -> {
			try {
				tournamentEventRepository.create(tournamentId, event);
			} catch (SQLException ex) {
				logger.warn("Execution failed", ex);
			}
		}));
	}

	/**
	 * Day-scoped write: both checks and the tournament lookup happen inside the task, when it
	 * runs, not when submit is called.
	 */
	private void submit(final TournamentEvent event) {
		taskExecutor.execute(new CatcherTask(() -> {
			Long dayId = event.getDay();
			// An event built without a day cannot be tied to a tournament, so it is dropped with a
			// warning.
			if (dayId==null) {
				logger.warn("Null day");
				return;
			}
			// For example an event for day 42 whose lookup returns 7 is stored with create(7,
			// event); a null result means the day maps to no tournament and the event is dropped.
			Long tournamentId = tournamentRepository.findRefByDayId(dayId.longValue());
			if (tournamentId==null) {
				logger.warn("Unknown tournament for day {}", dayId);
				return;
			}
			// Write failures are logged the same way as in the tournament-scoped overload.
			try {
				tournamentEventRepository.create(tournamentId.longValue(), event);
			} catch (SQLException ex) {
				logger.warn("Execution failed", ex);
			}
		}));		
	}
}
