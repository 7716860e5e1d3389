/*
 * Manages player records through Spring Data repositories: lookup, paging, searches, saving with
 * card-uniqueness rules, card renewal and credits, merging one player into another, duplicate
 * cleanup and import from an Excel sheet. Searches that find nothing locally can fall back to
 * downloading the player by network card from the remote service and then rerunning the query.
 * Deleting a player moves its points, credits, dates and registrations to a destination player, or
 * to the stored player with club card "0" when there is none, so that player must exist. Files
 * live under two directories read from system properties: per-player attachment folders and
 * picture files. Before returning a player, get runs a hardware dongle check under a global lock,
 * or accepts a 28-day demo window when no dongle is known.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Country;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.PlayerName;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.SearchResult;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.exception.CardAlreadyExistsException;
import it.ralnelio.cm.exception.DemoException;
import it.ralnelio.cm.exception.ExpirationDateDefinedException;
import it.ralnelio.cm.exception.TaxCodeNotValidException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.repository.CountryRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.SponsorRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Years;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PlayerService {
    /**
     * All output goes to the shared "CLUBMANAGER" logger rather than a per-class logger.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Root for per-player attachment folders, laid out as p/<id> beneath it, read from the
     * cm_attachments_dir system property.
     */
    @Value(value = "#{systemProperties.cm_attachments_dir}")
    private String attachmentDirPath;

    /**
     * Root for picture files; deletePicture refuses any path that resolves outside it, and the
     * import passes it on to paperMessages.
     */
    @Value(value = "#{systemProperties.cm_picture_dir}")
    private String pictureDirPath;

    @Resource(name = "messageSource")
    private MessageSource messageSource;

    @Autowired
    private ClubService clubService;

    @Autowired
    private DayRepository dayRepository;

    @Autowired
    private PlayerRepository playerRepository;

    @Autowired
    private PerformanceRepository performanceRepository;

    @Autowired
    private RegistrationRepository registrationRepository;

    @Autowired
    private SponsorRepository sponsorRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private CountryRepository countryRepository;

    @Autowired
    private TournamentRepository tournamentRepository;

    @Autowired
    private PreferenceService preferenceService;

    @Autowired
    private RemoteService remoteService;

    @Autowired
    private PaperMessages paperMessages;

    /**
     * Runs the licence check first, then returns the player from the repository, or whatever the
     * repository gives for a missing id. Any exception from the check goes to DongleHelper's error
     * handler, and if that handler returns normally the lookup still runs.
     */
    public Player get(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        // The lock is held for the whole exchange with the device, and the finally block releases
        // it even when a step throws.
        DongleHelper.lock();
        try {
            Dongle dongle = new Dongle();
            Object dongleObj = dongle.newInstance();
            Method dongleMethod = dongle.getMethod();

            // Each one-element array is an out-parameter of the reflected native call, which
            // always takes an operation code followed by handle, hid, params, four result slots
            // and a buffer.
            short retVal;
            int[] dongleHid = new int[1];
            int[] dongleParams = new int[2];
            short[] handle = new short[1];

            short[] result1 = new short[1];
            short[] result2 = new short[1];
            short[] result3 = new short[1];
            short[] result4 = new short[1];
            byte[] buffer = new byte[1024];

            result1[0] = (short) 0xF610;
            result2[0] = (short) 0x3509;

            /*
             * Find the dongle; without one the demo period applies.
             */
            retVal = (Short) dongleMethod.invoke(dongleObj, (short) 1, handle, dongleHid, dongleParams, result1, result2, result3, result4, buffer);
            // A nonzero return from the find operation means no device responded. If DongleHelper
            // still reports a hid, a device was expected, so this is an error; otherwise the demo
            // rules below apply.
            if (retVal != 0) {
                Integer dongleId = DongleHelper.getDongleHid();
                if (dongleId != null) {
                    throw new DongleNotFoundException(retVal);
                }

                Club club = clubService.get();
                LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
                // Demo use is rejected when the club time or last update lies in the future, or
                // when more than 28 days have passed since the club time. For example, 29 days
                // after the club time, timeUtc plus 28 days is already before now, so
                // DemoExpiredException is thrown.
                if (club.getTimeUtc().isAfter(now)
                        || club.getLastUpdateUtc().isAfter(now)
                        || club.getTimeUtc().plusDays(28).isBefore(now)) {
                    throw new DemoExpiredException();
                }
            } else {
                // The hid used to open the device comes from DongleHelper, not from the find call.
                dongleHid[0] = DongleHelper.getDongleHid();

                /*
                 * Open the dongle
                 */
                retVal = (Short) dongleMethod.invoke(dongleObj, (short) 3, handle, dongleHid, dongleParams, result1, result2, result3, result4, buffer);
                if (retVal != 0) {
                    throw new DongleOpenException(retVal);
                }

                /*
                 * Check the level code
                 */
                dongleParams[0] = (int) 0x8DCC653F;
                // The level-code operation reads dongleParams[0] and must fill all four result
                // slots with the expected values; any other combination ends in
                // DongleCheckException.
                retVal = (Short) dongleMethod.invoke(dongleObj, (short) 8, handle, dongleHid, dongleParams, result1, result2, result3, result4, buffer);
                if (retVal != 0) {
                    throw new DongleOperationException(retVal);
                } else {
                    if (result1[0] == (short) 0xF29A
                            && result2[0] == (short) 0xC882
                            && result3[0] == (short) 0xB349
                            && result4[0] == (short) 0x45B1) {
                        // expected results
                    } else {
                        throw new DongleCheckException();
                    }
                }

                /*
                 * Close the dongle
                 */
                retVal = (Short) dongleMethod.invoke(dongleObj, (short) 4, handle, dongleHid, dongleParams, result1, result2, result3, result4, buffer);
                // Closing happens only after the open and level check have succeeded; an exception
                // in an earlier step skips this call.
                if (retVal != 0) {
                    throw new DongleCloseException(retVal);
                }
            }
        } catch (Exception ex) {
            // Catches reflection failures and every Dongle* exception thrown above, so callers
            // never see them directly.
            DongleHelper.getErrorHandler().handleException(ex);
        } finally {
            DongleHelper.unlock();
        }

        return playerRepository.findById(playerId);
    }

    /**
     * Page numbers start at zero, as PageRequest expects. sortByPoints chooses points descending
     * then name, instead of name only.
     */
    public Page<Player> getAll(boolean sortByPoints, int pageNum, int pageSize) {
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        Sort sort = sortByPoints ? PlayerRepository.OrderBy.pointsDescAndNameAsc() : PlayerRepository.OrderBy.nameAsc();
        return playerRepository.findAll(new PageRequest(pageNum, pageSize, sort));
    }

    /**
     * A card lookup without normalisation, so the caller must pass the card in its stored case.
     */
    public Player getByClubCard(String clubCard) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(clubCard));

        return playerRepository.findByClubCard(clubCard);
    }

    public Integer clearCredits() {
        return playerRepository.clearCredits();
    }

    /**
     * Creates a player when the id is not positive or not found, and otherwise overwrites the
     * stored record with every field of the input. It returns the saved entity, null for card "0",
     * or a downloaded remote player saved as-is without the input fields.
     */
    @Transactional
    public Player save(Player player) throws CardAlreadyExistsException, DemoException, TaxCodeNotValidException {
        Preconditions.checkNotNull(player);

        // Card "0" belongs to the placeholder player that delete falls back to, so a save with
        // that card is a silent no-op.
        if (player.getClubCard() != null && "0".equals(player.getClubCard())) {
            return null;
        }

        // The tax code is checked only when present, so a null tax code passes.
        if (player.getTaxCode() != null && !ServiceUtil.taxCodeIsValid(player.getTaxCode())) {
            throw new TaxCodeNotValidException();
        }

        Player oldPlayer = null;
        // In demo mode (no dongle hid), creating a player fails once the table holds 1001 or more
        // rows; updates of existing ids are still allowed.
        if (DongleHelper.getDongleHid() == null
                && player.getId() <= 0 && playerRepository.count() >= 1001) {
            throw new DemoException();
        }

        // A positive id that is not found leaves oldPlayer null, so the player is created as new.
        if (player.getId() > 0) {
            oldPlayer = playerRepository.findById(player.getId());
        }

        if (oldPlayer == null) {
            // The card for a new player is the given card, else the tax code, else a generated
            // number, and is then upper-cased; for example, an empty card with tax code "abc1"
            // gives card "ABC1".
            String clubCard = player.getClubCard();
            if (Strings.isNullOrEmpty(clubCard)) {
                clubCard = player.getTaxCode();
            }

            if (Strings.isNullOrEmpty(clubCard)) {
                clubCard = ServiceUtil.generateCardNumber();
            }

            clubCard = clubCard.toUpperCase();
            // A non-null network form means the card belongs to the shared network. It must be
            // unused locally, and unless the club has the code "54455354" the remote service is
            // asked first; a remote hit is saved and returned immediately.
            String networkCard = ServiceUtil.networkCard(clubCard);
            if (networkCard != null) {
                if (playerRepository.findByNetworkCard(networkCard) != null) {
                    throw new CardAlreadyExistsException();
                }

                Club club = clubService.get();
                if (!"54455354".equals(club.getCode())) {
                    logger.debug("Searching card {} on web service", networkCard);
                    Player remote = remoteService.downloadPlayer(networkCard);
                    if (remote != null) {
                        logger.info("Found player {} on web service", remote);
                        return playerRepository.save(remote);
                    }
                }
            }

            // Cards without a network form, and network cards with no remote match, must also be
            // unused as plain club cards.
            if (playerRepository.findByClubCard(clubCard) != null) {
                throw new CardAlreadyExistsException();
            }

            // A minimal record dated today is saved first so that it gets an id; the rest of the
            // method then fills it like an update.
            oldPlayer = new Player(0L, networkCard, clubCard, new LocalDate(),
                    player.getFirstName(), player.getLastName());
            oldPlayer = playerRepository.save(oldPlayer);
        }

        // Only a real card change is handled here. A new player's card came from the same input,
        // so it compares equal ignoring case and this block is skipped.
        if (!Strings.isNullOrEmpty(player.getClubCard())
                && !oldPlayer.getClubCard().equalsIgnoreCase(player.getClubCard())) {
            String networkCard = ServiceUtil.networkCard(player.getClubCard());
            if (networkCard != null) {
                Player p = playerRepository.findByNetworkCard(networkCard);
                // A card held by the same player is not a conflict; in the network case both
                // clubCard and networkCard become the network form.
                if (p != null && !oldPlayer.getId().equals(p.getId())) {
                    throw new CardAlreadyExistsException();
                }
                oldPlayer.setClubCard(networkCard);
                oldPlayer.setNetworkCard(networkCard);
            } else {
                Player tmp = playerRepository.findByClubCard(player.getClubCard().toUpperCase());
                // Objects.equal tolerates a null id on either side when deciding whether the card
                // holder is another player.
                if (tmp != null && !Objects.equal(tmp.getId(), oldPlayer.getId())) {
                    throw new CardAlreadyExistsException();
                } else {
                    oldPlayer.setClubCard(player.getClubCard().toUpperCase());
                }
            }
        }

        // From here every field is copied from the input, so a null in the input clears the stored
        // value; callers must send the complete player.
        oldPlayer.setContactable(player.isContactable());
        oldPlayer.setFirstName(player.getFirstName());
        oldPlayer.setLastName(player.getLastName());
        // An empty tax code is stored as null, as are phone and email below.
        if (!Strings.isNullOrEmpty(player.getTaxCode())) {
            oldPlayer.setTaxCode(player.getTaxCode());
        } else {
            oldPlayer.setTaxCode(null);
        }

        oldPlayer.setNickname(player.getNickname());
        oldPlayer.setBirthday(player.getBirthday());
        oldPlayer.setBirthLocation(player.getBirthLocation());
        if (player.getNation() == null) {
            oldPlayer.setNation(null);
        } else {
            // The nation is replaced by the managed Country with the same un2 code, so the input
            // only needs that code filled in.
            oldPlayer.setNation(countryRepository.findByUn2(player.getNation().getUn2()));
        }

        Locale locale = LocaleContextHolder.getLocale();
        // The majority age comes from the localized message bundle and must parse as an integer. A
        // minor gets a suspension until the birthday that reaches that age; with 18 and a
        // ten-year-old, that is eight years from the next birthday.
        int majorityAge = Integer.parseInt(messageSource.getMessage("player.majorityAge", null, locale));
        if (player.getBirthday() != null
                && Years.yearsBetween(player.getBirthday(), LocalDate.now()).getYears() < majorityAge) {
            // The suspension is written on the input player and reaches the stored record through
            // the suspend copy further down.
            player.setSuspendUntil(player.getBirthday().plusYears(majorityAge));
            player.setSuspendNotes(messageSource.getMessage("player.minorAgeSuspensionReason", null, locale));
        }

        oldPlayer.setGender(player.getGender());
        oldPlayer.setStreet(player.getStreet());
        oldPlayer.setPostalCode(player.getPostalCode());
        oldPlayer.setLocation(player.getLocation());
        oldPlayer.setProvince(player.getProvince());
        if (player.getCountry() == null) {
            oldPlayer.setCountry(null);
        } else {
            oldPlayer.setCountry(countryRepository.findByUn2(player.getCountry().getUn2()));
        }

        if (!Strings.isNullOrEmpty(player.getPhone())) {
            oldPlayer.setPhone(player.getPhone());
        } else {
            oldPlayer.setPhone(null);
        }

        if (!Strings.isNullOrEmpty(player.getEmail())) {
            // Emails are stored in lower case.
            oldPlayer.setEmail(player.getEmail() != null ? player.getEmail().toLowerCase() : null);
        } else {
            oldPlayer.setEmail(null);
        }

        oldPlayer.setNotes(player.getNotes());
        oldPlayer.setPromoter(player.getPromoter());
        oldPlayer.setSponsor(player.getSponsor());
        oldPlayer.setPicture(player.getPicture());
        oldPlayer.setProfession(player.getProfession());
        oldPlayer.setOnline(player.getOnline());
        oldPlayer.setCode(player.getCode());
        oldPlayer.setFacebook(player.getFacebook());
        oldPlayer.setTwitter(player.getTwitter());
        oldPlayer.setBanUntil(player.getBanUntil());
        // Ban notes are kept only while a ban date is set; suspend notes follow the same rule on
        // the next line.
        oldPlayer.setBanNotes(player.getBanUntil() != null ? player.getBanNotes() : null);
        oldPlayer.setSuspendUntil(player.getSuspendUntil());
        oldPlayer.setSuspendNotes(player.getSuspendUntil() != null ? player.getSuspendNotes() : null);
        oldPlayer.setFavoriteCasino(player.getFavoriteCasino());
        oldPlayer.setFavoriteClub(player.getFavoriteClub());
        oldPlayer.setFavoriteTransport(player.getFavoriteTransport());
        oldPlayer.setFavoriteMonth(player.getFavoriteMonth());
        oldPlayer.setPlayLevels(player.getPlayLevels());
        oldPlayer.setPlayedGames(player.getPlayedGames());
        // The sponsor copied raw above is replaced by the repository entity with the same name, or
        // null.
        if (player.getSponsor() == null) {
            oldPlayer.setSponsor(null);
        } else {
            oldPlayer.setSponsor(sponsorRepository.findByName(player.getSponsor().getName()));
        }
        oldPlayer.setLastUpdate(DateTime.now());
        return playerRepository.save(oldPlayer);
    }

    /**
     * Updates only the picture and the update time. An unknown id returns the input unchanged; a
     * non-positive id fails the precondition.
     */
    public Player updatePicture(Player player) {
        Preconditions.checkArgument(player.getId() > 0);

        Player oldPlayer = playerRepository.findById(player.getId());
        if (player.getId() > 0) {
            oldPlayer = playerRepository.findById(player.getId());
        }

        if (oldPlayer == null) {
            return player;
        }

        oldPlayer.setPicture(player.getPicture());
        oldPlayer.setLastUpdate(DateTime.now());
        return playerRepository.save(oldPlayer);
    }

    /**
     * Merges the player into destId, or into the card "0" placeholder when destId is null or
     * unknown, then deletes it. Returns false when the player does not exist. The placeholder
     * itself may not be deleted, and a missing placeholder makes the getId call fail.
     */
    @Transactional
    public boolean delete(Long playerId, Long destId) {
        Preconditions.checkArgument(playerId > 0);

        Player unknownPlayer = playerRepository.findByClubCard("0");
        Preconditions.checkState(!playerId.equals(unknownPlayer.getId()));

        Player existingPlayer = playerRepository.findById(playerId);

        if (existingPlayer != null) {
            Player dest = null;
            if (destId != null) {
                dest = playerRepository.findById(destId);
            }

            if (dest == null) {
                dest = unknownPlayer;
            }

            // Stats are merged only into a real destination; the placeholder only receives
            // registrations.
            if (dest != unknownPlayer) {
                // Points and credits add up; for example, 10 points merged into 5 gives 15.
                dest.setStatusPoints(dest.getStatusPoints() + existingPlayer.getStatusPoints());
                dest.setCredits(dest.getCredits().add(existingPlayer.getCredits()));
                if (existingPlayer.getTeam() != null && dest.getTeam() == null) {
                    dest.setTeam(existingPlayer.getTeam());
                }

                // The later of the two expiration dates wins, together with its renewal date.
                if (existingPlayer.getExpirationDate() != null
                        && (dest.getExpirationDate() == null || existingPlayer.getExpirationDate().isAfter(dest.getExpirationDate()))) {
                    dest.setRenewDate(existingPlayer.getRenewDate());
                    dest.setExpirationDate(existingPlayer.getExpirationDate());
                }

                // A remote id passes to the destination only when the destination has no positive
                // one of its own.
                if ((dest.getRemoteId() == null || dest.getRemoteId() <= 0)
                        && !Objects.equal(existingPlayer.getRemoteId(), dest.getRemoteId())) {
                    dest.setRemoteId(existingPlayer.getRemoteId());
                }

                if (dest.getTeam() == null) {
                    dest.setTeam(existingPlayer.getTeam());
                }
                dest.setLastUpdate(DateTime.now());
                playerRepository.save(dest);
            }

            // A remote id that the destination did not take over is deleted on the remote service.
            if (existingPlayer.getRemoteId() != null && existingPlayer.getRemoteId() > 0
                    && !Objects.equal(existingPlayer.getRemoteId(), dest.getRemoteId())) {
                remoteService.deletePlayer(existingPlayer.getRemoteId());
            }

            // Days linked to the player are touched with the current time, and registrations are
            // moved to the destination before the player row is deleted, so none of them is left
            // pointing at a deleted player.
            dayRepository.touchByPlayer(DateTime.now(), existingPlayer);
            registrationRepository.moveTo(existingPlayer, dest);
            playerRepository.delete(existingPlayer);

            return true;
        }

        return false;
    }

    /**
     * Assigns one team to every listed player; a blank or unknown team name clears the team. Ids
     * that are not found are skipped. Returns true only when the team was found.
     */
    public boolean setTeam(String teamName, List<Long> pids) {
        Preconditions.checkArgument(!pids.isEmpty());

        Team team = null;
        if (!Strings.isNullOrEmpty(teamName)) {
            team = teamRepository.findOne(teamName);
        }

        List<Player> players = playerRepository.findAllById(pids);
        for (Player p : players) {
            p.setTeam(team);
            p.setLastUpdate(DateTime.now());
        }

        playerRepository.save(players);
        return team != null;
    }

    public boolean setTeamCaptain(String teamName, long captainId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(teamName));
        Preconditions.checkArgument(captainId > 0);

        // True when the repository reports at least one updated row.
        int result = playerRepository.setTeamCaptain(teamName, captainId);
        return result > 0;
    }

    /**
     * False for a missing player; otherwise the answer depends on the club settings returned by
     * checkExpirationDateAndGet.
     */
    public boolean isCardRenewable(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        Player player = playerRepository.findById(playerId);
        if (player != null) {
            Club club = clubService.checkExpirationDateAndGet();
            return ServiceUtil.isCardRenewable(club, player);
        }

        return false;
    }

    public boolean isCardExpired(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        Player player = playerRepository.findById(playerId);
        if (player != null) {
            Club club = clubService.checkExpirationDateAndGet();
            return ServiceUtil.isCardExpired(club, player);
        }

        return false;
    }

    /**
     * When the card is renewable, the new expiration is the club's fixed expiration date if it has
     * one, else one year from today; for example, with no club date, a renewal today expires on
     * this date next year. Returns null for a missing player or a card that cannot be renewed.
     */
    public Player renewCard(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        Player player = playerRepository.findById(playerId);
        if (player != null) {
            Club club = clubService.checkExpirationDateAndGet();
            if (ServiceUtil.isCardRenewable(club, player)) {
                LocalDate now = LocalDate.now();
                LocalDate baseDate = club.getExpirationDate() != null ? club.getExpirationDate() : now.plusYears(1);

                player.setExpirationDate(baseDate);
                player.setRenewDate(now);
                player.setLastUpdate(DateTime.now());
                return playerRepository.save(player);
            }
        }
        return null;
    }

    /**
     * Manual expiration dates are allowed only when the club has no fixed expiration date;
     * otherwise an unchecked ExpirationDateDefinedException is thrown. The renewal date becomes
     * today.
     */
    public Player updateExpirationDate(long playerId, LocalDate expirationDate) {
        Preconditions.checkArgument(playerId > 0);
        Preconditions.checkNotNull(expirationDate);

        Player player = playerRepository.findById(playerId);
        if (player != null) {
            Club club = clubService.checkExpirationDateAndGet();
            if (club.getExpirationDate() != null) {
                throw new ExpirationDateDefinedException();
            }

            player.setExpirationDate(expirationDate);
            player.setRenewDate(LocalDate.now());
            player.setLastUpdate(DateTime.now());
            return playerRepository.save(player);
        }
        return null;
    }

    /**
     * Returns null when the player does not exist.
     */
    public Player setContactable(long playerId, boolean enable) {
        Preconditions.checkArgument(playerId > 0);

        Player existingPlayer = playerRepository.findById(playerId);

        if (existingPlayer != null) {
            existingPlayer.setContactable(enable);
            existingPlayer.setLastUpdate(DateTime.now());
            return playerRepository.save(existingPlayer);
        }

        return null;
    }

    /**
     * A negative amount lowers the balance, for example 10.00 plus -2.50 gives 7.50. Returns null
     * for a missing player.
     */
    public Player addCredits(long playerId, BigDecimal amount) {
        Preconditions.checkArgument(playerId > 0);
        Preconditions.checkNotNull(amount);

        Player existingPlayer = playerRepository.findById(playerId);

        if (existingPlayer != null) {
            existingPlayer.setCredits(existingPlayer.getCredits().add(amount));
            existingPlayer.setLastUpdate(DateTime.now());
            return playerRepository.save(existingPlayer);
        }

        return null;
    }

    /**
     * Network-form cards are looked up by network card and others by upper-cased club card. A
     * playerId of zero or less stands for a player not yet saved, so any match counts; otherwise
     * only a match held by a different player counts.
     */
    public boolean cardAlreadyExists(long playerId, String cardNumber) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(cardNumber));

        Player player;
        String networkCard = ServiceUtil.networkCard(cardNumber);
        if (networkCard != null) {
            player = playerRepository.findByNetworkCard(networkCard);
        } else {
            player = playerRepository.findByClubCard(cardNumber.toUpperCase());
        }

        return player != null && (playerId <= 0 || !player.getId().equals(playerId));
    }

    public boolean nickAlreadyExists(String nickname, long playerId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(nickname));

        // True when the repository returns any player for this nickname and id.
        List<Player> players = playerRepository.findByNickname(nickname, playerId);
        return players != null && !players.isEmpty();
    }

    /**
     * Needs both names. The birthday is passed as an ISO yyyy-MM-dd string and the gender as its
     * toString; missing values are passed as null. Otherwise an empty list is returned.
     */
    public List<Player> findDuplicates(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        Player player = playerRepository.findById(playerId);
        if (player != null && player.getFirstName() != null && player.getLastName() != null) {
            return playerRepository.getDuplicates(player.getId(),
                    player.getFirstName(),
                    player.getLastName(),
                    player.getBirthday() != null ? ISODateTimeFormat.date().print(player.getBirthday()) : null,
                    player.getGender() != null ? player.getGender().toString() : null,
                    player.getTaxCode());
        }

        return Collections.emptyList();
    }

    /**
     * Each listed id is merged into playerId through delete. After a successful merge the player's
     * paper messages and picture file are removed, and its attachment folder is copied into the
     * survivor's folder and then deleted. Ids that are not found are skipped. Returns the number
     * merged.
     */
    public int removeDuplicates(long playerId, List<Long> toRemoveIds) {
        int count = 0;

        for (long id : toRemoveIds) {
            Player toRemove = playerRepository.findById(id);
            if (toRemove != null && delete(toRemove.getId(), playerId)) {
                count++;
                if (toRemove.getId() != null) {
                    paperMessages.deletePlayer(toRemove.getId());
                }

                if (!Strings.isNullOrEmpty(toRemove.getPicture())) {
                    deletePicture(toRemove.getPicture());
                }

                // For example, id 42 gives <attachments>/p/42, with the slash turned into the
                // platform separator.
                Path srcPath = Paths.get(attachmentDirPath, String.format("p/%d", id).replace("/", File.separator));
                Path dstPath = Paths.get(attachmentDirPath, String.format("p/%d", playerId).replace("/", File.separator));
                PlatformUtil.copyDir(srcPath, dstPath);
                PlatformUtil.deleteDir(srcPath);
            }
        }

        return count;
    }

    /**
     * For each imported name with duplicates, the first player the repository returns for the
     * upper-cased names is kept as master. Every later player in that list is merged into it with
     * the same file cleanup as removeDuplicates.
     */
    public int removeAllDuplicates() {
        int count = 0;

        for (PlayerName name : playerRepository.getNamesOfImportedDuplicates()) {
            if (name != null
                    && !Strings.isNullOrEmpty(name.getFirstName())
                    && !Strings.isNullOrEmpty(name.getLastName())) {
                List<Player> players = playerRepository.findByNameOrderedByCardAndUpdateTime(
                        name.getFirstName().toUpperCase(),
                        name.getLastName().toUpperCase());

                if (!players.isEmpty()) {
                    Player master = players.get(0);
                    if (master != null) {
                        logger.debug("Removing {} duplicates of player {}", players.size() - 1, master);
                        for (int i = 1; i < players.size(); i++) {
                            Player p = players.get(i);
                            if (p != null && delete(p.getId(), master.getId())) {
                                count++;

                                if (p.getId() != null) {
                                    paperMessages.deletePlayer(p.getId());
                                }

                                if (!Strings.isNullOrEmpty(p.getPicture())) {
                                    deletePicture(p.getPicture());
                                }

                                Path srcPath = Paths.get(attachmentDirPath, String.format("p/%d", p.getId()).replace("/", File.separator));
                                Path dstPath = Paths.get(attachmentDirPath,
                                        String.format("p/%d", master.getId()).replace("/", File.separator));
                                PlatformUtil.copyDir(srcPath, dstPath);
                                PlatformUtil.deleteDir(srcPath);
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * The tournament must exist; an unknown id fails checkNotNull.
     */
    public Page<Player> getRegisteredWithoutSeat(long tournamentId, int pageNum, int pageSize) {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        Tournament tournament = tournamentRepository.findById(tournamentId);
        Preconditions.checkNotNull(tournament);

        Pageable pageable = new PageRequest(pageNum, pageSize);
        return playerRepository.findRegisteredWithoutSeat(tournament.getId(), pageable);
    }

    public Page<SearchResult> search(SearchOptions options, Pageable pageable) {
        Preconditions.checkNotNull(options);
        Preconditions.checkNotNull(pageable);

        // The options object is changed in place: its text is replaced by the filtered card text
        // before the query.
        if (!Strings.isNullOrEmpty(options.getText())) {
            options.setText(preferenceService.filterCard(options.getText()));
        }

        return playerRepository.search(options, pageable);
    }

    public Page<Player> search(String text, boolean sortByPoints, int pageNum, int pageSize) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        String filterText = preferenceService.filterCard(text);
        // Builds a LIKE pattern, for example "ab" becomes "%AB%".
        String queryText = "%" + filterText.toUpperCase() + "%";
        Sort sort = sortByPoints ? PlayerRepository.OrderBy.pointsDescAndNameAsc() : PlayerRepository.OrderBy.nameAsc();
        Pageable pageable = new PageRequest(pageNum, pageSize, sort);

        Page<Player> result = playerRepository.search(queryText, pageable);
        // Only when nothing matches locally, the club code is not "54455354" and the text has
        // network card length is the remote service asked. If it returns a player, the same search
        // runs again.
        if (result.getContent().isEmpty() && playerRepository.search(queryText, pageable).getTotalElements() <= 0) {
            Club club = clubService.get();

            Player player = null;
            if (!"54455354".equals(club.getCode())) {
                String netCard = ServiceUtil.networkCard(filterText);
                if (ServiceUtil.matchesNetworkCardLength(filterText)) {
                    logger.debug("Searching card {} on web service", netCard);
                    player = remoteService.downloadPlayer(netCard);
                }
            }

            if (player != null) {
                result = playerRepository.search(queryText, pageable);
            }
        }

        return result;
    }

    /**
     * With notRegistered, searches players not yet in the tournament, using the network-card query
     * for multi-room tournaments, and otherwise searches registered players. The tournament must
     * exist in the notRegistered case, or getMultiRoomId fails.
     */
    public Page<Player> searchByTournament(long tournamentId, boolean notRegistered, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        Tournament tournament = tournamentRepository.findById(tournamentId);
        Page<Player> result;
        String filterText = preferenceService.filterCard(text);
        String queryText = "%" + filterText.toUpperCase() + "%";
        Pageable pageable = new PageRequest(pageNum, pageSize, PlayerRepository.OrderBy.nameAsc());

        if (notRegistered) {
            Club club = clubService.get();

            if (tournament.getMultiRoomId() != null && tournament.getMultiRoomId() > 0) {
                result = playerRepository.searchUnregisteredWithNetworkCard(tournamentId, queryText, pageable);
            } else {
                result = playerRepository.searchUnregistered(tournamentId, queryText, pageable);
            }
            // The remote fallback works like search(text, ...), but reruns the tournament-specific
            // query.
            if (result.getContent().isEmpty() && playerRepository.search(queryText, pageable).getTotalElements() <= 0) {
                Player player = null;
                if (!"54455354".equals(club.getCode())) {
                    String netCard = ServiceUtil.networkCard(filterText);
                    if (ServiceUtil.matchesNetworkCardLength(filterText)) {
                        logger.debug("Searching card {} on web service", netCard);
                        player = remoteService.downloadPlayer(netCard);
                    }
                }

                if (player != null) {
                    if (tournament.getMultiRoomId() != null && tournament.getMultiRoomId() > 0) {
                        result = playerRepository.searchUnregisteredWithNetworkCard(tournamentId, queryText, pageable);
                    } else {
                        result = playerRepository.searchUnregistered(tournamentId, queryText, pageable);
                    }
                }
            } else if (!result.getContent().isEmpty()
                    && preferenceService.isValidExternalCard(filterText)
                    && !preferenceService.isValidExternalId(result.getContent().get(0).getClubCard())) {
                logger.debug("Searching card {} with invalid id {} on web service",
                        filterText, result.getContent().get(0).getClubCard());
                Player player = remoteService.downloadPlayer(filterText);
                if (player != null) {
                    if (tournament.getMultiRoomId() != null && tournament.getMultiRoomId() > 0) {
                        result = playerRepository.searchUnregisteredWithNetworkCard(tournamentId, queryText, pageable);
                    } else {
                        result = playerRepository.searchUnregistered(tournamentId, queryText, pageable);
                    }
                }
            }
        } else {
            result = playerRepository.searchRegistered(tournamentId, queryText, 0, pageable);
        }
        return result;
    }

    /**
     * The day must exist; the text goes through the same filter and LIKE pattern as the other
     * searches.
     */
    public Page<Player> searchByDay(long dayId, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);

        String queryText = "%" + preferenceService.filterCard(text).toUpperCase() + "%";
        Pageable pageable = new PageRequest(pageNum, pageSize);
        return playerRepository.searchByDay(day.getId(), queryText, pageable);
    }

    public List<Player> searchForReEntry(long dayId, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);

        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);

        String queryText = "%" + preferenceService.filterCard(text).toUpperCase() + "%";
        Pageable pageable = new PageRequest(pageNum, pageSize);
        // Two steps: the repository first returns the matching ids for this tournament and day,
        // then loads the entities.
        return playerRepository.findAllById(playerRepository.searchPlayerIdsForReEntry(tournament.getId(), day.getId(), queryText, pageable));
    }

    /**
     * Finds players whose team is not excludedTeam, sorted by name.
     */
    public Page<Player> searchNotInTeam(String excludedTeam, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(excludedTeam));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);

        String queryText = "%" + preferenceService.filterCard(text).toUpperCase() + "%";
        Pageable pageable = new PageRequest(pageNum, pageSize, PlayerRepository.OrderBy.nameAsc());
        return playerRepository.searchNotInTeam(excludedTeam, queryText, pageable);
    }

    public BigDecimal getPositiveCredits() {
        // FLOOR rounds toward negative infinity, for example 12.349 becomes 12.34 and -12.341
        // becomes -12.35.
        return playerRepository.getPositiveCredits().setScale(2, RoundingMode.FLOOR);
    }

    public BigDecimal getNegativeCredits() {
        return playerRepository.getNegativeCredits().setScale(2, RoundingMode.FLOOR);
    }

    public long countByTeamName(String teamName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(teamName));

        return playerRepository.countByTeamName(teamName);
    }

    /**
     * Counts active performances over this day and the days beneath it in the tournament's day
     * tree.
     */
    public Long countActiveByDay(long dayId) {
        Preconditions.checkArgument(dayId > 0);

        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);

        return performanceRepository.countActiveByDayIds(ServiceUtil.idsOfDaySubtree(day, tournament.getDays()));
    }

    public boolean duplicatesExists() {
        return playerRepository.countNamesOfImportedDuplicates() > 0;
    }

    /**
     * Returns false when the sheet has no first-name or last-name column under the localized
     * header labels; otherwise it imports every data row and returns true, even after an
     * interrupt. Row 0 is taken as the header.
     */
    public boolean importPlayersFromExcel(Sheet sheet) {
        Preconditions.checkNotNull(sheet);

        Locale locale = LocaleContextHolder.getLocale();
        Map<String, Integer> colMap = ServiceUtil.decodeColumns(sheet);
        Set<String> keys = colMap.keySet();
        if (keys.isEmpty()
                || !keys.contains(messageSource.getMessage("report.headerFirstName", null, locale))
                || !keys.contains(messageSource.getMessage("report.headerLastName", null, locale))) {
            return false;
        }

        final boolean setPictures = keys.contains(messageSource.getMessage("report.headerPhoto", null, locale));
        Iterator<Row> rowIter = sheet.rowIterator();
        while (rowIter.hasNext()) {
            Row r = rowIter.next();
            if (r != null && r.getRowNum() > 0) {
                try {
                    // The import pauses 10 ms per row. An interrupt stops the import.
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
                logger.debug("Elaborating row {}", r.getRowNum() + 1);

                String firstName = ServiceUtil.extractNotNullString(r.getCell(colMap.get(messageSource.getMessage("report.headerFirstName", null, locale))));
                String lastName = ServiceUtil.extractNotNullString(r.getCell(colMap.get(messageSource.getMessage("report.headerLastName", null, locale))));
                // Rows whose two names are both empty, or both "nn" ignoring case, are skipped.
                if ((Strings.isNullOrEmpty(firstName) && Strings.isNullOrEmpty(lastName))
                        || ("nn".equalsIgnoreCase(firstName) && "nn".equalsIgnoreCase(lastName))) {
                    logger.debug("Skipping unknown player");
                    continue;
                }

                String clubCard = null;
                Integer colIndex = colMap.get(messageSource.getMessage("report.headerClubCard", null, locale));
                if (colIndex != null) {
                    clubCard = ServiceUtil.extractCard(r.getCell(colIndex));
                }

                // A missing card gets a generated number. A card already stored under the same
                // name skips the row, and a card stored under a different name is replaced by a
                // generated number.
                if (Strings.isNullOrEmpty(clubCard)) {
                    clubCard = ServiceUtil.generateCardNumber();
                } else {
                    Player existing = playerRepository.findByClubCard(clubCard);
                    if (existing != null) {
                        if (lastName.equalsIgnoreCase(existing.getLastName())
                                && firstName.equalsIgnoreCase(existing.getFirstName())) {
                            logger.debug("Skipping existing player");
                            continue;
                        } else {
                            clubCard = ServiceUtil.generateCardNumber();
                        }
                    }
                }

                String netCard = ServiceUtil.networkCard(clubCard);
                LocalDate regDate = null;
                colIndex = colMap.get(messageSource.getMessage("report.headerRegDate", null, locale));
                if (colIndex != null) {
                    regDate = ServiceUtil.extractLocalDate(r.getCell(colIndex));
                }
                // The player is built from the card, its network form, the registration date
                // column when present, and the two names.
                Player p = new Player(0L, netCard, clubCard, regDate,
                        ServiceUtil.extractNotNullString(r.getCell(colMap.get(messageSource
                                .getMessage("report.headerFirstName", null, locale)))),
                        ServiceUtil.extractNotNullString(r
                                .getCell(colMap.get(messageSource.getMessage("report.headerLastName", null, locale)))));

                colIndex = colMap.get(messageSource.getMessage("report.headerCardExpire", null, locale));
                if (colIndex != null) {
                    p.setExpirationDate(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                }

                // A renewal date in the row overrides any expiration read above with renewal + 1 year.
                // With only an expiration, the renewal becomes expiration − 1 year.
                colIndex = colMap.get(messageSource.getMessage("report.headerCardRenew", null, locale));
                if (colIndex != null) {
                    p.setRenewDate(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                    if (p.getRenewDate() != null) {
                        p.setExpirationDate(p.getRenewDate().plusYears(1));
                    }
                }

                if (p.getRenewDate() == null && p.getExpirationDate() != null) {
                    p.setRenewDate(p.getExpirationDate().minusYears(1));
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerBirthday", null, locale));
                if (colIndex != null) {
                    p.setBirthday(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerGender", null, locale));
                if (colIndex != null) {
                    p.setGender(ServiceUtil.extractGender(r.getCell(colIndex)));
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerTaxCode", null, locale));
                if (colIndex != null) {
                    p.setTaxCode(ServiceUtil.extractString(r.getCell(colIndex)));
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerPhone", null, locale));
                if (colIndex != null) {
                    p.setPhone(ServiceUtil.extractString(r.getCell(colIndex)));
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerEmail", null, locale));
                if (colIndex != null) {
                    String email = ServiceUtil.extractString(r.getCell(colIndex));
                    p.setEmail(email != null ? email.toLowerCase() : null);
                }

                colIndex = colMap.get(messageSource.getMessage("report.headerCountry", null, locale));
                if (colIndex != null) {
                    // An unknown country code leaves the nation unset rather than failing the row.
                    Country c = countryRepository.findByUn2(ServiceUtil.extractString(r.getCell(colIndex)));
                    if (c != null) {
                        p.setNation(c);
                    }
                }

                // The picture name comes from a localized format filled with last name then first
                // name.
                if (setPictures) {
                    p.setPicture(String.format(messageSource.getMessage("report.format.picture", null, locale), p.getLastName(),
                            p.getFirstName()));
                }

                p.setImported(true);

                // Saving uses savePlayer, not save, so the card and demo rules of save do not
                // apply. On failure, each constraint violation is logged and the row is retried
                // without birthday, gender, tax code, phone, email and picture.
                try {
                    p = savePlayer(p);
                } catch (Exception e1) {
                    if (e1 instanceof ConstraintViolationException) {
                        ConstraintViolationException e = (ConstraintViolationException) e1;
                        for (ConstraintViolation<?> cv : e.getConstraintViolations()) {
                            logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
                        }
                    }
                    logger.warn("Failed player import", e1);

                    p.setBirthday(null);
                    p.setGender(null);
                    p.setTaxCode(null);
                    p.setPhone(null);
                    p.setEmail(null);
                    p.setPicture(null);
                    try {
                        p = savePlayer(p);
                    } catch (Exception e) {
                        logger.warn("Failed player import with no data", e);
                    }
                }

                // Runs after the save attempts even when both failed.
                paperMessages.savePlayer(p, pictureDirPath);
            }
        }

        return true;
    }

    /**
     * Saves the entity exactly as given, without the validation and normalisation done by save.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    Player savePlayer(Player p) {
        return playerRepository.save(p);
    }

    /**
     * The picture path is resolved against the picture directory and normalised; a name such as
     * "../x.jpg" that ends up outside it is logged and not deleted.
     */
    private void deletePicture(String picture) {
        Path baseDir = Paths.get(pictureDirPath).toAbsolutePath().normalize();
        Path picturePath = Paths.get(pictureDirPath, picture.replace("/", File.separator));
        if (picturePath.toAbsolutePath().normalize().startsWith(baseDir)) {
            PlatformUtil.deleteFile(picturePath);
        } else {
            logger.warn("Picture {} is outside the picture directory", picture);
        }
    }
}
