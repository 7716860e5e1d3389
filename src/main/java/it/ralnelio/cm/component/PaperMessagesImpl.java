/*
 * Mirrors local players, tournaments and registrations into an external store reached through
 * injected DAOs, but only when a flag read at startup allows it. Public methods check that flag
 * and their arguments on the calling thread, then hand the writes to the Spring task executor
 * wrapped in CatcherTask, so callers return before any write runs. Only the connection checks,
 * test and countRegistrations query the store synchronously. Each save task reads the existing row
 * by id and updates it, or creates it when absent; player saves also create, replace or delete the
 * linked photo row. Full tournament saves share two static maps: a per-tournament lock that
 * serializes runs for the same id, and a pending count that isSaveAllRegistrationsDone reads.
 */
package it.ralnelio.cm.component;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.papermessages.CustomerDAO;
import it.ralnelio.cm.papermessages.CustomerTO;
import it.ralnelio.cm.papermessages.DAOFactory;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.papermessages.PhotoDAO;
import it.ralnelio.cm.papermessages.PhotoTO;
import it.ralnelio.cm.papermessages.RegisteredPlayerTO;
import it.ralnelio.cm.papermessages.RegistrationDAO;
import it.ralnelio.cm.papermessages.RegistrationTO;
import it.ralnelio.cm.papermessages.TournamentDAO;
import it.ralnelio.cm.papermessages.TournamentTO;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.platform.LocationService;
import it.ralnelio.cm.platform.CatcherTask;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

@Service("paperMessages")
public class PaperMessagesImpl implements PaperMessages {
	private static final Logger logger = LoggerFactory.getLogger(PaperMessagesImpl.class);

    /**
     * Holds one ReentrantLock per tournament id, created lazily by the first full save of that id.
     * The map object's own monitor is also the guard for pendingSaves, so both maps are read and
     * changed together inside synchronized (tournamentLocks) blocks.
     */
    private final static Map<Long, Lock> tournamentLocks = Collections.synchronizedMap(new HashMap<Long, Lock>());

    /**
     * Counts the full saves queued or running per tournament id. Guarded by the tournamentLocks
     * monitor.
     */
    private final static Map<Long, Integer> pendingSaves = new HashMap<Long, Integer>();

    @Autowired
    private DayRepository dayRepository;

    @Autowired
    private PerformanceRepository performanceRepository;

    @Autowired
    private TournamentRepository tournamentRepository;

	@Autowired
	private LocationService locationService;
	
    @Autowired
    private TaskExecutor taskExecutor;
	
	@Autowired
	private DAOFactory paperMessagesDAOFactory;
    @Autowired
    private CustomerDAO paperMessagesCustomerDAO;
    @Autowired
    private PhotoDAO paperMessagesPhotoDAO;
    @Autowired
    private TournamentDAO paperMessagesTournamentDAO;
    @Autowired
    private RegistrationDAO paperMessagesRegistrationDAO;

    /**
     * Static and false until init runs. While it is false, every public method except the two
     * checkConnection overloads returns at once with null, false, 0 or nothing, and no task is
     * queued.
     */
    private static boolean enabled = false;

    @PostConstruct
    public void init() {
        // Read once when the bean is constructed, so a later change to the underlying setting is
        // not seen until the next init.
        enabled = DongleHelper.isPaperMessagesEnabled();
    }

    /**
     * Delegates to the DAO factory with explicit settings and does not consult enabled.
     * SQLException and IllegalArgumentException both become false; the second is logged without
     * its stack trace, and the password is left out of the debug line.
     */
    @Override
	public boolean checkConnection(String host, String dbName, String user, String password) {
		logger.debug("Trying connection to Paper Messages: {} {} {}.", host, dbName, user);
		try {
			boolean result = this.paperMessagesDAOFactory.checkConnection(host, dbName, user, password);
			logger.debug("Connection to Paper Messages is successfull.");
			return result;
        } catch (SQLException ex) {
			logger.info("Error trying connection to Paper Messages.", ex);
            return false;
        } catch (IllegalArgumentException ex) {
            logger.info("Error trying connection to Paper Messages: configuration error.");
            return false;
        }
	}
	
	/**
	 * Same as the overload above, but the factory uses its own configured settings.
	 */
	@Override
	public boolean checkConnection() {
		logger.debug("Trying connection to Paper Messages.");
		try {
			boolean result = this.paperMessagesDAOFactory.checkConnection();
			logger.debug("Connection to Paper Messages is successfull.");
			return result;
        } catch (SQLException ex) {
			logger.info("Error trying connection to Paper Messages.", ex);
            return false;
        } catch (IllegalArgumentException ex) {
            logger.info("Error trying connection to Paper Messages: configuration error.");
            return false;
        }
	}

    /**
     * Diagnostic probe whose query depends on which ids are non-empty: both gives the
     * registrations matching that pair, only the player gives the customer row, only the
     * tournament gives the tournament row, and neither gives a connection check. Every result is a
     * labelled string, and any exception is turned into its localized message instead of being
     * thrown. For example, two matching registrations with ids 5 and 9 return the registrations
     * label followed by "5, 9".
     */
    @Override
    public String test(String playerId, String tournamentId) {
        if (!enabled) {
            return null;
        }
    	try {
            if (!Strings.isNullOrEmpty(playerId) && !Strings.isNullOrEmpty(tournamentId)) {
                List<RegistrationTO> list = this.paperMessagesRegistrationDAO.find(playerId, tournamentId);
                if (list == null || list.isEmpty()) {
                    return "PAPERMESSAGES - NULL";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("PAPERMESSAGES - TORNEO_GIOCATORI: ");
                for (int i = 0; i < list.size(); i++) {
                    // The separator goes before every element except the first, so no trailing
                    // comma is produced.
                    if (i > 0) {
                        sb.append(", ");
                    }
                    RegistrationTO to = list.get(i);
                    sb.append(to.getId());
                }
                return sb.toString();
            } else if (!Strings.isNullOrEmpty(playerId)) {
                CustomerTO to = this.paperMessagesCustomerDAO.read(playerId);
                return to != null ? "PAPERMESSAGES - CLIENTI " + to.getId() : "PAPERMESSAGES - NULL";
            } else if (!Strings.isNullOrEmpty(tournamentId)) {
                TournamentTO to = this.paperMessagesTournamentDAO.read(tournamentId);
                return to != null ? "PAPERMESSAGES - TORNEO " + to.getId() : "PAPERMESSAGES - NULL";
            } else {
                return this.paperMessagesDAOFactory.checkConnection() ? "PAPERMESSAGES - OK" : "PAPERMESSAGES - ERR";
            }
        } catch (Exception ex) {
    		return ex.getLocalizedMessage();
    	}
    }
	
	@Override
	public void savePlayer(Player player, String pictureDirPath) {
        if (!enabled) {
            return;
        }
        // Players without a positive id, or whose club card is "0" or starts with "DEMO", are
        // never sent to the store. Objects.equal copes with a null club card on the first test.
        if (player == null || player.getId() == null || player.getId() <= 0l || Objects.equal("0", player.getClubCard()) || player.getClubCard().startsWith("DEMO")) {
            return;
        }
        // The task keeps the Player reference and reads its fields only when the executor runs it,
        // so the values written are those present at run time.
        this.taskExecutor.execute(new CatcherTask(new SavePlayerTask(player, pictureDirPath)));
   }

	@Override
	public void saveTournament(Long tournamentId) {
        if (!enabled) {
            return;
        }
        if (tournamentId == null || tournamentId <= 0l) {
            return;
        }
        // Only the id is queued; the task reloads the tournament from the repository when it runs.
        this.taskExecutor.execute(new CatcherTask(new SaveTournamentTask(tournamentId)));
	}

	public void saveAllRegistrations(Performance performance) {
        if (!enabled) {
            return;
        }
        if (performance == null) {
            return;
        }
        this.taskExecutor.execute(new CatcherTask(new SavePerformanceTask(performance)));
	}

	@Override
	public void saveRegistrations(Supplier<List<RegisteredPlayerTO>> loader, String pictureDirPath) {
        if (!enabled) {
            return;
        }
        if (loader == null) {
            return;
        }
        // The loader runs later on the task executor, together with the writes.
        this.taskExecutor.execute(new CatcherTask(new SavePerformanceTOTask(loader, pictureDirPath)));
	}

	@Override
	public void saveAllRegistrations(Long tournamentId, MultipleRegistrationsLoader loader, String pictureDirPath) {
        if (!enabled) {
            return;
        }
        if (tournamentId == null || tournamentId <= 0l || loader == null) {
            return;
        }
        // The pending count is raised before the task is queued, so isSaveAllRegistrationsDone
        // reports false from this moment, even before the task has taken the tournament lock. Two
        // calls for tournament 7 leave the count at 2; it returns to 1 when the first run ends,
        // and the key is removed when the second ends.
        synchronized (tournamentLocks) {
            pendingSaves.merge(tournamentId, 1, Integer::sum);
        }
        try {
            this.taskExecutor.execute(new CatcherTask(new SaveTournamentAndPerformancesTask(tournamentId, loader, pictureDirPath)));
        } catch (RuntimeException ex) {
            // If execute throws, for example because the executor rejects the task, the count
            // raised above is rolled back before the exception is rethrown, so the tournament does
            // not stay pending forever.
            releasePendingSave(tournamentId);
            throw ex;
        }
	}

    private static void releasePendingSave(Long tournamentId) {
        synchronized (tournamentLocks) {
            // When the count would reach zero the remapping returns null, which removes the key,
            // so containsKey alone tells whether any full save is queued or running. An absent key
            // is left untouched.
            pendingSaves.computeIfPresent(tournamentId, (k, v) -> v > 1 ? v - 1 : null);
        }
    }

    /**
     * Reports completion in two steps: any pending entry means not done. Otherwise the tournament
     * lock is probed without blocking, and the result is true when it is free or was never
     * created.
     */
    @Override
    public boolean isSaveAllRegistrationsDone(Long tournamentId) {
        if (!enabled) {
            return false;
        }
        if (tournamentId == null || tournamentId <= 0l) {
            return false;
        }
        Lock lock = null;
        synchronized (tournamentLocks) {
            if (pendingSaves.containsKey(tournamentId)) {
                return false;
            }
            // The lookup happens under the monitor, but the probe below is done outside it, so a
            // running save never blocks this thread.
            lock = tournamentLocks.get(tournamentId);
        }
        if (lock != null) {
            // The lock is taken only to test that it is free and is released at once. Because it
            // is reentrant, a thread that already holds it also gets true here.
            if (lock.tryLock()) {
                try {
                    return true;
                } finally {
                    lock.unlock();
                }
            }
            return false;
        }
        return true;
    }
	
	@Override
	public void deletePlayer(Long playerId) {
        if (!enabled) {
            return;
        }
        if (playerId == null || playerId <= 0l) {
            return;
        }
        // The customer is read first to learn its photo id. The customer row is then deleted, and
        // the photo row after it only if the id is positive. An SQLException is logged and skips
        // the remaining steps.
        this.taskExecutor.execute(new CatcherTask(() ->{
        	        	
            try {
                CustomerTO to = paperMessagesCustomerDAO.read(playerId.toString());
                if (to != null) {
                	paperMessagesCustomerDAO.delete(playerId.toString());
                	if (to.getIdFoto() > 0) {
                		paperMessagesPhotoDAO.delete(to.getIdFoto());
                	}
                }
            } catch (SQLException ex) {
                logger.warn(null, ex);
            }
        }));
	}

	@Override
	public void deleteTournament(Long tournamentId) {
        if (!enabled) {
            return;
        }
        if (tournamentId == null || tournamentId <= 0l) {
            return;
        }
        this.taskExecutor.execute(new CatcherTask(() ->{
        	        	
            try {
            	// The tournament row goes first, then its registrations. The second argument here
            	// is false, while deleteAllRegistrations(Long) passes true.
            	paperMessagesTournamentDAO.delete(tournamentId.toString());
            	paperMessagesRegistrationDAO.deleteByTournamentId(tournamentId.toString(), false);
            } catch (SQLException ex) {
                logger.warn(null, ex);
            }
        }));
	}

	@Override
	public void deleteRegistration(Long registrationId) {
        if (!enabled) {
            return;
        }
        // A null id is rejected on the caller's thread, while a non-positive id is queued and then
        // skipped inside the task.
        if (registrationId == null) {
            return;
        }
        this.taskExecutor.execute(new CatcherTask(() ->{
        	
            try {
            	if (registrationId > 0l) {
                	paperMessagesRegistrationDAO.delete(registrationId.toString());
            	}
            } catch (SQLException ex) {
                logger.warn(null, ex);
            }
        }));
	}

	@Override
	public void deleteAllRegistrations(List<Long> ids) {
        if (!enabled) {
            return;
        }
        if (ids == null || ids.isEmpty()) {
            return;
        }
        this.taskExecutor.execute(new CatcherTask(() ->{
        	
            try {
            	// Null and non-positive ids are skipped. The first SQLException ends the loop, so
            	// ids after a failing one are not deleted.
            	for (Long id : ids) {
	            	if (id != null && id > 0l) {
	                	paperMessagesRegistrationDAO.delete(id.toString());
	            	}
            	}
            } catch (SQLException ex) {
                logger.warn(null, ex);
            }
        }));
	}

	@Override
	public void deleteAllRegistrations(Long tournamentId) {
        if (!enabled) {
            return;
        }
        if (tournamentId == null || tournamentId <= 0l) {
            return;
        }
        this.taskExecutor.execute(new CatcherTask(() ->{
        	
            try {
            	paperMessagesRegistrationDAO.deleteByTournamentId(tournamentId.toString(), true);
            } catch (SQLException ex) {
                logger.warn(null, ex);
            }
        }));
	}

	@Override
	public Long countRegistrations(Long tournamentId) {
        if (!enabled) {
            return 0l;
        }
        if (tournamentId == null || tournamentId <= 0l) {
            return 0l;
        }
    	// Runs synchronously. A failure returns 0, the same value as disabled mode or a bad id, so
    	// callers cannot tell these cases apart.
    	try {
        	return paperMessagesRegistrationDAO.count(tournamentId.toString());
        } catch (SQLException ex) {
            logger.warn(null, ex);
            return 0l;
        }
	}

	/**
	 * Upserts one customer row together with its photo row, keeping the customer's photo id
	 * pointing at the photo that was written.
	 */
	private class SavePlayerTask implements Runnable {
        private final Player player;
        private final String pictureDirPath;

		SavePlayerTask(Player player, String pictureDirPath) {
            this.player = player;
            this.pictureDirPath = pictureDirPath;
		}

		@Override
		public void run() {
            logger.warn(
                "Saving player {}",
                player
            );
            try {
                String playerId = player.getId().toString();
                CustomerTO to = paperMessagesCustomerDAO.read(playerId);
                if (to == null) {
					// For a new customer the photo is created first, so the id returned by create
					// can be stored on the customer before its own insert.
					CustomerTO newTO = new CustomerTO().updateWith(player, locationService);
                    if (!Strings.isNullOrEmpty(player.getPicture())) {
					    PhotoTO pto = new PhotoTO().updateWith(player, pictureDirPath);
						if (pto != null && pto.getBitmap() != null) {
							newTO.setIdFoto(paperMessagesPhotoDAO.create(pto));
						}
					}
					paperMessagesCustomerDAO.create(newTO);
                } else {
                    to.updateWith(player, locationService);
                    // The local player has no picture, so any linked photo row is deleted and the
                    // link reset to 0 before the customer update below.
                    if (Strings.isNullOrEmpty(player.getPicture())) {
                        if (to.getIdFoto() > 0) {
                            paperMessagesPhotoDAO.delete(to.getIdFoto());
                            to.setIdFoto(0);
                        }
                    } else {
                        if (to.getIdFoto() > 0) {
                        	// The existing photo row is updated in place. If the read returns
                        	// null, or the rebuilt photo has no bitmap, nothing is written for the
                        	// photo and the old link is kept.
                        	PhotoTO photoTO = paperMessagesPhotoDAO.read(to.getIdFoto());
							if(photoTO != null) {
								PhotoTO pto = photoTO.updateWith(player, pictureDirPath);
			                    if (pto != null && pto.getBitmap() != null) {
			                    	paperMessagesPhotoDAO.update(pto);
			                    }
							}
                        } else {
                            // No photo is linked yet, so one is created and its id is linked, but
                            // only when a bitmap could be built.
                            PhotoTO pto = new PhotoTO().updateWith(player, pictureDirPath);
                            if (pto != null && pto.getBitmap() != null) {
            					to.setIdFoto(paperMessagesPhotoDAO.create(pto));
                            }
                        }
                    }
                    paperMessagesCustomerDAO.update(to);
                }
            } catch (SQLException ex) {
                logger.warn("Failed to save player", ex);
            }
		}
	}

	private class SaveTournamentTask implements Runnable {
        private final Long tournamentId;

		SaveTournamentTask(Long tournamentId) {
            this.tournamentId = tournamentId;
		}

		@Override
		public void run() {
            Tournament tournament = tournamentRepository.findById(tournamentId);
            // Only tournaments of type tournament with a positive id are written; any other result
            // ends the task silently.
            if (tournament == null || tournament.getId() == null || tournament.getId() <= 0l || !Objects.equal(tournament.getType(), Tournament.Type.tournament)) {
                return;
            }
            logger.warn(
                "Saving tournament {}",
                tournament
            );
            try {
                TournamentTO to = paperMessagesTournamentDAO.read(tournament.getId().toString());
				if (to == null) {
					paperMessagesTournamentDAO.create(new TournamentTO().updateWith(tournament));
				} else {
					paperMessagesTournamentDAO.update(to.updateWith(tournament));
				}
            } catch (SQLException ex) {
                logger.warn("Failed to save tournament", ex);
            }
		}
	}

	/**
	 * Upserts every registration of one performance, keyed by the local registration id.
	 */
	private class SavePerformanceTask implements Runnable {
        private final Performance performance;

		SavePerformanceTask(Performance performance) {
            this.performance = performance;
		}

		@Override
		public void run() {
            logger.warn(
                "Saving performance {}",
                performance
            );
            try {
                for (Registration r : performance.getRegistrations()) {
                    if (r == null || r.getId() == null || r.getId() <= 0l) {
                        continue;
                    }
                    RegistrationTO to = paperMessagesRegistrationDAO.read(r.getId().toString());
					if (to == null) {
						// The re-entry flag comes from the performance, so all its registrations
						// get the same value.
						paperMessagesRegistrationDAO.create(new RegistrationTO().updateWith(r, performance.isReEntry()));
					} else {
						paperMessagesRegistrationDAO.update(to.updateWith(r, performance.isReEntry()));
					}
                }
            } catch (SQLException ex) {
                logger.warn("Failed to save performance", ex);
            }
		}
	}

	private class SavePerformanceTOTask implements Runnable {
        private final Supplier<List<RegisteredPlayerTO>> loader;
        private final String pictureDirPath;

		SavePerformanceTOTask(Supplier<List<RegisteredPlayerTO>> loader, String pictureDirPath) {
            this.loader = loader;
            this.pictureDirPath = pictureDirPath;
		}

		@Override
		public void run() {
            try {
              // The loader is called once. The first SQLException aborts all rows after the
              // failing one.
              for (RegisteredPlayerTO r : loader.get()) {
                logger.warn(
                    "Saving registration {}",
                    r
                );
                Long tournamentId = r.getTournamentId();
                TournamentTO t = paperMessagesTournamentDAO.read(tournamentId.toString());
                // Rows whose tournament is not yet in the store are skipped rather than created;
                // the full save below creates the tournament first.
                if (t == null) {
                    continue;
                }
                if (r.getRegistrationId() == null || r.getRegistrationId() <= 0l) {
                    continue;
                }
                Player p = r.getPlayer();
                // Uses the same player filter as savePlayer, so placeholder players create neither
                // customer nor registration rows.
                if (p == null || p.getId() == null || p.getId() <= 0l || Objects.equal("0", p.getClubCard()) || p.getClubCard().startsWith("DEMO")) {
                    continue;
                }
                CustomerTO c = paperMessagesCustomerDAO.read(r.getPlayer().getId().toString());
                if (c == null) {
					CustomerTO newTO = new CustomerTO().updateWith(p, locationService);
                    if (!Strings.isNullOrEmpty(p.getPicture())) {
					    PhotoTO pto = new PhotoTO().updateWith(p, pictureDirPath);
						if (pto != null && pto.getBitmap() != null) {
							newTO.setIdFoto(paperMessagesPhotoDAO.create(pto));
						}
					}
					paperMessagesCustomerDAO.create(newTO);
                } else {
                    c.updateWith(p, locationService);
                    if (Strings.isNullOrEmpty(p.getPicture())) {
                        if (c.getIdFoto() > 0) {
                            paperMessagesPhotoDAO.delete(c.getIdFoto());
                            c.setIdFoto(0);
                        }
                    } else {
                        if (c.getIdFoto() > 0) {
                        	PhotoTO photoTO = paperMessagesPhotoDAO.read(c.getIdFoto());
							if(photoTO != null) {
								PhotoTO pto = photoTO.updateWith(p, pictureDirPath);
			                    if (pto != null && pto.getBitmap() != null) {
			                    	paperMessagesPhotoDAO.update(pto);
			                    }
							}
                        } else {
                            PhotoTO pto = new PhotoTO().updateWith(p, pictureDirPath);
                            if (pto != null && pto.getBitmap() != null) {
								c.setIdFoto(paperMessagesPhotoDAO.create(pto));
                            }
                        }
                    }
                    paperMessagesCustomerDAO.update(c);
                }
                // The registration row is keyed by the local registration id and always gets the
                // tournament id of the loaded registration.
                RegistrationTO to = paperMessagesRegistrationDAO.read(r.getRegistrationId().toString());
                if (to == null) {
                    to = new RegistrationTO();
                    to.setRegistrationId(r.getRegistrationId().toString());
                    to.setTournamentId(tournamentId.toString());
                    to.setPlayerId(r.getPlayer().getId().toString());
                    to.setReEntry(r.isReEntry());
                    paperMessagesRegistrationDAO.create(to);
                } else {
                    to.setRegistrationId(r.getRegistrationId().toString());
                    to.setTournamentId(tournamentId.toString());
                    to.setPlayerId(r.getPlayer().getId().toString());
                    to.setReEntry(r.isReEntry());
                    paperMessagesRegistrationDAO.update(to);
                }
              }
            } catch (SQLException ex) {
                logger.warn("Failed to save performance TO", ex);
            }
		}
	}

	/**
	 * Writes a tournament and then every registration returned by a paged loader, while holding
	 * that tournament's lock. Runs for the same id therefore never overlap.
	 */
	private class SaveTournamentAndPerformancesTask implements Runnable {
        private final Long tournamentId;
        private final MultipleRegistrationsLoader loader;
        private final String pictureDirPath;

		SaveTournamentAndPerformancesTask(Long tournamentId, MultipleRegistrationsLoader loader, String pictureDirPath) {
            this.tournamentId = tournamentId;
            this.loader = loader;
            this.pictureDirPath = pictureDirPath;
		}

		@Override
		public void run() {
            logger.warn(
                "Saving tournament {} with all performances",
                tournamentId
            );
            Lock lock;
            // Looking up or creating the lock under the monitor makes two tasks for the same id
            // always share one lock object.
            synchronized (tournamentLocks) {
                lock = tournamentLocks.get(tournamentId);
                if (lock == null) {
                    tournamentLocks.put(tournamentId, new ReentrantLock());
                    lock = tournamentLocks.get(tournamentId);
                }
            }
            // The lock is taken outside the monitor, so a task waiting here does not block
            // bookkeeping for other tournaments or the completion probe.
            lock.lock();
            try {
	            Tournament tournament = tournamentRepository.findById(tournamentId);
	            // An early return still passes through the finally block, which unlocks and lowers
	            // the pending count.
	            if (tournament == null || tournament.getId() == null || tournament.getId() <= 0l || !Objects.equal(tournament.getType(), Tournament.Type.tournament)) {
	                return;
	            }
				// Tournament
	            TournamentTO t = paperMessagesTournamentDAO.read(tournament.getId().toString());
				if (t == null) {
					paperMessagesTournamentDAO.create(new TournamentTO().updateWith(tournament));
				} else {
					paperMessagesTournamentDAO.update(t.updateWith(tournament));
				}
				// Performances
            	final int pageSize = 100;
				// Pages are walked from last to first. The callers' loaders page over a newest-first
				// ordering of the performances, so the oldest are written first and the newest
				// last. When a player appears in several performances, the newest one's data is
				// the last written. With 250 performances and a page size of 100 there are 3 pages,
				// visited as 2, 1, 0, and page 2 holds the 50 oldest.
				for (int i=loader.numPages(pageSize)-1; i>=0; i--) {
			            for (RegisteredPlayerTO r : loader.load(i, pageSize)) {
			                // Rows without a positive registration id are skipped, as are null
			                // rows.
			                if (r == null || r.getRegistrationId() == null || r.getRegistrationId() <= 0l) {
			                    continue;
			                }
			                Player p = r.getPlayer();
			                // Uses the same player filter as savePlayer; a skipped player also
			                // means no registration row is written for that row.
			                if (p == null || p.getId() == null || p.getId() <= 0l || Objects.equal("0", p.getClubCard()) || p.getClubCard().startsWith("DEMO")) {
			                    continue;
			                }
			                // Player
			                CustomerTO c = paperMessagesCustomerDAO.read(r.getPlayer().getId().toString());
			                if (c == null) {
								CustomerTO newTO = new CustomerTO().updateWith(p, locationService);
			                    if (!Strings.isNullOrEmpty(p.getPicture())) {
								    PhotoTO pto = new PhotoTO().updateWith(p, pictureDirPath);
									if (pto != null && pto.getBitmap() != null) {
										newTO.setIdFoto(paperMessagesPhotoDAO.create(pto));
									}
								}
								paperMessagesCustomerDAO.create(newTO);
			                } else {
			                    c.updateWith(p, locationService);
			                    if (Strings.isNullOrEmpty(p.getPicture())) {
			                        if (c.getIdFoto() > 0) {
			                            paperMessagesPhotoDAO.delete(c.getIdFoto());
			                            c.setIdFoto(0);
			                        }
			                    } else {
			                        if (c.getIdFoto() > 0) {
			                        	PhotoTO photoTO = paperMessagesPhotoDAO.read(c.getIdFoto());
										if(photoTO != null) {
											PhotoTO pto = photoTO.updateWith(p, pictureDirPath);
						                    if (pto != null && pto.getBitmap() != null) {
						                    	paperMessagesPhotoDAO.update(pto);
						                    }
										}
			                        } else {
			                            PhotoTO pto = new PhotoTO().updateWith(p, pictureDirPath);
			                            if (pto != null && pto.getBitmap() != null) {
											c.setIdFoto(paperMessagesPhotoDAO.create(pto));
			                            }
			                        }
			                    }
			                    paperMessagesCustomerDAO.update(c);
			                }
			                // Registration
			                RegistrationTO to = paperMessagesRegistrationDAO.read(r.getRegistrationId().toString());
			                if (to == null) {
			                    to = new RegistrationTO();
			                    to.setRegistrationId(r.getRegistrationId().toString());
			                    // The tournament id comes from the loaded tournament rather than
			                    // from the row, so every registration written here is attached to
			                    // this tournament.
			                    to.setTournamentId(tournament.getId().toString());
			                    to.setPlayerId(r.getPlayer().getId().toString());
			                    to.setReEntry(r.isReEntry());
			                    paperMessagesRegistrationDAO.create(to);
			                } else {
			                    to.setRegistrationId(r.getRegistrationId().toString());
			                    to.setTournamentId(tournament.getId().toString());
			                    to.setPlayerId(r.getPlayer().getId().toString());
			                    to.setReEntry(r.isReEntry());
			                    paperMessagesRegistrationDAO.update(to);
			                }
			            }
				}
            } catch (SQLException ex) {
                // Any SQLException aborts the remaining pages and is logged at error level.
                logger.error("Failed to save tournament and performances", ex);
            } finally {
                // The lock is released before the pending count drops. Once the pending entry is
                // gone, a completion probe finds the lock free unless another run has already
                // taken it.
                lock.unlock();
                releasePendingSave(tournamentId);
            }
		}
	}
	
}
