/*
 * Manages a tournament's prize list (rewards): reading it, replacing it from client data, deleting
 * one position, and recomputing values from the tournament's prize pool. Writes load the
 * Tournament, change its reward list in place, stamp lastUpdate and save the Tournament, so
 * rewards persist through it. saveAll first runs a hardware key check, or a demo period check when
 * no key is found, under DongleHelper's lock. saveAll and recalculateRewards notify
 * AppEventService after saving, and results go back as RewardTO objects built by
 * toTransferObjectList.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Reward;
import it.ralnelio.cm.data.RewardPK;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.db.DbFunction;
import it.ralnelio.cm.event.AppEventService;
import it.ralnelio.cm.exception.RewardsNotEditableException;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.RewardRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.RewardTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RewardService {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	@Autowired
	private AppEventService appEventService;
	@Autowired
	private ClubRepository clubRepository;
	@Autowired
	private RewardRepository rewardRepository;
	@Autowired
	private TournamentRepository tournamentRepository;
	@Autowired
	private TournamentStatsRepository statsRepository;

	/**
	 * Looks up one reward by its composite key (tournament, position) and returns null when none
	 * exists; both ids must be positive.
	 */
	public RewardTO get(long tournamentId, int position) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(position > 0);
		Reward result = rewardRepository.findOne(new RewardPK(tournamentId, position));
		return result!=null?new RewardTO(result):null;
	}

	/**
	 * Returns an empty list when the tournament does not exist, otherwise its rewards in the
	 * tournament's own list order.
	 */
	public List<RewardTO> getByTournamentId(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament t = tournamentRepository.findById(tournamentId);
		if (t != null) {
			return toTransferObjectList(t.getRewards());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Sorted by position ascending. A missing tournament or one with hidePrizes set yields an
	 * empty page with total 0 that still carries the requested page and size.
	 */
	public Page<RewardTO> getPagedByClosedTournamentId(long tournamentId, int pageNum, int pageSize) {
		Preconditions.checkArgument(tournamentId > 0);
		Pageable pageable = new PageRequest(pageNum, pageSize, RewardRepository.OrderBy.positionAsc());
		Tournament t = tournamentRepository.findById(tournamentId);
		if (t != null && !t.isHidePrizes()) {
			return rewardRepository.findPagedByTournament(tournamentId, pageable);
		} else {
			return new PageImpl<RewardTO>(Collections.<RewardTO>emptyList(), pageable, 0);
		}
	}

	/**
	 * Replaces the reward list by position, using index order as the merge key: with 3 stored
	 * rewards and 5 new ones, the first 3 are updated in place and 2 are appended at positions 4
	 * and 5; with 5 stored and 3 new, the last 2 are removed.
	 */
	@Transactional
	public List<RewardTO> saveAll(long tournamentId, List<RewardTO> newRewards) throws RewardsNotEditableException {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkNotNull(newRewards);
		// Paired with the unlock in finally, so the lock is released even when a key call throws.
		DongleHelper.lock();
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte[] buffer = new byte[1024];
			p1[0] = -2544;
			p2[0] = 13577;
			// find the dongle
			short retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, lp1, lp2, p1, p2, p3, p4, buffer);
			// A non-zero result from the find call means no key was found; the demo check runs
			// only when DongleHelper reports no key hardware id.
			if (retVal != 0) {
				if (DongleHelper.getDongleHid()!=null) {
					throw new DongleNotFoundException(retVal);
				} else {
					Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
					LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
					// Demo use is refused if either club timestamp lies in the future or the club
					// time is more than 28 days before now (UTC).
					if (club.getTimeUtc().isAfter(now) || club.getLastUpdateUtc().isAfter(now) || club.getTimeUtc().plusDays(28).isBefore(now)) {
						throw new DemoExpiredException();
					}
				}
			} else {
				// Only reached after a successful find, which supplies the hardware id used to
				// open the key.
				lp1[0] = DongleHelper.getDongleHid();
				// open the dongle
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					throw new DongleOpenException(retVal);
				}
				lp2[0] = -722787242;
				// run the check operation and verify its results
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 8, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					throw new DongleOperationException(retVal);
				}
				// The check call writes its results back into p1 to p4, which must match the
				// expected constants exactly.
				if (p1[0] != 0x1880 || p2[0] != (short)0xfa48 || p3[0] != 0x0992 || p4[0] != 0x60BA) {
					throw new DongleCheckException();
				}
				// close the dongle
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					throw new DongleCloseException(retVal);
				}
			}
		} catch (Exception ex) {
			// Every failure above, including reflection errors, goes to the shared error handler
			// instead of propagating directly.
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}
		Tournament t = tournamentRepository.findById(tournamentId);
		// Satellite tournaments derive their rewards from the prize pool in recalculateRewards, so
		// manual edits are rejected.
		if (t.getSatellite() != null && t.getSatellite().compareTo(BigDecimal.ZERO) > 0) {
			throw new RewardsNotEditableException();
		}
		int i;
		for (i = 0; i < t.getRewards().size() && i < newRewards.size(); i++) {
			Reward curr = t.getRewards().get(i);
			RewardTO to = newRewards.get(i);
			curr.setShare(to.getShare());
			curr.setValue(DbFunction.bankersRound(to.getValue()));
			curr.setFixed(to.isFixed());
		}
		if (i < t.getRewards().size()) {
			List<Reward> rewardsToDelete = new ArrayList<Reward>();
			for (; i < t.getRewards().size(); i++) {
				rewardsToDelete.add(t.getRewards().get(i));
			}
			t.getRewards().removeAll(rewardsToDelete);
		}
		// New entries take position i + 1 so positions stay contiguous after the updated ones.
		if (i < newRewards.size()) {
			for (; i < newRewards.size(); i++) {
				RewardTO to =  newRewards.get(i);
				Reward reward = new Reward(t, i + 1, to.getShare(), to.getValue());
				reward.setFixed(Boolean.TRUE.equals(to.isFixed()));
				t.getRewards().add(reward);
			}
		}
		// Notifies listeners only after the save, using the id of the saved tournament.
		t.setLastUpdate(DateTime.now());
		t = tournamentRepository.save(t);
		appEventService.recalculatedRewards(t.getId());
		return toTransferObjectList(t.getRewards());
	}

	/**
	 * Removes one position and shifts later positions down, so deleting position 2 from 1..4
	 * leaves 1..3; the tournament is saved even when no reward matched.
	 */
	@Transactional
	public void delete(long tournamentId, int position) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(position > 0);
		Tournament t = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(t);
		List<Reward> rewards = t.getRewards();
		if (rewards.remove(new Reward(t, position))) {
			for (Reward l: rewards) {
				// Only positions above the removed one move, which keeps the sequence without
				// gaps.
				if (l.getPk().getPosition() > position) {
					l.getPk().setPosition(l.getPk().getPosition() - 1);
				}
			}
		}
		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
	}

	/**
	 * A missing tournament reaches the overload as null and fails its null check.
	 */
	public void recalculateRewards(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		recalculateRewards(tournamentRepository.findById(tournamentId));
	}

	/**
	 * Scheduled tournaments are left untouched; otherwise values come from the stats prize pool
	 * minus day prizes.
	 */
	@Transactional
	public void recalculateRewards(Tournament t) {
		Preconditions.checkNotNull(t);
		if (Objects.equal(t.getStatus(), Tournament.Status.scheduled)) {
			return;
		}
		TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
		Preconditions.checkNotNull(stats);
		BigDecimal prizePool = stats.getPrizePool() != null ? stats.getPrizePool() : BigDecimal.ZERO;
		if (stats.getDayPrizes() != null) {
			// Day prizes are taken off first and the pool is floored at zero, so a pool of 1000
			// with 1200 in day prizes becomes 0.
			prizePool = prizePool.subtract(stats.getDayPrizes()).max(BigDecimal.ZERO);
		}
		BigDecimal satelliteValue = t.getSatellite();
		List<Reward> rewards = t.getRewards();
		if (satelliteValue != null && satelliteValue.compareTo(BigDecimal.ZERO) > 0) {
			// Satellite mode: with a pool of 250 and a value of 100, positions 1 and 2 get 100
			// each and position 3 gets the remainder 50, all with zero share.
			BigDecimal[] bd = prizePool.divideAndRemainder(satelliteValue);
			int pos;
			for (pos = 1; pos <= bd[0].intValue(); pos++) {
				if (pos <= rewards.size()) {
					Reward r = rewards.get(pos - 1);
					r.setShare(BigDecimal.ZERO);
					r.setValue(satelliteValue);
				} else {
					rewards.add(new Reward(t, pos, BigDecimal.ZERO, satelliteValue));
				}
			}
			if (bd[1].compareTo(BigDecimal.ZERO) > 0) {
				if (pos <= rewards.size()) {
					Reward r = rewards.get(pos - 1);
					r.setShare(BigDecimal.ZERO);
					r.setValue(DbFunction.bankersRound(bd[1]));
				} else {
					rewards.add(new Reward(t, pos, BigDecimal.ZERO, bd[1]));
				}
			}
			List<Reward> rewardsToDelete = new ArrayList<Reward>();
			// Counts full seats plus one partial prize when there is a remainder; rewards past
			// that count are dropped.
			int totPrizes = bd[0].intValue() + (bd[1].compareTo(BigDecimal.ZERO)>0?1:0);
			for (int i = totPrizes; i < rewards.size(); i++) {
				rewardsToDelete.add(rewards.get(i));
			}
			rewards.removeAll(rewardsToDelete);
		} else {
			BigDecimal residual = null;
			// With more rewards than players, the surplus is removed and residual becomes 1 minus
			// their shares.
			if (rewards.size() > stats.getPlayerCount()) {
				List<Reward> rewardsToDelete = new ArrayList<Reward>();
				residual = BigDecimal.ONE;
				for (int i = stats.getPlayerCount(); i < rewards.size(); i++) {
					residual = residual.subtract(rewards.get(i).getShare());
					rewardsToDelete.add(rewards.get(i));
				}
				rewards.removeAll(rewardsToDelete);
			}
			for (Reward r: rewards) {
				// Remaining shares are rescaled to the kept total and floored to 3 decimals:
				// shares 0.5, 0.3, 0.2 with 2 players give a residual of 0.8 and new shares 0.625
				// and 0.375.
				if (residual!=null && residual.compareTo(BigDecimal.ZERO) > 0) {
					r.setShare(r.getShare().divide(residual, 3, RoundingMode.FLOOR));
				}
				// Fixed rewards keep their stored value, but their share is still rescaled above.
				if (!r.isFixed()) {
					r.setValue(ServiceUtil.calculateReward(prizePool, r.getShare()));
				}
			}
		}
		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
		appEventService.recalculatedRewards(t.getId());
	}

	/**
	 * Null input gives an empty list and null entries are skipped, so the result may be shorter
	 * than the input.
	 */
	List<RewardTO> toTransferObjectList(List<Reward> rewards) {
		if (rewards == null) {
			return Collections.emptyList();
		}
		List<RewardTO> result = new ArrayList<RewardTO>(rewards.size() + 1);
		for (Reward r: rewards) {
			if (r != null) {
				result.add(new RewardTO(r));
			}
		}
		return result;
	}

}
