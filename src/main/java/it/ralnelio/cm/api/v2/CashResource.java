/*
 * Exposes cash-game operations over HTTP under /v2/cash, turning query, path and body values into
 * calls on the injected services. Listing endpoints parse optional ISO 8601 dates and hand filters
 * and paging to cashService. The standings-layout endpoints read and write the layout id in the
 * "club.layout.cash" preference. Saving a tournament runs in a fixed order: add default
 * purchasables, save to get an id, add or copy levels, save again, set up days, initialise cash
 * properties, then reload the tournament for the response.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.exception.BusySeatDeleteException;
import it.ralnelio.cm.exception.CashTournamentException;
import it.ralnelio.cm.exception.NullLimitException;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.service.CashService;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.LevelService;
import it.ralnelio.cm.service.RegistrationService;
import it.ralnelio.cm.service.StandingsLayoutService;
import it.ralnelio.cm.service.TournamentService;
import it.ralnelio.cm.to.DayTO;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.PurchasableTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/cash")
public class CashResource {

	/**
	 * Uses the same "CLUBMANAGER" logger name as ClubResource, so both write to one log category.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private CashService cashService;

	@Autowired
	private DayService dayService;

	@Autowired
	private LevelService levelService;

	@Autowired
	private PreferenceService preferenceService;

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private StandingsLayoutService standingsLayoutService;

	@Autowired
	private TournamentService tournamentService;
	
	/**
	 * Returns a constant true; the other endpoints call it first and throw CashTournamentException
	 * when it returns false.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("enabled")
	public Boolean isEnabled() {
		return true;
	}

	/**
	 * Missing query parameters arrive as null for the strings and status and as 0 for the
	 * primitive gameId; page defaults to 0 and size to 20. These values are passed on unchanged,
	 * so cashService decides what an absent filter means.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	public Page<TournamentTO> getAll(
			@QueryParam("text") String text,
			@QueryParam("status") Tournament.Status status,
			@QueryParam("game") long gameId,
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) throws CashTournamentException {
		if (!isEnabled()) {
			throw new CashTournamentException();
		}
		// A malformed date string makes Joda's parse throw IllegalArgumentException before the
		// service is called; an absent one leaves the bound null.
		LocalDate start = startDate != null ? LocalDate.parse(startDate, ServiceUtil.ISO8601_FORMATTER) : null;
		LocalDate end = endDate != null ? LocalDate.parse(endDate, ServiceUtil.ISO8601_FORMATTER) : null;
		return cashService.getAll(start, end, status, gameId, text, page, size);
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("registrable")
	public List<TournamentTO> getAllRegistrable(
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) throws CashTournamentException {
		if (!isEnabled()) {
			throw new CashTournamentException();
		}
		LocalDate start = startDate != null ? LocalDate.parse(startDate, ServiceUtil.ISO8601_FORMATTER) : null;
		LocalDate end = endDate != null ? LocalDate.parse(endDate, ServiceUtil.ISO8601_FORMATTER) : null;
		return cashService.getAllRegistrable(start, end, page, size);
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("standings_layout")
	public StandingsLayout getStandingsLayout() {
		// Resolves the layout in two steps. For example, a preference of "7" returns layout 7 if
		// it exists. A value of "abc" or an empty string fails to parse and becomes 0. That 0, a
		// negative id, or an id with no layout all fall through to the default below.
		String pref = preferenceService.getValue("club.layout.cash");
		if (pref != null) {
			long id;
			try {
				id = Long.parseLong(pref);
			} catch (NumberFormatException ex) {
				id = 0L;
			}
			if (id > 0) {
				StandingsLayout l = this.standingsLayoutService.get(id);
				if (l != null) {
					return l;
				}
			}
		}
		// The default is the cash layout with the lowest id, or null when none exists.
		List<StandingsLayout> list = this.standingsLayoutService.getByType(StandingsLayout.Type.cash,
				StandingsLayoutRepository.OrderBy.idAsc());
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@Path("standings_layout")
	public StandingsLayout put(Long layoutId) {
		// A null body throws NullPointerException. The preference is written only when the id is
		// positive and names an existing layout; otherwise it is left unchanged and null is
		// returned.
		Preconditions.checkNotNull(layoutId);
		if (layoutId > 0) {
			StandingsLayout l = this.standingsLayoutService.get(layoutId);
			if (l != null) {
				this.preferenceService.setValue("club.layout.cash", layoutId.toString());
				return l;
			}
		}
		return null;
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}")
	public TournamentTO get(@PathParam("id") long tournamentId) {
		return this.tournamentService.getTO(tournamentId);
	}
	
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@Path("{id}")
	public TournamentTO put(
			@PathParam("id") long tournamentId,
			@QueryParam("sb") int smallBlind,
			@QueryParam("bb") int bigBlind,
			@QueryParam("ts") int tableSize,
			@QueryParam("copyId") @DefaultValue("0") long copyId,
			TournamentTO tournament) throws BusySeatDeleteException, NullLimitException, CashTournamentException {
		if (!isEnabled()) {
			throw new CashTournamentException();
		}
		// The path id must equal the body id, else IllegalArgumentException is thrown; an id of 0
		// or less marks a new tournament below. Absent sb, bb and ts query parameters bind as 0.
		Preconditions.checkArgument(Objects.equal(tournamentId, tournament.getId()));
		tournament.setCompetitionType(Tournament.Type.cash);
		
		// Guarantees at least one buy-in and one addition with zero amounts, so the saved
		// tournament never has empty purchase lists.
		if (tournament.getBuyIns().isEmpty()) {
			tournament.getBuyIns().add(PurchasableTO.of(PurchasableType.bi, BigDecimal.ZERO, BigDecimal.ZERO, 0));
		}
		if (tournament.getAdditions().isEmpty()) {
			tournament.getAdditions().add(PurchasableTO.of(PurchasableType.rb, BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, null, null, false));
		}

		Tournament tmp;
		try {
			// This first save supplies the id that the levels added below are tied to.
			tmp = this.tournamentService.save(tournament.toEntity(), false);
			
			// Levels and day-1 data are copied only for a new tournament with a positive copyId.
			// Any other case, such as id 12 with copyId 5 or id 0 with copyId 0, adds one Level
			// built from smallBlind and bigBlind and calls checkNumDay1 with 1.
			if (tournamentId <= 0 && copyId > 0) {
				for (LevelTO l : levelService.getByTournamentId(copyId)) {
					tmp.addLevel(l.getEntity(tmp.getId()));
				}
				tmp = this.tournamentService.save(tmp, false);
				tmp = dayService.copyAllDay1s(copyId, tmp);
			}
			else {
				tmp.addLevel(new Level(tmp, 1, 0, smallBlind, bigBlind, 0, 0));
				tmp = this.tournamentService.save(tmp, false);
				tmp = dayService.checkNumDay1(tmp, 1);
			}
		} catch (ConstraintViolationException ex) {
            // Logs each violation with its property path and message, then rethrows the same
            // exception so the caller still sees it.
            for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
                logger.warn("{} constraint violation: {}",
                    cv.getPropertyPath().toString(), cv.getMessage());
            }
            throw ex;
        }

		// Runs only after the tournament and its days are saved, using the requested table size;
		// the response is then reloaded through tournamentService so it reflects every change.
		this.dayService.initCashProperties(tmp.getId(), tableSize);

		return this.tournamentService.getTO(tmp.getId());
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/day")
	public DayTO getDay(@PathParam("id") long tournamentId) {
		// Only the first day in the service's order is used; no days, or a null first entry, gives
		// null.
		List<Day> days = this.dayService.getByTournament(tournamentId);
		if (days != null && !days.isEmpty()) {
			Day d = days.get(0);
			return d != null ? new DayTO(d) : null;
		}
		return null;
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/registrations")
	public Page<RegistrationTO> getRegistrations(
			@PathParam("id") long tournamentId,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) {
		// Applies the same first-day rule as getDay; page and size go straight to
		// registrationService, and with no day an empty page is returned instead of null.
		List<Day> days = this.dayService.getByTournament(tournamentId);
		if (days != null && !days.isEmpty()) {
			Day d = days.get(0);
			if (d != null) {
				return this.registrationService.getByDay(d.getId(), true, page, size);
			}
		}
		return new PageImpl<>(Collections.emptyList());
	}

}
