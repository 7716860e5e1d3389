/*
 * REST resource under /v2/tournaments that lists, saves, copies, terminates and deletes
 * tournaments, and manages their players, performances, registrations and poster image. Every
 * endpoint delegates the real work to injected services. Changes are then pushed outward: most
 * mutations call remoteService to upload or delete the tournament remotely, log an event through
 * appEventService, and rewrite or delete paper messages. The resource keeps no per-request state;
 * it shares only the injected services and the two directory paths read from system properties.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.util.ServiceUtil.ISO8601_FORMATTER;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.config.CmMetricsContextListener;
import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Day.Status;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentExpense;
import it.ralnelio.cm.event.AppEventService;
import it.ralnelio.cm.event.TournamentEvent;
import it.ralnelio.cm.exception.BusySeatDeleteException;
import it.ralnelio.cm.exception.DayConfigurationException;
import it.ralnelio.cm.exception.NullLimitException;
import it.ralnelio.cm.exception.RemoteNotReacheableException;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.papermessages.PaperMessages.MultipleRegistrationsLoader;
import it.ralnelio.cm.papermessages.RegisteredPlayerTO;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.service.LevelService;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cm.service.PlayerService;
import it.ralnelio.cm.service.RegistrationService;
import it.ralnelio.cm.service.TournamentService;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.LeagueProvisionTO;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.PerformanceFlag;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Spring component that Jersey serves as a resource; its fields are set once by injection and then
 * only read by the endpoints.
 */
@Component
@Path("/v2/tournaments")
public class TournamentResource {
	/**
	 * Logger looked up by a fixed name rather than by class; here it is used only to report
	 * constraint violations raised while saving in put.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * Root directory for poster files; poster names are stored relative to it with '/' separators,
	 * which are converted to the platform separator before a file is deleted.
	 */
	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;
	/**
	 * Directory handed to paperMessages.saveAllRegistrations when terminate rewrites
	 * registrations.
	 */
	@Value("#{systemProperties.cm_picture_dir}")
	private String pictureDirPath;

	@Autowired
	private AppEventService appEventService;
	@Autowired
	private ClubService clubService;
	@Autowired
	private DayTimerService dayTimerService;
	@Autowired
	private DayService dayService;
	@Autowired
	private LevelService levelService;
	@Autowired
	private PaperMessages paperMessages;
	@Autowired
	private PerformanceService performanceService;
	@Autowired
	private PlayerService playerService;
	@Autowired
	private RegistrationService registrationService;
	@Autowired
	private RemoteService remoteService;
	@Autowired
	private TournamentService tournamentService;

	/**
	 * A missing start or end date becomes null and is passed on as an open bound; a malformed date
	 * makes LocalDate.parse throw before the service is called; an absent game id arrives as 0.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Page<TournamentTO> getAll(
			@QueryParam("text") String text,
			@QueryParam("status") Tournament.Status status,
			@QueryParam("game") long gameId,
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size
	) {
		LocalDate start = (startDate != null? LocalDate.parse(startDate, ISO8601_FORMATTER) : null);
		LocalDate end = (endDate != null? LocalDate.parse(endDate, ISO8601_FORMATTER) : null);
		return tournamentService.getAll(start, end, status, gameId, text, page, size);
	}

	/**
	 * Same date handling as getAll; excl_league defaults to 0 when absent.
	 */
	@GET
	@Path("not_in_league")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<TournamentTO> getAllExcludingLeague(
			@QueryParam("excl_league") @DefaultValue("0") long excludedLeagueId,
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size
	) {
		LocalDate start = (startDate != null? LocalDate.parse(startDate, ISO8601_FORMATTER) : null);
		LocalDate end = (endDate != null? LocalDate.parse(endDate, ISO8601_FORMATTER) : null);
		return tournamentService.getAllExcludingLeague(excludedLeagueId, start, end, page, size);
	}

	/**
	 * Cash-desk list: tournaments with a day in the active or ended status, returned as a plain
	 * list rather than a Page.
	 */
	@GET
	@Path("cashable")
	@Produces(MediaType.APPLICATION_JSON)
	public List<TournamentTO> getForCashdesk(
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size
	) {
		return tournamentService.getByDayStatuses(Arrays.asList(Day.Status.active, Day.Status.ended), page, size);
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO get(@PathParam("id") long tournamentId) {
		return tournamentService.getTO(tournamentId);
	}
	/**
	 * Creates, updates or copies a tournament. A path id of 0 or less with a positive copyId
	 * copies the tournament in the body, whose levels and day 1s are then taken from copyId; a
	 * positive path id updates; otherwise a new tournament is created, and numDay1 greater than 0
	 * is passed to dayService.checkNumDay1.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO put(
			@PathParam("id") long tournamentId,
			@QueryParam("numDay1") @DefaultValue("0") int numDay1,
			@QueryParam("copyId") @DefaultValue("0") long copyId,
			TournamentTO tournament
	) throws BusySeatDeleteException, NullLimitException {
		// The path id must equal the body id, otherwise Guava throws IllegalArgumentException
		// before anything is saved.
		Preconditions.checkArgument(Objects.equal(tournamentId, tournament.getId()));
		// The type is forced to tournament whatever the body carries.
		tournament.setCompetitionType(Tournament.Type.tournament);
		Tournament toSave = tournament.toEntity();
		List<Bounty> bounties = null;
		List<TournamentExpense> expenses = null;
		// Copy mode: the entity is reset to a new, scheduled tournament with hidden prizes, no
		// dates and no multi-room link, so the source's progress is not carried over.
		if (tournamentId <= 0L && copyId > 0L) {
			toSave.setId(0L);
			toSave.setHidePrizes(true);
			toSave.setStatus(Tournament.Status.scheduled);
			toSave.setStartDate(null);
			toSave.setEndDate(null);
			toSave.setMultiRoomId(null);
			// Bounties and expenses are set aside and cleared so that the first save creates the
			// tournament without them; they are re-added in the second save, once the new id
			// exists.
			bounties = new ArrayList<>(toSave.getBounties());
			expenses = new ArrayList<>(toSave.getExpenses());
			toSave.getBounties().clear();
			toSave.getExpenses().clear();
			// Day and precondition ids on the body's buy-ins and additions are zeroed, so the copy
			// does not reuse the source tournament's ids when updatePurchasablesConstraints runs.
			tournament.getBuyIns().forEach(p -> {
				p.getDays().forEach(d -> d.setId(0L));
				p.getPreconditions().forEach(c -> c.setId(0L));
			});
			tournament.getAdditions().forEach(p -> {
				p.getDays().forEach(d -> d.setId(0L));
				p.getPreconditions().forEach(c -> c.setId(0L));
			});
		}
		// The body carries no levels, and the save drops the levels it lacks: an update keeps the stored ones.
		if (tournamentId > 0L)
			for (LevelTO l : levelService.getByTournamentId(tournamentId)) toSave.addLevel(l.getEntity(tournamentId));
		Tournament tmp;
		try {
			// The first save assigns the id that the levels, bounties and expenses of a copy are
			// then bound to.
			tmp = tournamentService.save(toSave, false);
			// Copy mode: levels are read from the source tournament and re-created with the new
			// id, then the set-aside bounties and expenses are re-added. After a second save,
			// dayService.copyAllDay1s copies the source's day 1s; numDay1 is ignored on this path.
			if (tournamentId <= 0L && copyId > 0L) {
				for (LevelTO l : levelService.getByTournamentId(copyId)) {
					tmp.addLevel(l.getEntity(tmp.getId()));
				}
				if (bounties != null)
					for (Bounty b : bounties) tmp.addBounty(b);
				if (expenses != null)
					for (TournamentExpense e : expenses) tmp.addExpense(e);
				tmp = tournamentService.save(tmp, false);
				tmp = dayService.copyAllDay1s(copyId, tmp);
			}
			else if (numDay1 > 0) {
				tmp = dayService.checkNumDay1(tmp, numDay1);
			}
			// Purchasable constraints come from the request body and are applied last on every
			// path, after the levels and days exist.
			tmp = tournamentService.updatePurchasablesConstraints(tmp, tournament.getBuyIns(), tournament.getAdditions());
		} catch(ConstraintViolationException ex) {
			// Each violation is logged with its property path, then the same exception is
			// rethrown, so the remote upload and paper message below are skipped.
			for (ConstraintViolation<?> cv : ex.getConstraintViolations())
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			throw ex;
		}
		// Runs only after a successful save; the response is re-read from the service so it
		// reflects every step above.
		remoteService.uploadTournament(tmp.getId());
		paperMessages.saveTournament(tmp.getId());
		return tournamentService.getTO(tmp.getId());
	}

	/**
	 * Returns false when the tournament does not exist. The remote copy is deleted first, if it
	 * has a positive remote id, whatever the local delete returns.
	 */
	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") long tournamentId) {
		boolean result = false;
		Tournament t = tournamentService.get(tournamentId);
		if (t != null) {
			// remove from online server if present
			if (t.getRemoteId() != null && t.getRemoteId() > 0L) remoteService.deleteTournament(t.getRemoteId());
			result = tournamentService.delete(tournamentId);
			// The removal event is logged even when the local delete returns false, while paper
			// messages are deleted only on success.
			appEventService.removedTournament(tournamentId);
			if (result) paperMessages.deleteTournament(tournamentId);
		}
		return result;
	}

	@GET
	@Path("{id}/leagues")
	@Produces(MediaType.APPLICATION_JSON)
	public List<LeagueProvisionTO> getLeagueProvisions(@PathParam("id") long tournamentId) {
		return tournamentService.getLeagueProvisions(tournamentId);
	}

	@GET
	@Path("{id}/events")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<TournamentEvent> getEvents(
			@PathParam("id") long tournamentId,
			@QueryParam("day") @DefaultValue("0") long dayId,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size
	) throws Exception {
		// A positive day id limits the events to that day; 0, the default, returns events for the
		// whole tournament.
		if (dayId > 0L)
			return appEventService.getAllByDay(tournamentId, dayId, page, size);
		else
			return appEventService.getAll(tournamentId, page, size);
	}

	/**
	 * Finds the day to close, then terminates the tournament. One day is used only if it has
	 * ended. With several days, the last list element must have ended; all days must be ended, or
	 * none is chosen. Scanning backward, the first day with minor 0 or less is chosen. Example:
	 * days with minors 0, 1, 2, all ended, choose the first. If the last day has ended but none
	 * has minor 0 or less, or an earlier day has not ended, DayConfigurationException is thrown.
	 */
	@GET
	@Path("{id}/end")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO terminate(@PathParam("id") long tournamentId) {
		Day endingDay = null;
		List<Day> days = dayService.getByTournament(tournamentId);
		if (days.size() == 1) {
			Day onlyDay = days.get(0);
			if (Objects.equal(Day.Status.ended, onlyDay.getStatus()))
				endingDay = onlyDay;
		} else if (!days.isEmpty() && Objects.equal(Status.ended, days.get(days.size()-1).getStatus()) ) {
			for(int i = days.size()-1; i >= 0; i--) {
				Day d = days.get(i);
				if (!Objects.equal(Status.ended, d.getStatus())) {
					endingDay = null;
					break;
				}
				if (endingDay == null && d.getMinor() <= 0) endingDay = d;
			}
			if (endingDay == null)
				throw new DayConfigurationException("Tournament cannot be terminated because the trailing day is not a single flight.");
		}
		if (endingDay != null) {
			// The ending day's remaining active performances are eliminated, and the returned
			// count decides whether registrations are rewritten. Its end-of-day situation is
			// saved, and the shared room/day/count metric is decremented.
			Integer count  = performanceService.eliminateActives(endingDay.getId());
			endingDay = dayService.saveEndOfDaySituation(endingDay.getId());
			appEventService.terminatedDay(endingDay);
			CmMetricsContextListener.counter("room", "day", "count").dec();
			if (count != null && count > 0) {
				// The loader pages through the tournament's performances with both service flags
				// true. numPages reads page 0 only to get the total page count. load flattens each
				// performance's registrations into RegisteredPlayerTO entries that carry the
				// re-entry flag.
				paperMessages.saveAllRegistrations(tournamentId, new MultipleRegistrationsLoader() {
					@Override
					public int numPages(int pageSize) {
						return performanceService.getAllByTournament(tournamentId, true, true, 0, pageSize).getTotalPages();
					}
					@Override
					public List<RegisteredPlayerTO> load(int pageNum, int pageSize) {
						return performanceService.getAllByTournament(tournamentId, true, true, pageNum, pageSize).getContent().stream()
							.flatMap(f -> f.getRegistrations().stream())
							.map(r -> new RegisteredPlayerTO(r.getId(), tournamentId, r.getPlayer(), r.getPerformance().isReEntry()))
							.collect(Collectors.toList());
					}
				}, pictureDirPath);
				if (endingDay != null) dayTimerService.broadcast(endingDay.getId());
			}
		}
		// Runs on every path, whether or not a day was closed: standings are fixed over the days
		// as re-read after the end-of-day save, remaining actives are removed, and then the
		// tournament is terminated and uploaded.
		performanceService.fixStandings(dayService.getByTournament(tournamentId));
		performanceService.removeActivesByTournament(tournamentId);
		TournamentTO result = tournamentService.terminate(tournamentId);
		appEventService.terminatedTournament(tournamentId);
		remoteService.uploadTournament(tournamentId);
		return result;
	}

	@GET
	@Path("{id}/file")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO file(@PathParam("id") long tournamentId) {
		// Delegates to tournamentService.file and records a matching event; no remote upload is
		// made here.
		TournamentTO to = tournamentService.file(tournamentId);
		appEventService.filedTournament(tournamentId);
		return to;
	}

	@GET
	@Path("{id}/uploadable")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean isUploadable(@PathParam("id") long tournamentId) {
		// return true if there is any uploadable child day
		return tournamentService.countUploadable(tournamentId) > 0L;
	}

	@GET
	@Path("{id}/upload")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean upload(@PathParam("id") long tournamentId) {
		// The return value tells the caller whether uploadable days still remain after the upload,
		// for example when some did not reach the remote.
		remoteService.uploadTournament(tournamentId);
		// return true if there is still any uploadable day
		return tournamentService.countUploadable(tournamentId) > 0L;
	}

	@GET
	@Path("{id}/network_hidden")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean networkHidden(
			@PathParam("id") long tournamentId,
			@QueryParam("hidden") @DefaultValue("false") boolean hidden
	) throws RemoteNotReacheableException {
		// Only tournaments with a positive remote id can change. A null reply from the remote
		// means it could not be reached. The local flag is updated only when the remote reports
		// the requested value; for example, requesting true and receiving false returns false and
		// changes nothing locally.
		Tournament t = tournamentService.get(tournamentId);
		if (t != null && t.getRemoteId() != null && t.getRemoteId() > 0L) {
			Boolean remoteHidden = remoteService.hideTournament(t.getRemoteId(), hidden);
			if (remoteHidden == null) throw new RemoteNotReacheableException();
			else if (remoteHidden == hidden)
				return tournamentService.setNetworkHidden(tournamentId, hidden);
		}
		return false;
	}

	@GET
	@Path("{id}/enable_prizes")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean enablePrizes(
			@PathParam("id") long tournamentId,
			@QueryParam("en") @DefaultValue("false") boolean enable
	) {
		// Rewards of eliminated players are recomputed only when the service returns true, but the
		// upload and the event run either way.
		boolean result = tournamentService.enablePrizes(tournamentId, enable);
		if (result) performanceService.updateRewardsForEliminated(tournamentId);
		remoteService.uploadTournament(tournamentId);
		appEventService.enabledPrizes(tournamentId, enable);
		return result;
	}

	@GET
	@Path("{id}/search_players")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Player> searchPlayers(
			@PathParam("id") long tournamentId,
			@QueryParam("unregistered") @DefaultValue("false") boolean notRegistered,
			@QueryParam("text") String text,
			@QueryParam("size") @DefaultValue("20") int size
	) {
		List<Player> result;
		// A path id of 0 or less searches all players rather than those of one tournament; both
		// branches return only the first page, of the given size.
		if (tournamentId <= 0L)
			result = playerService.search(text, false, 0, size).getContent();
		else
			result = playerService.searchByTournament(tournamentId, notRegistered, text, 0, size).getContent();
		// adjust expire dates
		Club club = clubService.checkExpirationDateAndGet();
		// Expiration dates are adjusted on the returned players only when the club has an
		// expiration date set.
		if (club.getExpirationDate() != null)
			for (Player player : result)
				ServiceUtil.fixExpirationDate(club,  player);
		return result;
	}

	@GET
	@Path("{id}/without_seat")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Player> getRegisteredWithoutSeat(
			@PathParam("id") long tournamentId,
			@QueryParam("size") @DefaultValue("20") int size
	) {
		// First page only; expiration dates are adjusted the same way as in searchPlayers.
		List<Player> result = playerService.getRegisteredWithoutSeat(tournamentId, 0, size).getContent();
		// adjust expire dates
		Club club = clubService.checkExpirationDateAndGet();
		if (club.getExpirationDate() != null)
			for (Player player : result)
				ServiceUtil.fixExpirationDate(club,  player);
		return result;
	}

	@GET
	@Path("{id}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<PerformanceTO> getPerformances(
			@PathParam("id") long tournamentId,
			@QueryParam("order") @DefaultValue("name") String order,
			@QueryParam("text") String text,
			@QueryParam("gender") String gender,
			@QueryParam("payment") String payment,
			@QueryParam("status") String status,
			@QueryParam("flag") String flag,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size
	) {
		// Filter strings are converted with valueOf, so an unknown name throws
		// IllegalArgumentException; null filters are passed through as null, meaning unfiltered.
		return performanceService.getByTournament(
			tournamentId,
			order != null? StandingsOrder.valueOf(order) : StandingsOrder.name,
			gender != null? Gender.valueOf(gender) : null,
			payment != null? Payment.valueOf(payment) : null,
			status != null? GameStatus.valueOf(status) : null,
			flag != null? PerformanceFlag.valueOf(flag) : null,
			text, page, size
		);
	}

	@GET
	@Path("{id}/performances/{perfId}/buyin_payment")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO setBuyInPaymentMethod(
			@PathParam("id") long tournamentId,
			@PathParam("perfId") long performanceId,
			@QueryParam("payment") @DefaultValue("false") String paymentMethod
	) {
		// The payment method is set on the performance, an event records the change, and the
		// refreshed tournament is returned rather than the performance.
		Payment payment = Payment.valueOf(paymentMethod);
		PerformanceTO to = performanceService.setBuyInPaymentMethod(0L, performanceId, payment);
		appEventService.changedBuyInPaymentInTournament(tournamentId, payment, to);
		return tournamentService.getTO(tournamentId);
	}

	@DELETE
	@Path("{id}/players/{playerId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean removePlayer(
			@PathParam("id") long tournamentId,
			@PathParam("playerId") long playerId
	) {
		// Covers not-seated performances too (true): each one's registration paper message is
		// deleted and a removal event is logged, before the registrations themselves are deleted.
		for (PerformanceTO f : performanceService.getByTournamentAndPlayer(tournamentId, playerId, true)) {
			if (f != null) {
				RegistrationTO r = f.getRegistration();
				if (r != null) paperMessages.deleteRegistration(r.getId());
			}
			appEventService.removedPlayer(tournamentId, f);
		}
		registrationService.deleteByTournamentIdAndPlayerId(tournamentId, playerId);
		// Every day of the tournament is re-uploaded after the deletion; the endpoint always
		// answers true.
		for (Day d : dayService.getByTournament(tournamentId))
			remoteService.uploadDay(d.getId(), true);
		return true;
	}

	@GET
	@Path("{id}/players/{playerId}/registrations")
	@Produces(MediaType.APPLICATION_JSON)
	public List<RegistrationTO> getPlayerRegistrations(
			@PathParam("id") long tournamentId,
			@PathParam("playerId") long playerId) {
		return registrationService.getByTournamentAndPlayer(tournamentId, playerId);
	}

	@PUT
	@Path("{id}/registrations/{regId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RegistrationTO putRegistration(
			@PathParam("id") long tournamentId,
			@PathParam("regId") long registrationId,
			RegistrationTO registration
	) {
		// The path id must equal the body id. Jackpots are stored in a separate call keyed by the
		// saved id, and the registration is then re-read so the response includes them.
		Preconditions.checkArgument(Objects.equal(registrationId, registration.getId()));
		Registration result = registrationService.save(registration, 0L, 0);
		registrationService.setJackpots(result.getId(), registration.getJackpots());
		return registrationService.get(result.getId());
	}

	@GET
	@Path("{id}/players/{playerId}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> getPlayerPerformances(
			@PathParam("id") long tournamentId,
			@PathParam("playerId") long playerId,
			@QueryParam("day") @DefaultValue("0") long dayId,
			@QueryParam("not_seated") @DefaultValue("false") boolean addNotSeated
	) {
		if (dayId > 0L)
			return performanceService.getByDayAndPlayer(dayId, playerId, addNotSeated);
		else
			return performanceService.getByTournamentAndPlayer(tournamentId, playerId, addNotSeated);
	}

	@GET
	@Path("{id}/players/{playerId}/seats")
	@Produces(MediaType.APPLICATION_JSON)
	public Long getPlayerSeats(@PathParam("playerId") long playerId, @QueryParam("day") @DefaultValue("0") long dayId) {
		// The tournament path id is not used; a missing day parameter passes 0 to the service.
		return performanceService.getSeatsCountByDayAndPlayer(dayId, playerId);
	}

	@GET
	@Path("{id}/players/{playerId}/reward")
	@Produces(MediaType.APPLICATION_JSON)
	public RegistrationTO rewardPlayer(
			@PathParam("id") long tournamentId,
			@PathParam("playerId") long playerId) {
		// The prize assignment is logged as an event with the returned registration.
		RegistrationTO to = registrationService.rewardPlayer(tournamentId, playerId);
		appEventService.assignedPrize(tournamentId, to);
		return to;
	}

	@POST
	@Path("{id}/poster")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postImage(@PathParam("id") long tournamentId, @FormDataParam("file") InputStream inputStream) throws SaveFileException {
		// check preconditions
		Preconditions.checkArgument(tournamentId > 0L);
		Preconditions.checkNotNull(inputStream);
		TournamentTO old = tournamentService.getTO(tournamentId);
		Preconditions.checkNotNull(old);
		// build new file
		DateTime now = DateTime.now();
		// Name is year, two-digit month as a subfolder, then T, id and current millis; e.g.
		// tournament 42 in month 3 gives "<year>03/T42_<millis>.png". The millis keep each
		// upload's name distinct, and the extension is always png.
		String fileName = String.format(
			"%d%02d/T%d_%d.%s",
			now.getYear(), now.getMonthOfYear(),
			old.getId(), System.currentTimeMillis(),
			"png"
		);
		// If the file cannot be written, SaveFileException is thrown before the database or the
		// old file is touched.
		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, mediaDirPath, fileName);
		if (destFile == null)
			throw new SaveFileException();
		// set on db
		tournamentService.setPoster(tournamentId, fileName);
		// delete old file
		if (!Strings.isNullOrEmpty(old.getPoster()))
			PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getPoster().replace("/", File.separator)));
		remoteService.uploadTournament(tournamentId);
		return fileName;
	}
	@DELETE
	@Path("{id}/poster")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean deletePoster(@PathParam("id") long tournamentId) {
		// Non-positive ids return false without any lookup.
		if (tournamentId <= 0L) return false;
		// The old poster name is read before it is cleared, because it is needed to delete the
		// file afterward.
		TournamentTO old = tournamentService.getTO(tournamentId);
		// set on db
		boolean updated = tournamentService.setPoster(tournamentId, null);
		// The file deletion and the remote upload happen only when the database update reports
		// success.
		if (updated) {
			// delete old file
			if (old != null && !Strings.isNullOrEmpty(old.getPoster()))
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getPoster().replace("/", File.separator)));
			remoteService.uploadTournament(tournamentId);
		}
		return updated;
	}
}
