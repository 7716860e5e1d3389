/*
 * Reads and edits a tournament's level schedule and returns LevelTO copies of the Level entities.
 * The editing methods treat level numbers as list positions. They keep the numbering contiguous by
 * moving ante, blinds and minutes between neighbouring levels. They then stamp the tournament's
 * last update time and save it. saveAll also checks the hardware key before saving, with a 28-day
 * trial fallback.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.LevelPK;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.LevelRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.to.LevelTO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LevelService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private LevelRepository levelRepository;

	@Autowired
	private TournamentRepository tournamentRepository;

	/**
	 * A zero or negative levelNumber proposes the next level: the last level's key number is
	 * raised by one before wrapping, so a tournament ending at level 7 yields level 8 carrying
	 * level 7's values. Returns null when nothing is found.
	 */
	public LevelTO get(long tournamentId, int levelNumber) {
		Preconditions.checkArgument(tournamentId > 0);
		Level result = null;
		if(levelNumber > 0) {
			result = levelRepository.findOne(new LevelPK(tournamentId, levelNumber));
		}
		else {
			Tournament t = tournamentRepository.findById(tournamentId);
			if(t != null) {
				List<Level> levels = t.getLevels();
				if(!levels.isEmpty()) {
					result = levels.get(levels.size() - 1);
					result.getPk().setNumber(result.getPk().getNumber() + 1);
				}
			}
		}
		return result != null ? new LevelTO(result) : null;
	}

	/**
	 * Returns null when the day is missing, has no positive current level, or that level no longer
	 * exists; the minutes come from the day's own calculation, not from the stored level length.
	 */
	public LevelTO getCurrent(long dayId) {
		Preconditions.checkArgument(dayId > 0);
		Day day = dayRepository.findById(dayId);
		if(day == null) {
			return null;
		}
		int levelNumber = day.getCurrentLevel();
		if(levelNumber <= 0) {
			return null;
		}
		Level result = levelRepository.findOne(new LevelPK(day.getTournament().getId(), levelNumber));
		if(result != null) {
			LevelTO l = new LevelTO(result);
			l.setMinutes(day.calcMinutes(result));
			return l;
		}
		return null;
	}

	/**
	 * An unknown tournament gives an empty list.
	 */
	public List<LevelTO> getByTournamentId(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		final Tournament t = tournamentRepository.findById(tournamentId);
		if(t != null) {
			return toTransferObjectList(t.getLevels());
		}
		return Collections.emptyList();
	}

	/**
	 * Overwrites levels position by position, then either removes the extra stored levels or
	 * appends the extra new ones: with 5 stored and 3 new, levels 1 to 3 get the new values and
	 * levels 4 and 5 are dropped.
	 */
	@Transactional
	public List<LevelTO> saveAll(long tournamentId, List<LevelTO> newLevels) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkNotNull(newLevels);
		Tournament t = tournamentRepository.findById(tournamentId);
		// Tournaments with a positive multi-room id are refused.
		Preconditions.checkState(t.getMultiRoomId() == null || t.getMultiRoomId() <= 0);
		int i = 0;
		// i carries over, so each following loop starts where this one stopped.
		for(; i < t.getLevels().size() && i < newLevels.size(); i++) {
			Level curr = t.getLevels().get(i);
			LevelTO to = newLevels.get(i);
			curr.setAnte(to.getAnte());
			curr.setSmallBlind(to.getSmallBlind());
			curr.setBigBlind(to.getBigBlind());
			curr.setMinutes(to.getMinutes());
			curr.setBreakMinutes(to.getBreakMinutes());
		}
		if(i < t.getLevels().size()) {
			List<Level> levelsToDelete = new ArrayList<>();
			for(; i < t.getLevels().size(); i++) {
				levelsToDelete.add(t.getLevels().get(i));
			}
			t.getLevels().removeAll(levelsToDelete);
		}
		if(i < newLevels.size()) {
			for(; i < newLevels.size(); i++) {
				LevelTO to = newLevels.get(i);
				// Appended levels are numbered by position, i + 1.
				t.getLevels().add(new Level(t, i + 1, to.getAnte(), to.getSmallBlind(), to.getBigBlind(), to.getMinutes(), to.getBreakMinutes()));
			}
		}
		// The key check holds DongleHelper's lock until the finally block.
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

			p1[0] = (short) 0xf610;
			p2[0] = 0x3509;
			// The first short selects the operation, and results come back through the shared
			// arrays; a non-zero return means failure.
			short retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, lp1, lp2, p1, p2, p3, p4, buffer);
			if(retVal != 0) {
				//check hid
				if(DongleHelper.getDongleHid() != null) {
					throw new DongleNotFoundException(retVal);
				}
				//No dongle: only the demo period of the club is allowed
				final Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
				LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
				// Trial rule: creation and last update must lie in the past and creation must be
				// at most 28 days ago; a club created 10 days ago passes, one created 30 days ago
				// throws.
				if(club.getTimeUtc().isAfter(now) || club.getLastUpdateUtc().isAfter(now) || club.getTimeUtc().plusDays(28).isBefore(now)) {
					throw new DemoExpiredException();
				}
			}
			else {
				// Opens the device with the stored hid, runs the check, compares the four returned
				// words, then closes; each failing step throws its own exception type.
				lp1[0] = DongleHelper.getDongleHid();
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if(retVal != 0) {
					throw new DongleOpenException(retVal);
				}
				lp2[0] = -2048386554;
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 8, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if(retVal != 0) {
					throw new DongleOperationException(retVal);
				}
				if(p1[0] != (short)0xfeff || p2[0] != (short)0xcec1 || p3[0] != (short)0xd23b || p4[0] != (short)0xc146) {
					throw new DongleCheckException();
				}
				retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if(retVal != 0) {
					throw new DongleCloseException(retVal);
				}
			}
		} catch (Exception ex) {
			// All failures, reflection errors included, go to the shared handler; the save below
			// runs only if that handler returns.
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}
		t.setLastUpdate(DateTime.now());
		t = tournamentRepository.save(t);
		return toTransferObjectList(t.getLevels());
	}

	/**
	 * With createNew and an existing number, a slot opens: for levels 1 to 3 and number 2, a level
	 * 4 is appended and takes level 3's values, level 3 takes level 2's, and level 2 gets the new
	 * values. An unknown number is appended as size + 1, whatever number was asked for.
	 */
	@Transactional
	public LevelTO save(long tournamentId, final LevelTO level, boolean createNew) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkNotNull(level);
		final Tournament t = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(t);
		Level oldLevel = null;
		for(Level l : t.getLevels()) {
			if(l.getPk().getNumber() == level.getNumber()) {
				oldLevel = l;
				break;
			}
		}
		if(createNew && oldLevel != null) {
			t.getLevels().add(new Level(t, t.getLevels().size() + 1, 0, 0, 0, 0, 0));
			// Going from the end copies each predecessor before it is overwritten.
			for(int i = t.getLevels().size() - 1; i > 0; i--) {
				Level curr = t.getLevels().get(i);
				Level prev = t.getLevels().get(i - 1);
				if(curr == oldLevel) {
					break;
				}
				curr.setAnte(prev.getAnte());
				curr.setSmallBlind(prev.getSmallBlind());
				curr.setBigBlind(prev.getBigBlind());
				curr.setMinutes(prev.getMinutes());
				curr.setBreakMinutes(prev.getBreakMinutes());
			}
		}
		if(oldLevel == null) {
			oldLevel = new Level(t, t.getLevels().size() + 1, level.getAnte(), level.getSmallBlind(), level.getBigBlind(), level.getMinutes(), level.getBreakMinutes());
			t.getLevels().add(oldLevel);
		}
		oldLevel.setAnte(level.getAnte());
		oldLevel.setSmallBlind(level.getSmallBlind());
		oldLevel.setBigBlind(level.getBigBlind());
		oldLevel.setMinutes(level.getMinutes());
		oldLevel.setBreakMinutes(level.getBreakMinutes());
		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
		return new LevelTO(oldLevel);
	}

	/**
	 * Shifts the values of later levels down one place and drops the last entry: deleting 2 from
	 * levels 1 to 4 leaves 1 to 3, with level 3's values at 2 and level 4's at 3. An unknown
	 * number changes nothing but the timestamp.
	 */
	@Transactional
	public void delete(long tournamentId, int levelNumber) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(levelNumber > 0);
		final Tournament t = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(t);
		int i = 0;
		for(; i < t.getLevels().size(); i++) {
			Level l = t.getLevels().get(i);
			if(l.getPk().getNumber() == levelNumber) {
				break;
			}
		}
		if(i < t.getLevels().size()) {
			for(; i < t.getLevels().size() - 1; i++) {
				Level curr = t.getLevels().get(i);
				if(curr.getPk().getNumber() >= levelNumber) {
					Level next = t.getLevels().get(i + 1);
					curr.setAnte(next.getAnte());
					curr.setSmallBlind(next.getSmallBlind());
					curr.setBigBlind(next.getBigBlind());
					curr.setMinutes(next.getMinutes());
					curr.setBreakMinutes(next.getBreakMinutes());
				}
			}
			t.getLevels().remove(t.getLevels().size() - 1);
		}
		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
	}

	/**
	 * Null input gives an empty list; null entries are skipped.
	 */
	List<LevelTO> toTransferObjectList(List<Level> levels) {
		if(levels == null) {
			return Collections.emptyList();
		}
		final List<LevelTO> result = new ArrayList<>(levels.size() + 1);
		for(Level l : levels) {
			if(l != null) {
				result.add(new LevelTO(l));
			}
		}
		return result;
	}
}
