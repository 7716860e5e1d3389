/*
 * Keeps one authenticated RestClient to the remote web API and turns each entity operation into a
 * resource path, an HTTP verb and a JSON body. init() schedules the first login after a startup
 * delay and watches the remote URL's reachability, while propertyChange reacts to token-expiry
 * events from the RestClient, which receives this object as its listener. Both paths end in
 * updateRestClient. It creates the client on first use, clears the token, marks the URL
 * unreachable and logs in. If no token results, it reschedules itself with a delay that doubles up
 * to a 12-hour cap. The request methods use restClient without a null check, so they need
 * updateRestClient to have run at least once.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.MultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.AppException;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.to.DayTimerTO;
import it.ralnelio.cmweb.api.client.LockedException;
import it.ralnelio.cmweb.api.client.RestClient;
import it.ralnelio.cmweb.api.client.RestClientException;
import it.ralnelio.cmweb.api.client.dto.ClubDTO;
import it.ralnelio.cmweb.api.client.dto.DayDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueRankDTO;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerRankDTO;
import it.ralnelio.cmweb.api.client.dto.TeamRankDTO;
import it.ralnelio.cmweb.api.client.dto.TournamentDTO;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.MediaType;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class RemoteClientService implements PropertyChangeListener {

	/**
	 * The same logger category also picks the retry timing: when it has debug enabled, every
	 * startup and restart delay is one tenth of the configured value.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * Static, so the club code is looked up once by getClubCode and then shared by every instance
	 * for the life of the class. Nothing resets it.
	 */
	private static String clubCode;
	/**
	 * Milliseconds, since it is passed to DateTime.plus(long). For example, 60000 delays the first
	 * login by one minute, or by six seconds with debug logging on.
	 */
	@Value("${remoteClientService.startupCheckDelay}")
	private long startupCheckDelay;
	
	/**
	 * Held in encrypted form and decrypted only at login, together with apiToken.
	 */
	@Value("${remoteClientService.api.id}")
	private String apiId;
	
	@Value("${remoteClientService.api.token}")
	private String apiToken;

	/**
	 * Stays null until the first updateRestClient run, then keeps the same instance, so later
	 * logins reuse it and only replace its token.
	 */
	private RestClient restClient;

	@Autowired
	private ClubRepository clubRepository;
	
	@Autowired
	private DayTimerService dayTimerService;
	
	@Autowired
	private TaskScheduler taskScheduler;

	@PostConstruct
	public void init() {
		final long startupDelayMs = !logger.isDebugEnabled() ? startupCheckDelay : startupCheckDelay / 10;

		// On loss of reachability a login attempt is scheduled at once, with retries restarting
		// from startupDelayMs rather than from the last delay. A login under way clears the token
		// before it marks the URL unreachable, and schedules its own retries.
		AppContext.getRemoteURL().addObserver((o, arg) -> {
			// The observable passes a Boolean, and it is unboxed here, so the argument must not be
			// null.
			boolean isReachable = (boolean) arg;
			if (!isReachable && restClient != null && restClient.getToken() != null) {
				logger.warn("Connection lost. Trying to get a new one...");
				taskScheduler.schedule(new CatcherTask(() -> updateRestClient(startupDelayMs)), DateTime.now().toDate());
			}
		});

		// The first attempt runs after startupDelayMs, and its retries start at twice that delay.
		// With 60000 the login runs at 60 s, and on failure retries follow after 120 s, then 240
		// s, and so on.
		taskScheduler.schedule(new CatcherTask(() -> updateRestClient(nextDelayMs(startupDelayMs))), 
				new DateTime().plus(startupDelayMs).toDate());
	}
	
	@PreDestroy
	public void destroy() {
		// The client exists only if a login attempt has run, so shutdown before the first
		// scheduled attempt closes nothing.
		if (restClient != null) {
			restClient.close();
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		if (evt == null) {
			return;
		}
		// The event's new value must be a Boolean. A false value, such as a token being set valid
		// again, is ignored.
		boolean tokenExpired = (boolean) evt.getNewValue();
		if (tokenExpired) {
			logger.warn("Token expired. Trying to get a new one...");
			// An expiry restarts the retry chain from the startup delay, the same reset the
			// reachability observer in init applies.
			final long startupDelayMs = !logger.isDebugEnabled() ? startupCheckDelay : startupCheckDelay / 10;
			taskScheduler.schedule(new CatcherTask(() -> updateRestClient(startupDelayMs)), DateTime.now().toDate());
		}
	}

	ClubDTO putClub(final ClubDTO dto) throws RestClientException, LockedException {
		// The club resource is keyed by its code, not by a numeric id like the other entities. The
		// PUT returns the server's copy of the DTO.
		final String resourcePath = "clubs/" + dto.getCode();
		logger.debug("Uploading club {} to {}", dto, resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, ClubDTO.class, null, dto);
	}

	/**
	 * Unlike the other player calls, this lookup addresses the player by card string rather than
	 * by id.
	 */
	PlayerDTO getPlayer(String card) throws RestClientException, LockedException {
		final String resourcePath = "players/" + card;
		logger.debug("Downloading player from {}", resourcePath);
		return restClient.get(resourcePath, MediaType.APPLICATION_JSON, PlayerDTO.class);
	}

	PlayerDTO putPlayer(final PlayerDTO dto) throws RestClientException, LockedException {
		final String resourcePath = "players/" + dto.getId();
		logger.debug("Uploading player {} to {}", dto, resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, PlayerDTO.class, null, dto);
	}

	Boolean deletePlayer(long playerId) throws RestClientException, LockedException {
		final String resourcePath = "players/" + playerId;
		logger.debug("Deleting remote player from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}

	Map<Long, Long> postPlayers(final List<PlayerDTO> list) throws RestClientException, LockedException {
		final String resourcePath = "players";
		logger.debug("Uploading {} players to {}", list.size(), resourcePath);
		// The anonymous GenericType subclass keeps the Map<Long, Long> type arguments available at
		// runtime so the response can be read into that map.
		return restClient.post(resourcePath, MediaType.APPLICATION_JSON, new GenericType<Map<Long, Long>>() {
		}, null, null, list);
	}

	TournamentDTO putTournament(final TournamentDTO dto) throws RestClientException, LockedException {
		final String resourcePath = "tournaments/" + dto.getId();
		logger.debug("Uploading tournament {} to {}", dto, resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, TournamentDTO.class, null, dto);
	}

	Boolean deleteTournament(long tournamentId) throws RestClientException, LockedException {
		final String resourcePath = "tournaments/" + tournamentId;
		logger.debug("Deleting remote tournament from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}

	/**
	 * Hiding and showing share one PUT on the hidden subresource, and the boolean itself is the
	 * request body.
	 */
	Boolean hideTournament(long tournamentId, boolean hide) throws RestClientException, LockedException {
		final String resourcePath = "tournaments/" + tournamentId + "/hidden";
		logger.debug("{} remote tournaments from {}", hide ? "Hiding" : "Showing", resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null, hide);
	}
	
	DayDTO putDay(final DayDTO dto) throws RestClientException, LockedException {
		final String resourcePath = "days/" + dto.getId();
		logger.debug("Uploading day {} to {}", dto, resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, DayDTO.class, null, dto);
	}

	Boolean deleteDay(long dayId) throws RestClientException, LockedException {
		final String resourcePath = "days/" + dayId;
		logger.debug("Deleting remote day from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}
	
	/**
	 * The image goes as a multipart form with a single part named "file". The part is declared
	 * image/png whatever the file holds, and carries the file's own name in its content
	 * disposition. The reply is read as a String while asking for JSON.
	 */
	String postTournamentPoster(long tournamentId, final File imageFile) throws RestClientException, LockedException {
		final String resourcePath = "tournaments/" + tournamentId + "/poster";
		logger.debug("Uploading tournament poster {} to {}", imageFile.getName(), resourcePath);
		
		final MultiPart multiPart = new MultiPart();
		multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
		final FileDataBodyPart fileDataBodyPart = new FileDataBodyPart("file", imageFile, new MediaType("image", "png"));
	    fileDataBodyPart.setContentDisposition(
	    		FormDataContentDisposition.name("file").fileName(imageFile.getName()).build());
	    multiPart.bodyPart(fileDataBodyPart);
		return restClient.post(resourcePath, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON, 
				String.class, null, multiPart);
	}
	
	Boolean deleteTournamentPoster(long tournamentId) throws RestClientException, LockedException {
		final String resourcePath = "tournaments/" + tournamentId + "/poster";
		logger.debug("Deleting remote tournament poster from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}

	/**
	 * With skipStats only the page flag is sent, so skipStats with isLastPage false gives
	 * {last=0}. Otherwise the full layout and timer set from createPerformancesQueryParams is
	 * sent, and that set omits "last" on non-final pages instead of sending 0.
	 */
	Map<Long, Long> postPerformances(final Day day, final List<PerformanceDTO> list, boolean skipStats, boolean isLastPage) throws RestClientException, LockedException {
		final String resourcePath = "days/" + day.getRemoteId() + "/performances2";
		logger.debug("Uploading {} ranks to {}", list.size(), resourcePath);
		Map<String, String> params = skipStats
				? ImmutableMap.of("last", isLastPage ? "1" : "0")
				: createPerformancesQueryParams(day, isLastPage);

		return restClient.post(resourcePath, MediaType.APPLICATION_JSON, new GenericType<Map<Long, Long>>() {
		}, null, params, list);
	}
	
	Boolean deletePerformance(long performanceId) throws RestClientException, LockedException {
		final String resourcePath = "performances/" + performanceId;
		logger.debug("Deleting remote performance from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}	
	
	LeagueDTO putLeague(final LeagueDTO dto) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + dto.getId();
		logger.debug("Uploading league {} to {}", dto, resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, LeagueDTO.class, null, dto);
	}

	Boolean deleteLeague(long leagueId) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId;
		logger.debug("Deleting remote league from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}

	Boolean hideLeague(long leagueId, boolean hide) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/hidden";
		logger.debug("{} remote league from {}", hide ? "Hiding" : "Showing", resourcePath);
		return restClient.put(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null, hide);
	}
	
	/**
	 * League posters use the same one-part form upload as tournament posters, only under the
	 * leagues path.
	 */
	String postLeaguePoster(long leagueId, final File imageFile) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/poster";
		logger.debug("Uploading league poster {} to {}", imageFile.getName(), resourcePath);

		final MultiPart multiPart = new MultiPart();
		multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
		final FileDataBodyPart fileDataBodyPart = new FileDataBodyPart("file", imageFile, new MediaType("image", "png"));
		fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name("file")
				.fileName(imageFile.getName()).build());
		multiPart.bodyPart(fileDataBodyPart);

		return restClient.post(resourcePath, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON,
				String.class, null, multiPart);
	}
	
	Boolean deleteLeaguePoster(long leagueId) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/poster";
		logger.debug("Deleting remote league poster from {}", resourcePath);
		return restClient.delete(resourcePath, MediaType.APPLICATION_JSON, Boolean.class, null);
	}

	/**
	 * The three league rank uploads differ only in subresource and DTO type. Each forwards
	 * caller-built query params unchanged and reads back an Integer.
	 */
	Integer postLeagueRanks(long leagueId, Map<String, String> params, final List<LeagueRankDTO> list) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/ranks";
		logger.debug("Uploading {} league ranks to {}", list.size(), resourcePath);	
		return restClient.post(resourcePath, MediaType.APPLICATION_JSON, Integer.class, null, params, list);
	}
	
	Integer postPlayerRanks(long leagueId, Map<String, String> params, final List<PlayerRankDTO> list) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/player_ranks";
		logger.debug("Uploading {} league player-ranks to {}", list.size(), resourcePath);	
		return restClient.post(resourcePath, MediaType.APPLICATION_JSON, Integer.class, null, params, list);
	}

	Integer postTeamRanks(long leagueId, Map<String, String> params, final List<TeamRankDTO> list) throws RestClientException, LockedException {
		final String resourcePath = "leagues/" + leagueId + "/team_ranks";
		logger.debug("Uploading {} league team-ranks to {}", list.size(), resourcePath);	
		return restClient.post(resourcePath, MediaType.APPLICATION_JSON, Integer.class, null, params, list);
	}
	
	/**
	 * Builds short-key query params that describe how a day's standings look and the live state of
	 * its timer. Every value is a string. For a filed tournament the timer service is not
	 * consulted, so only layout flags, name and the page flag can appear.
	 */
	Map<String, String> createPerformancesQueryParams(final Day day, boolean isLastPage) {
		final StandingsLayout layout = day.getStandingsLayout();
		final DayTimerTO dayTimer = Objects.equal(day.getTournament().getStatus(),  Tournament.Status.filed) 
				? null 
				: dayTimerService.get(day.getId());
		
		final Map<String, String> queryParams = new HashMap<>();
		
		// layout
		queryParams.put("hc", (layout != null && layout.isHideCountry()) ? "1" : "0");
		queryParams.put("hs", (layout != null && layout.isHideSeat()) ? "1" : "0");
		queryParams.put("ha", (layout != null && layout.isHideAddon()) ? "1" : "0");
		queryParams.put("hre", (layout != null && layout.isHideReEntries()) ? "1" : "0");
		// The name is URL-encoded here and left out when it is null, empty or fails to encode.
		// UTF-8 is a charset every Java platform must support, so that catch is a formality.
		if (!Strings.isNullOrEmpty(day.getName())) {
			try {
				queryParams.put("n", URLEncoder.encode(day.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				logger.warn("Error encoding day name {}, exception {}: {}", 
						day.getName(), ex.getClass().getName(), ex.getMessage());
			}
		}
		 
		// data
		if (dayTimer != null && dayTimer.getCurrentLevel() != null) {
			queryParams.put("l", dayTimer.getCurrentLevel().getNumber() + "");
			// String concatenation makes this "true" or "false", unlike the "1"/"0" layout flags.
			queryParams.put("r", dayTimer.isRunning() + "");
			queryParams.put("t", dayTimer.getRemainingTime() + "");
			queryParams.put("tp", dayTimer.getRemainingPauseTime() + "");
			// The next-pause time is the only timer value that is omitted when null rather than
			// sent as text.
			if (dayTimer.getNextPauseTime() != null) {
				queryParams.put("tnp", dayTimer.getNextPauseTime() + "");
			}
			queryParams.put("te", dayTimer.getElapsedTime() + "");
			queryParams.put("p", dayTimer.getActiveEntries() + "");
			queryParams.put("e", dayTimer.getTotalEntries() + "");
			// Entries without re-entries. For example, 120 total entries with 20 re-entries sends
			// "100".
			queryParams.put("o", (dayTimer.getTotalEntries() - dayTimer.getReEntry()) + "");
			queryParams.put("ao", dayTimer.getNumAddOn() + "");
			queryParams.put("rb", dayTimer.getNumRebuy() + "");
			queryParams.put("dc", dayTimer.getNumDoubleChance() + "");
			queryParams.put("s", dayTimer.getTotalChips() + "");
			queryParams.put("g", dayTimer.getAverage() + "");
			// The prize pool goes as its double form, so 1500 is sent as "1500.0".
			queryParams.put("z", dayTimer.getPrizePool().doubleValue() + "");
		}
		// Non-final pages carry no "last" key here, unlike the skipStats branch, which sends "0".
		if (isLastPage) {
			queryParams.put("last", "1");
		}
		
		return queryParams;
	}

	/**
	 * Performs one login attempt and, when no token results, schedules the next one itself. The
	 * attempts therefore form a chain whose delays double via nextDelayMs.
	 */
	private void updateRestClient(final long delayMs) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setAlgorithm("PBEWithMD5AndDES");
		encryptor.setPassword("<PBE_PASSWORD_PLACEHOLDER>");
		
		// The URL is read only when the client is first built, so it stays the client's URL for
		// every later login.
		if (restClient == null) {
			final String url = AppContext.getRemoteURL().get();
			restClient = new RestClient(url, getClubCode(), this);
		}
		
		// Clearing the token before reporting unreachable keeps the observer in init from
		// scheduling a second login for this same attempt.
		restClient.setToken(null);
		AppContext.getRemoteURL().setReachable(false);
	
		try {
			// The result is judged below from getToken, not from this call. A RestClientException
			// is only logged, so execution falls through to the retry branch.
			restClient.login(encryptor.decrypt(apiId), encryptor.decrypt(apiToken));
		} catch (RestClientException ex) {
			// Refused connections, the expected case while the server is down, are logged at debug
			// so repeated retries stay quiet. Other login errors are logged at info.
			if (ex.getMessage().contains("ConnectException")) {
				logger.debug("Login error: {}", ex.getMessage());
			} else {
				logger.info("Login error: {}", ex.getMessage());
			}
		} catch (LockedException ex) {
			// A locked account is recorded through the repository and rethrown as AppException. No
			// retry is scheduled, so this chain of attempts ends here.
			clubRepository.logUpload();
			throw new AppException(ex);
		}
	
		final String token = restClient.getToken();
		// Only a successful login sets the URL reachable again, which makes a later loss of
		// reachability trigger a new login.
		if (token != null) {
			AppContext.getRemoteURL().setReachable(true);
		} else {
			logger.info("Failed to update remote client, scheduling a new attempt in {} ms", delayMs);
			// This attempt waited delayMs, and the next attempt is queued after delayMs with twice
			// that as its own retry delay.
			taskScheduler.schedule(new CatcherTask(() -> updateRestClient(nextDelayMs(delayMs))), 
					new DateTime().plus(delayMs).toDate());
		}
	}

	private String getClubCode() {
		// The code comes from the first club the repository returns. No club at all throws
		// IllegalStateException. A null first club leaves the cache empty, so the next call
		// queries again.
		if (clubCode == null) {
			Iterator<Club> clubIter = clubRepository.findAll().iterator();
			Preconditions.checkState(clubIter.hasNext());
			Club c = clubIter.next();
			if (c != null) {
				clubCode = c.getCode();
			}
		}
		return clubCode;
	}
	
	private long nextDelayMs(long currentDelayMs) {
		// Doubling is capped at 12 hours, 43,200,000 ms. A current delay of 30,000,000 gives
		// 43,200,000 rather than 60,000,000.
		return Math.min(currentDelayMs * 2, TimeUnit.HOURS.toMillis(12));
	}

}
