/*
 * Manages tournament registrations. It reads them as entities or RegistrationTO copies, and
 * creates and edits them with buy-in matching, credit charges and refunds, and team assignment. It
 * deletes them while lowering the counters of linked jackpots, links jackpots, and copies a
 * player's latest visible performance results onto a registration after a hardware-key or
 * demo-period check. In save and delete, the player's credits move by amount, fee, buffet and
 * knockout token together, with negative buffet or token values counted as zero.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Jackpot;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.RegistrationJackpot;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.exception.BuyInNotFoundException;
import it.ralnelio.cm.exception.RegistrationNotAllowedException;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.JackpotRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.to.RegistrationTO;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegistrationService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private RegistrationRepository registrationRepository;

	@Autowired
	private PerformanceRepository performanceRepository;

	@Autowired
	private TournamentRepository tournamentRepository;

	@Autowired
	private PlayerRepository playerRepository;

	@Autowired
	private PreferenceService preferenceService;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private JackpotRepository jackpotRepository;

	@SuppressWarnings("deprecation")
	public Registration getNoTo(long registrationId) {
		Preconditions.checkArgument(registrationId > 0);

		return registrationRepository.findOne(registrationId);
	}

	@SuppressWarnings("deprecation")
	public RegistrationTO get(long registrationId) {
		Preconditions.checkArgument(registrationId > 0);

		return toTransferObject(registrationRepository.findOne(registrationId));
	}

	public List<RegistrationTO> getByTournamentAndPlayer(long tournamentId, long playerId) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(playerId > 0);

		return toTransferObjectList(registrationRepository.findByTournamentIdAndPlayerId(tournamentId, playerId));
	}

	/**
	 * When excludePerformances is set, the repository returns only the day's registrations that
	 * have no performance yet, using the tournament id, day id and major flag. Otherwise it
	 * returns all of the day's registrations, oldest first.
	 */
	public Page<RegistrationTO> getByDay(long dayId, boolean excludePerformances, int pageNum, int pageSize) {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);

		Day day = dayRepository.findById(dayId);
		Preconditions.checkNotNull(day);

		Pageable pageable = new PageRequest(pageNum, pageSize, RegistrationRepository.OrderBy.timeAsc());
		Page<RegistrationTO> registrations;
		if (excludePerformances) {
			registrations = registrationRepository.findWithoutPerformance(day.getTournament().getId(), day.getId(), day.getMajor(), pageable);
		}
		else {
			registrations = registrationRepository.findByDayId(dayId, pageable);
		}

		return registrations;
	}

	public List<RegistrationTO> search(long dayId, String text, boolean waitingOnly, int pageNum, int pageSize) {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);

		Day day = dayRepository.findById(dayId);
		Preconditions.checkNotNull(day);

		// The card filter runs before upper-casing, so text "ab12" with no filter stored becomes
		// "%AB12%".
		String queryText = "%" + preferenceService.filterCard(text).toUpperCase() + "%";

		Page<Registration> page = registrationRepository.findByDay(dayId, waitingOnly, queryText, new PageRequest(pageNum, pageSize));
		return toTransferObjectList(page.getContent());
	}

	@Transactional
	public Registration save(RegistrationTO registration, long dayId, int avgPoints)
			throws BuyInNotFoundException, RegistrationNotAllowedException {

		Preconditions.checkNotNull(registration);
		Preconditions.checkArgument(registration.getPlayer().getId() > 0);

		Registration oldRegistration = null;
		if (registration.getId() > 0) {
			oldRegistration = registrationRepository.findOne(registration.getId());
		}

		Day day = null;
		if (oldRegistration != null) {
			day = oldRegistration.getDay();
		}
		else if (dayId > 0) {
			day = dayRepository.findById(dayId);
		}
		// The day must come from one of the two paths above, or checkNotNull throws.
		Preconditions.checkNotNull(day);

		Tournament tournament = day.getTournament();
		Preconditions.checkNotNull(tournament);
		boolean isCash = Objects.equal(tournament.getType(), Tournament.Type.cash);
		// In a cash tournament where DongleHelper reports cash as disabled, only the first new
		// registration is allowed: once one exists, the count is 1 and any further new one is
		// refused. Edits (id > 0) pass.
		if (isCash && !DongleHelper.isCashEnabled() && (registration.getId() <= 0)
				&& (registrationRepository.countByTournamentId(tournament.getId()) >= 1)) {
			throw new RegistrationNotAllowedException();
		}

		Player player = playerRepository.findOne(registration.getPlayer().getId());
		Preconditions.checkNotNull(player);

		if (oldRegistration == null) {
			Purchasable buyIn = tournament.searchBuyIn(registration.getAmount(), registration.getFee(), registration.getPoints());
			if (buyIn == null) {
				throw new BuyInNotFoundException();
			}

			oldRegistration = new Registration(day, buyIn, registration.getPayment());
			// A non-cash buy-in flagged useAverage takes the caller's avgPoints; otherwise the
			// buy-in's own points are used.
			oldRegistration.setPoints(!isCash && buyIn.useAverage() ? avgPoints : buyIn.getPoints());
		}

		// Kept before the buy-in may be swapped below, so a refund returns what was charged for
		// the original buy-in.
		Purchasable oldBuyIn = oldRegistration.getPurchasable();
		// Searches for a new buy-in only when a non-null amount differs by compareTo, so 10.0 and
		// 10.00 count as equal; a new registration already matches and skips this.
		if ((registration.getAmount() != null)
				&& (oldRegistration.getPurchasable().getAmount().compareTo(
						registration.getAmount()) != 0)) {
			Purchasable tmp = tournament.searchBuyIn(registration.getAmount(), registration.getFee(), registration.getPoints());
			if (tmp == null) {
				throw new BuyInNotFoundException();
			}

			oldRegistration.setPurchasable(tmp);
		}

		// The stored payment is still the old one here, because setPayment runs last. Leaving
		// credits refunds, and switching to credits or creating a new credit-paid registration
		// charges. Cash uses the registration's own amount and fee, and other types use the
		// buy-in's. Example: amount 50, fee 10, buffet 5 and token -1 charge 65.
		if (!Objects.equal(registration.getPayment(), Payment.paid_with_credits) &&
				Objects.equal(oldRegistration.getPayment(), Payment.paid_with_credits)) {
			player.setCredits(player.getCredits()
					.add(isCash ? oldRegistration.getAmount() : oldBuyIn.getAmount())
					.add(isCash ? oldRegistration.getFee() : oldBuyIn.getFee())
					.add(day.getBuffet().max(BigDecimal.ZERO))
					.add(tournament.getKnockoutToken().max(BigDecimal.ZERO)));
		}
		else if (Objects.equal(registration.getPayment(), Payment.paid_with_credits)
				&& (!Objects.equal(oldRegistration.getPayment(), Payment.paid_with_credits) || (oldRegistration.getId() <= 0))) {
			player.setCredits(player.getCredits()
					.subtract(isCash ? oldRegistration.getAmount() : oldRegistration.getPurchasable().getAmount())
					.subtract(isCash ? oldRegistration.getFee() : oldRegistration.getPurchasable().getFee())
					.subtract(day.getBuffet().max(BigDecimal.ZERO))
					.subtract(tournament.getKnockoutToken().max(BigDecimal.ZERO)));
		}

		// A team name in the TO that differs from the player's team finds or creates that team and
		// clears the captain flag; no name removes the team. The same name keeps the current team
		// and flag.
		if (registration.getPlayer().getTeam() != null) {
			if ((player.getTeam() == null) || !Objects.equal(registration.getPlayer().getTeam(), player.getTeam().getName())) {
				Team team = teamRepository.findOne(registration.getPlayer().getTeam());
				if (team == null) {
					team = teamRepository.save(new Team(registration.getPlayer().getTeam()));
				}
				player.setTeam(team);
				player.setTeamCaptain(false);
			}
		}
		else {
			player.setTeam(null);
			player.setTeamCaptain(false);
		}

		player.setLastUpdate(DateTime.now());
		// Uses the saved player instance, so the registration points at the persisted row.
		oldRegistration.setPlayer(playerRepository.save(player));

		tournament.setLastUpdate(DateTime.now());
		tournamentRepository.save(tournament);

		// Done last so that the credit branches above compare against the previous payment.
		oldRegistration.setPayment(registration.getPayment());

		return registrationRepository.save(oldRegistration);
	}

	@Transactional
	public boolean delete(long registrationId, boolean useCredits) {
		Preconditions.checkArgument(registrationId > 0);

		Registration existingRegistration = registrationRepository.findOne(registrationId);
		if (existingRegistration != null) {
			Day d = existingRegistration.getDay();
			if (d != null) {
				Tournament t = d.getTournament();
				if ((t != null) && useCredits) {
					boolean isCash = Objects.equal(t.getType(), Tournament.Type.cash);
					Player p = existingRegistration.getPlayer();
					if ((p != null) && !"0".equals(p.getClubCard())) {
						p.setCredits(p.getCredits()
								.add(isCash ? existingRegistration.getAmount() : existingRegistration.getPurchasable().getAmount())
								.add(isCash ? existingRegistration.getFee() : existingRegistration.getPurchasable().getFee())
								.add(d.getBuffet().max(BigDecimal.ZERO))
								.add(t.getKnockoutToken().max(BigDecimal.ZERO)));
						p.setLastUpdate(DateTime.now());
						playerRepository.save(p);
					}
				}

				// Each linked jackpot has its counter lowered before the registration row is
				// removed.
				for (RegistrationJackpot rj : existingRegistration.getRegistrationJackpots()) {
					if (rj != null) {
						Jackpot dbJp = jackpotRepository.findOne(rj.getPk().getJackpot());
						if (dbJp != null) {
							jackpotRepository.save(dbJp.decrement());
						}
					}
				}

				registrationRepository.delete(existingRegistration);

				if (t != null) {
					t.setLastUpdate(DateTime.now());
					tournamentRepository.save(t);
				}

				// Returns true even when the day has no tournament; then only the jackpots and the
				// row change.
				return true;
			}
		}

		return false;
	}

	@Transactional
	public void deleteByTournamentIdAndPlayerId(long tournamentId, long playerId) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(playerId > 0);

		List<Registration> registrations = registrationRepository.findByTournamentIdAndPlayerId(tournamentId, playerId);
		for (Registration r : registrations) {
			if (r != null) {
				for (RegistrationJackpot rj : r.getRegistrationJackpots()) {
					if (rj != null) {
						Jackpot dbJp = jackpotRepository.findOne(rj.getPk().getJackpot());
						if (dbJp != null) {
							jackpotRepository.save(dbJp.decrement());
						}
					}
				}
				registrationRepository.delete(r);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Transactional
	public RegistrationTO rewardPlayer(long tournamentId, long playerId) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(playerId > 0);

		// The lock covers the whole device exchange, and finally releases it even when a step
		// throws.
		DongleHelper.lock();
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method  rockeyMethod = dongle.getMethod();
			short	retVal;
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte	buffer[] = new byte[1024];

			// FIND
			p1[0] = (short)0xF610;
			p2[0] = (short)0x3509;
			// FIND step; the command codes and the arrays are passed to the reflected device
			// method exactly as given.
			retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {(short)1, handle, lp1, lp2, p1, p2, p3, p4, buffer});
			// A non-zero result with a configured device id is an error; without one, the demo
			// period check below applies.
			if (retVal != 0) {
				if (DongleHelper.getDongleHid() != null) {
					throw new DongleNotFoundException(retVal);
				}

				// Demo: has 4 weeks of grace time
				Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
				LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
				if (club.getTimeUtc().isAfter(now) ||
						club.getLastUpdateUtc().isAfter(now) ||
						club.getTimeUtc().plusDays(28).isBefore(now)) {
					throw new DemoExpiredException();
				}
			}
			else
			{
				// OPEN
				lp1[0] = DongleHelper.getDongleHid();
				retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {(short)3, handle, lp1, lp2, p1, p2, p3, p4, buffer});
				if (retVal != 0) {
					throw new DongleOpenException(retVal);
				}

				// VERIFY
				lp2[0] = 0x54BFA466;
				retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {(short)8, handle, lp1, lp2, p1, p2, p3, p4, buffer});
				if (retVal != 0) {
					throw new DongleOperationException(retVal);
				}
				// The four words returned by VERIFY must all equal the expected constants, or
				// DongleCheckException is thrown.
				if (((p1[0] != 0x43D4) ||
						(p2[0] != (short)0x9F67) ||
						(p3[0] != 0x300A) ||
						(p4[0] != (short)0x8AEE))) {
					throw new DongleCheckException();
				}

				// CLOSE
				retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {(short)4, handle, lp1, lp2, p1, p2, p3, p4, buffer});
				if (retVal != 0) {
					throw new DongleCloseException(retVal);
				}
			}
		}
		catch (Exception ex) {
			DongleHelper.getErrorHandler().handleException(ex);
		}
		finally {
			DongleHelper.unlock();
		}

		Tournament tournament = tournamentRepository.findById(tournamentId);
		Performance perf = null;
		// Performances come newest first, so the first one that is not hidden is the player's
		// latest visible one; with none, the method returns null.
		List<Performance> result = performanceRepository.findByTournamentIdAndPlayerId(tournamentId, playerId, PerformanceRepository.OrderBy.performanceTimeDesc());
		if (result != null) {
			for (Performance p : result) {
				if (!p.isHidden()) {
					perf = p;
					break;
				}
			}
		}
		if (perf == null) {
			return null;
		}

		Registration reg = null;
		// There is no break, so if several registrations match the player, the last one in the
		// list is used.
		for (Registration r : perf.getRegistrations()) {
			if (r.getPlayer().getId() == playerId) {
				reg = r;
			}
		}
		if (reg == null) {
			return null;
		}

		// Prize and bounties are copied only when positive, so zero or null values leave the
		// registration's current values in place.
		if ((perf.getPrize() != null) && (perf.getPrize().compareTo(BigDecimal.ZERO) > 0)) {
			reg.setPrize(perf.getPrize());
		}
		// Example: prize 100 and day prize 20 give 120; prize 0 and day prize 20 give 20.
		if ((perf.getDayPrize() != null) && (perf.getDayPrize().compareTo(BigDecimal.ZERO) > 0)) {
			// On top of the performance's prize, not of the registration's: a repeated call gives the same sum
			reg.setPrize((perf.getPrize() != null && perf.getPrize().compareTo(BigDecimal.ZERO) > 0) ? perf.getPrize().add(perf.getDayPrize()) : perf.getDayPrize());
		}
		if ((perf.getBounties() != null) && (perf.getBounties().compareTo(BigDecimal.ZERO) > 0)) {
			reg.setBounties(perf.getBounties());
		}

		tournament.setLastUpdate(DateTime.now());
		tournamentRepository.save(tournament);

		return toTransferObject(registrationRepository.save(reg));
	}

	public int getWaitingListSize(long dayId) {
		Preconditions.checkArgument(dayId > 0);

		Day day = dayRepository.findById(dayId);
		Preconditions.checkNotNull(day);

		// Uses the same criteria as getByDay with excludePerformances, and narrows the
		// repository's count to an int.
		return registrationRepository.countWithoutPerformance(day.getTournament().getId(), day.getId(), day.getMajor()).intValue();
	}

	@Transactional
	public RegistrationTO setJackpots(long regId, List<Jackpot> jackpots) {
		Preconditions.checkArgument(regId > 0);

		Registration reg = registrationRepository.findById(regId);
		Preconditions.checkNotNull(reg);

		if (jackpots != null) {
			for (Jackpot jp : jackpots) {
				if (jp != null && jp.getId() != null && jp.getId() > 0) {
					// Finds an existing link by comparing against a new RegistrationJackpot built
					// from the two ids, so this relies on RegistrationJackpot equality.
					int i = reg.getRegistrationJackpots().indexOf(new RegistrationJackpot(reg.getId(), jp.getId()));
					if (i < 0) {
						Jackpot dbJp = jackpotRepository.findOne(jp.getId());
						if (dbJp != null) {
							reg.getRegistrationJackpots().add(new RegistrationJackpot(reg, dbJp));
							jackpotRepository.save(dbJp.increment());
						}
					}
				}
			}
		}

		List<RegistrationJackpot> jackpotsToDelete = new ArrayList<>();
		for (RegistrationJackpot rj : reg.getRegistrationJackpots()) {
			// Membership depends on Jackpot equality between the caller's objects and the linked
			// ones.
			if ((jackpots == null) || !jackpots.contains(rj.getJackpot1())) {
				jackpotsToDelete.add(rj);
				jackpotRepository.save(rj.getJackpot1().decrement());
			}
		}
		// Links are removed after the loop, since removing them while iterating would throw
		// ConcurrentModificationException.
		reg.getRegistrationJackpots().removeAll(jackpotsToDelete);

		reg.setLastUpdate(DateTime.now());

		return toTransferObject(registrationRepository.save(reg));
	}

	RegistrationTO toTransferObject(Registration registration) {
		if (registration == null) {
			return null;
		}

		return new RegistrationTO(registration);
	}

	List<RegistrationTO> toTransferObjectList(List<Registration> registrations) {
		if (registrations == null) {
			// A null list gives an empty immutable list, and null entries are skipped.
			return Collections.<RegistrationTO>emptyList();
		}

		List<RegistrationTO> result =  new ArrayList<>(registrations.size() + 1);
		for (Registration r : registrations) {
			if (r != null) {
				result.add(new RegistrationTO(r));
			}
		}

		return result;
	}

}
