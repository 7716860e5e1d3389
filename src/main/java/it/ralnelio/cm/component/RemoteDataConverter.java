/*
 * Converts local entities into the DTOs sent to the remote client, and merges a downloaded player
 * back into a local Player. Each converter copies the entity's fields, turns a missing remote id
 * into 0 through remoteId and a missing money value into zero through nz, and maps enums by
 * constant name through toEnums or valueOf. Both performance converters build per-player totals
 * through toPlayerPerformances, which reads the DTO id set just before, so that id must be
 * assigned first. toPlayer is the only method here that goes through repositories: it reads
 * countries and sponsors and may save a new Team.
 */
package it.ralnelio.cm.component;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.PlayLevel;
import it.ralnelio.cm.data.PlayedGame;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.PlayerRank;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.repository.CountryRepository;
import it.ralnelio.cm.repository.SponsorRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cmweb.api.client.dto.ClubDTO;
import it.ralnelio.cmweb.api.client.dto.CurrencyEnum;
import it.ralnelio.cmweb.api.client.dto.DayDTO;
import it.ralnelio.cmweb.api.client.dto.GameKindEnum;
import it.ralnelio.cmweb.api.client.dto.GameNameEnum;
import it.ralnelio.cmweb.api.client.dto.GenderEnum;
import it.ralnelio.cmweb.api.client.dto.LanguageEnum;
import it.ralnelio.cmweb.api.client.dto.LeagueDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueRankDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueTournamentDTO;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayLevelEnum;
import it.ralnelio.cmweb.api.client.dto.PlayedGameEnum;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerPerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerRankDTO;
import it.ralnelio.cmweb.api.client.dto.ReEntryTypeEnum;
import it.ralnelio.cmweb.api.client.dto.TeamRankDTO;
import it.ralnelio.cmweb.api.client.dto.TournamentDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps local entities to the DTOs of the club network's web site and back. Every id sent is the
 * server's (remote) id, 0 when the object is not uploaded yet; the local id travels as localId
 * where the server answers with a localId-to-remoteId map. Enums map by constant name.
 */
@Component("remoteDataConverter")
public class RemoteDataConverter {

	/**
	 * Used only by toPlayer to resolve UN2 codes; the sponsor and team repositories come in as
	 * toPlayer's arguments instead.
	 */
	@Autowired
	private CountryRepository countryRepository;

	/**
	 * Null when the club has no code yet, since the code is its key on the server.
	 */
	public ClubDTO toClubDTO(Club club) {
		// An empty code counts as missing too, so a Club made with the no-argument constructor,
		// whose code is "", yields null.
		if (club == null || Strings.isNullOrEmpty(club.getCode())) {
			return null;
		}
		ClubDTO dto = new ClubDTO(club.getCode(), club.getName());
		// Enum.valueOf throws IllegalArgumentException when the local constant name has no match
		// in LanguageEnum; the currency mapping below behaves the same way.
		dto.setLanguage(club.getLanguage() != null ? LanguageEnum.valueOf(club.getLanguage().name()) : null);
		dto.setCurrency(club.getCurrency() != null ? CurrencyEnum.valueOf(club.getCurrency().name()) : null);
		dto.setPhone(club.getPhone());
		dto.setEmail(club.getEmail());
		dto.setWebsite(club.getWebsite());
		dto.setStreet(club.getStreet());
		dto.setPostalCode(club.getPostalCode());
		dto.setLocation(club.getLocation());
		dto.setProvince(club.getProvince());
		dto.setCountry(club.getCountry() != null ? club.getCountry().getUn2() : null);
		dto.setExpirationDate(club.getExpirationDate());
		dto.setPreExpirationValidityDays(club.getPreExpirationValidityDays());
		dto.setMobileTrackerEnabled(club.isMobileTrackerEnabled());
		return dto;
	}

	/**
	 * Null for a player without a network card, which the network cannot identify.
	 */
	public PlayerDTO toPlayerDTO(Player player) {
		if (player == null || Strings.isNullOrEmpty(player.getNetworkCard())) {
			return null;
		}
		PlayerDTO dto = new PlayerDTO(player.getNetworkCard(), player.getFirstName(), player.getLastName());
		dto.setId(remoteId(player.getRemoteId()));
		dto.setLocalId(player.getId());
		dto.setLastUpdate(player.getLastUpdate());
		dto.setStartDate(player.getStartDate());
		dto.setExpirationDate(player.getExpirationDate());
		dto.setRenewDate(player.getRenewDate());
		dto.setNickname(player.getNickname());
		dto.setBirthday(player.getBirthday());
		// The local constant name is lowercased to find the GenderEnum constant, and toPlayer
		// uppercases it on the way back, so the two enums must differ only in case.
		dto.setGender(player.getGender() != null ? GenderEnum.valueOf(player.getGender().name().toLowerCase()) : null);
		dto.setNation(player.getNation() != null ? player.getNation().getUn2() : null);
		dto.setCountry(player.getCountry() != null ? player.getCountry().getUn2() : null);
		dto.setLocation(player.getLocation());
		dto.setEmail(player.getEmail());
		dto.setPhone(player.getPhone());
		// Sponsor and team travel by name, and toPlayer resolves them by that same name on
		// download.
		dto.setSponsor(player.getSponsor() != null ? player.getSponsor().getName() : null);
		dto.setTeam(player.getTeam() != null ? player.getTeam().getName() : null);
		dto.setTeamCaptain(player.isTeamCaptain());
		// toEnums skips null entries and turns a null list into an empty one, so the DTO gets a
		// list even when the player has none.
		dto.setPlayLevels(toEnums(player.getPlayLevels(), PlayLevelEnum.class));
		dto.setPlayedGames(toEnums(player.getPlayedGames(), PlayedGameEnum.class));
		return dto;
	}

	/**
	 * Merges a downloaded player into the local one, or into a new player when local is null. The
	 * remote id and last update are always taken; other values are taken when the server sent
	 * them, so a value the server left out keeps the local one. Sponsor, team and countries are
	 * looked up by name or code; a team missing here is created, a sponsor missing here leaves the
	 * player without one.
	 */
	public Player toPlayer(SponsorRepository sponsorRepository, TeamRepository teamRepository, PlayerDTO remote, Player local) {
		// Updating in place keeps the local id and every field the download does not overwrite.
		Player player = local != null ? local : new Player();
		player.setRemoteId(remoteId(remote.getId()));
		// A download without a timestamp is stamped with the current time, so the merged player
		// has a lastUpdate in every case.
		player.setLastUpdate(remote.getLastUpdate() != null ? remote.getLastUpdate() : DateTime.now());
		if (!Strings.isNullOrEmpty(remote.getNetworkCard())) {
			player.setNetworkCard(remote.getNetworkCard());
		}
		if (remote.getStartDate() != null) {
			player.setStartDate(remote.getStartDate());
		}
		if (remote.getExpirationDate() != null) {
			player.setExpirationDate(remote.getExpirationDate());
		}
		if (remote.getRenewDate() != null) {
			player.setRenewDate(remote.getRenewDate());
		}
		if (remote.getFirstName() != null) {
			player.setFirstName(remote.getFirstName());
		}
		if (remote.getLastName() != null) {
			player.setLastName(remote.getLastName());
		}
		if (remote.getNickname() != null) {
			player.setNickname(remote.getNickname());
		}
		if (remote.getBirthday() != null) {
			player.setBirthday(remote.getBirthday());
		}
		if (remote.getGender() != null) {
			// Reverses the lowercasing done in toPlayerDTO.
			player.setGender(Gender.valueOf(remote.getGender().name().toUpperCase()));
		}
		if (remote.getNation() != null) {
			// The repository result is set as it comes back, whatever that is for a code not
			// stored here.
			player.setNation(countryRepository.findByUn2(remote.getNation()));
		}
		if (remote.getCountry() != null) {
			player.setCountry(countryRepository.findByUn2(remote.getCountry()));
		}
		if (remote.getLocation() != null) {
			player.setLocation(remote.getLocation());
		}
		if (remote.getEmail() != null) {
			// Emails are stored lowercased, whatever case the server sent.
			player.setEmail(remote.getEmail().toLowerCase());
		}
		if (remote.getPhone() != null) {
			player.setPhone(remote.getPhone());
		}
		if (!Strings.isNullOrEmpty(remote.getSponsor())) {
			player.setSponsor(sponsorRepository.findByName(remote.getSponsor()));
		}
		if (!Strings.isNullOrEmpty(remote.getTeam())) {
			// The team name is the key passed to findOne; a name not found is saved as a new Team,
			// so a download can add teams as a side effect.
			Team team = teamRepository.findOne(remote.getTeam());
			player.setTeam(team != null ? team : teamRepository.save(new Team(remote.getTeam())));
		}
		// Copied without a check, unlike the fields above, because a boolean cannot be absent; the
		// server's value replaces the local flag every time.
		player.setTeamCaptain(remote.isTeamCaptain());
		// A null list keeps the local levels, while an empty list clears them.
		if (remote.getPlayLevels() != null) {
			player.setPlayLevels(toEnums(remote.getPlayLevels(), PlayLevel.class));
		}
		if (remote.getPlayedGames() != null) {
			player.setPlayedGames(toEnums(remote.getPlayedGames(), PlayedGame.class));
		}
		return player;
	}

	/**
	 * The kind is cash for a cash game, knockout when a knockout token is set, freeroll when no
	 * buy-in costs anything, freezeout otherwise. Buy-in and fee are those of the highest buy-in.
	 */
	public TournamentDTO toTournamentDTO(Tournament tournament) {
		if (tournament == null) {
			return null;
		}
		TournamentDTO dto = new TournamentDTO(tournament.getName(), tournament.getStartDate());
		dto.setId(remoteId(tournament.getRemoteId()));
		dto.setMultiRoomId(tournament.getMultiRoomId());
		dto.setMultiRoomFinal(tournament.isMultiRoomFinal());
		dto.setHidden(tournament.isRemoteHidden());
		dto.setEndDate(tournament.getEndDate());
		dto.setGame(tournament.getGame() != null && tournament.getGame().getName() != null
				? GameNameEnum.valueOf(tournament.getGame().getName().name()) : null);
		// Keeps the buy-in with the largest amount, null amounts counting as zero and ties keeping
		// the earlier one. For example, amounts 20, null and 50 select the 50 buy-in.
		Purchasable maxBuyIn = null;
		for (Purchasable p : tournament.getBuyIns()) {
			if (maxBuyIn == null || nz(p.getAmount()).compareTo(nz(maxBuyIn.getAmount())) > 0) {
				maxBuyIn = p;
			}
		}
		// With no buy-ins, buy-in and fee stay as the DTO constructor left them.
		if (maxBuyIn != null) {
			dto.setBuyIn(nz(maxBuyIn.getAmount()));
			dto.setFee(nz(maxBuyIn.getFee()));
		}
		// The order of the checks decides the kind: a cash game is cash even with a knockout
		// token, and a tournament with token 5 and a zero buy-in is knockout, not freeroll.
		if (Tournament.Type.cash.equals(tournament.getType())) {
			dto.setKind(GameKindEnum.cash);
		} else if (nz(tournament.getKnockoutToken()).signum() > 0) {
			dto.setKind(GameKindEnum.knockout);
		} else if (dto.getBuyIn().signum() <= 0) {
			dto.setKind(GameKindEnum.freeroll);
		} else {
			dto.setKind(GameKindEnum.freezeout);
		}
		dto.setGuaranteed(nz(tournament.getGuaranteed()));
		dto.setReEntryType(tournament.getReEntryType() != null ? ReEntryTypeEnum.valueOf(tournament.getReEntryType().name()) : null);
		dto.setReEntryCount(tournament.getReEntryCount());
		dto.setHideNames(tournament.isHideNames());
		dto.setHidePrizes(tournament.isHidePrizes());
		return dto;
	}

	/**
	 * The tournament is the tournament's remote id, 0 while it is not uploaded.
	 */
	public DayDTO toDayDTO(Day day) {
		if (day == null || day.getTournament() == null) {
			return null;
		}
		// The day refers to its tournament by remote id, so a day of a tournament not yet uploaded
		// carries tournament 0.
		DayDTO dto = new DayDTO(remoteId(day.getTournament().getRemoteId()), day.getMajor(), day.getMinor());
		dto.setId(remoteId(day.getRemoteId()));
		dto.setName(day.codedName());
		dto.setStatus(day.getStatus() != null ? day.getStatus().name() : null);
		dto.setScheduledTime(day.getScheduledTime());
		dto.setStartTime(day.getStartTime());
		dto.setEndTime(day.getEndTime());
		return dto;
	}

	/**
	 * localId is the performance id; the seat gives table and position while the player sits.
	 */
	public PerformanceDTO toPerformanceDTO(Performance performance, List<Purchase> purchases) {
		PerformanceDTO dto = new PerformanceDTO(performance.getTime(), performance.getPoints());
		dto.setId(remoteId(performance.getRemoteId()));
		dto.setLocalId(performance.getId());
		dto.setHidden(performance.isHidden());
		if (performance.getSeat() != null) {
			dto.setTable(performance.getSeat().getPk().getTable());
			dto.setPosition(performance.getSeat().getPk().getPosition());
		}
		dto.setLastPointsUpdate(performance.getLastPointsUpdate());
		// Each purchase adds one to the counter of its type; purchases without a purchasable,
		// without a type, or of any other type change no counter.
		if (purchases != null) {
			for (Purchase u : purchases) {
				Purchasable p = u != null ? u.getPurchasable() : null;
				if (p != null && p.getType() != null) {
					switch (p.getType()) {
					case ao:
						dto.setAddOn(dto.getAddOn() + 1);
						break;
					case rb:
						dto.setRebuy(dto.getRebuy() + 1);
						break;
					case dc:
						dto.setDoubleChance(dto.getDoubleChance() + 1);
						break;
					default:
						break;
					}
				}
			}
		}
		dto.setKnockouts(performance.getKnockoutCount());
		dto.setKnockoutToken(performance.getKnockoutToken());
		dto.setTimeliness(performance.isTimeliness());
		dto.setReEntry(performance.isReEntry());
		dto.setEndLevel(performance.getEndLevel());
		dto.setEndLevelSeconds(performance.getEndLevelSeconds());
		dto.setEndTime(performance.getEndTime());
		// Passes the id set above, so each player entry carries the performance's remote id, 0
		// while it is not uploaded.
		dto.setPlayerPerformances(toPlayerPerformances(dto.getId(), performance, purchases));
		return dto;
	}

	/**
	 * The row's key is sent as localId, its performance id, and its own counts replace the
	 * purchases', which only give the money spent.
	 */
	public PerformanceDTO toPerformanceDTO(StandingsRow row, List<Purchase> purchases) {
		// The performance may be missing here; then time is null, hidden is false and no player
		// entries are added.
		Performance performance = row.getPerformance();
		PerformanceDTO dto = new PerformanceDTO(performance != null ? performance.getTime() : null, row.getPoints());
		dto.setId(remoteId(row.getRemoteId()));
		dto.setLocalId(row.getPk().getPerformance());
		dto.setHidden(performance != null && performance.isHidden());
		dto.setTable(row.getTable());
		dto.setPosition(row.getPosition());
		dto.setLastPointsUpdate(row.getLastPointsUpdate());
		dto.setAddOn(row.getAddOnCount());
		dto.setRebuy(row.getRebuyCount());
		dto.setDoubleChance(row.getDoubleChanceCount());
		dto.setKnockouts(row.getKnockoutCount());
		dto.setKnockoutToken(row.getKnockoutToken());
		dto.setTimeliness(row.isTimeliness());
		dto.setReEntry(row.isReEntry());
		dto.setEndLevel(row.getEndLevel());
		dto.setEndLevelSeconds(row.getEndLevelSeconds());
		dto.setEndTime(row.getEndTime());
		if (performance != null) {
			dto.setPlayerPerformances(toPlayerPerformances(dto.getId(), performance, purchases));
		}
		return dto;
	}

	/**
	 * Tournaments not uploaded yet are left out of the league's tournaments.
	 */
	public LeagueDTO toLeagueDTO(League league) {
		if (league == null) {
			return null;
		}
		LeagueDTO dto = new LeagueDTO(league.getName(), league.getStartDate(), league.getEndDate());
		dto.setId(remoteId(league.getRemoteId()));
		dto.setHidden(league.isRemoteHidden());
		dto.setProvision(league.getProvision());
		dto.setProvisionFromAddOn(league.getProvisionFromAddOn());
		dto.setProvisionFromDoubleChance(league.getProvisionFromDoubleChance());
		dto.setProvisionFromRebuy(league.getProvisionFromRebuy());
		dto.setProvisionValue(league.getProvisionValue());
		dto.setProvisionPercent(league.getProvisionPercent());
		dto.setPointsFormula(league.getPointsFormula());
		dto.setHideNames(league.isHideNames());
		dto.setHideCountry(league.getStandingsLayout() != null && league.getStandingsLayout().isHideCountry());
		dto.setTopResults(league.getTopResults());
		dto.setTeamEnabled(league.isTeamEnabled());
		dto.setTeamMinSize(league.getTeamMinSize());
		if (league.getLeagueTournaments() != null) {
			for (LeagueTournament lt : league.getLeagueTournaments()) {
				Tournament t = lt != null ? lt.getTournament1() : null;
				// remoteId turns null into 0, so this one test drops tournaments with no remote id
				// as well as those with id 0, and getRemoteId below is non-null.
				if (t != null && remoteId(t.getRemoteId()) > 0) {
					LeagueTournamentDTO ltDto = new LeagueTournamentDTO(dto.getId(), t.getRemoteId());
					ltDto.setMultiplier(lt.getMultiplier());
					dto.getLeagueTournaments().add(ltDto);
				}
			}
		}
		return dto;
	}

	public LeagueRankDTO toLeagueRankDTO(LeagueRank rank, int tournaments) {
		// The rank's league and player must be set, or this line throws; the tournament count
		// comes from the caller, not from the rank.
		LeagueRankDTO dto = new LeagueRankDTO(remoteId(rank.getLeague().getRemoteId()), remoteId(rank.getPlayer().getRemoteId()));
		dto.setPoints(rank.getPoints());
		dto.setTeam(rank.getTeam());
		dto.setTeamCaptain(rank.isTeamCaptain());
		dto.setTournaments(tournaments);
		return dto;
	}

	public PlayerRankDTO toPlayerRankDTO(PlayerRank rank) {
		PlayerRankDTO dto = new PlayerRankDTO(remoteId(rank.getLeague().getRemoteId()),
				remoteId(rank.getTournament().getRemoteId()), remoteId(rank.getPlayer().getRemoteId()));
		dto.setPoints(rank.getPoints());
		return dto;
	}

	public TeamRankDTO toTeamRankDTO(TeamRank rank) {
		TeamRankDTO dto = new TeamRankDTO(remoteId(rank.getLeague().getRemoteId()), rank.getPk().getTeam());
		dto.setPoints(rank.getPoints());
		return dto;
	}

	/**
	 * One entry per uploaded player of the performance: spent is the cost of the player's
	 * registrations, prizes their prizes and bounties. The purchases belong to the performance
	 * and are counted once, for its first player.
	 */
	private List<PlayerPerformanceDTO> toPlayerPerformances(long performanceRemoteId, Performance performance, List<Purchase> purchases) {
		// Insertion order follows the registrations, so the "first" player below is the player of
		// the first registration that passed the filter.
		Map<Long, PlayerPerformanceDTO> byPlayer = new LinkedHashMap<>();
		if (performance.getRegistrations() != null) {
			for (Registration r : performance.getRegistrations()) {
				// Registrations of players not yet uploaded add nothing, not even to the first
				// player's total.
				if (r == null || r.getPlayer() == null || remoteId(r.getPlayer().getRemoteId()) <= 0) {
					continue;
				}
				// Several registrations of one player add into a single entry.
				PlayerPerformanceDTO pp = byPlayer.computeIfAbsent(r.getPlayer().getRemoteId(),
						id -> new PlayerPerformanceDTO(id, performanceRemoteId));
				Purchasable p = r.getPurchasable();
				// The registration's own amount and fee win over the purchasable's. For example, a
				// null amount and fee with a purchasable of 20 plus fee 2 add 22 to spent.
				BigDecimal amount = r.getAmount() != null ? r.getAmount() : (p != null ? nz(p.getAmount()) : BigDecimal.ZERO);
				BigDecimal fee = r.getFee() != null ? r.getFee() : (p != null ? nz(p.getFee()) : BigDecimal.ZERO);
				pp.setSpent(pp.getSpent().add(amount).add(fee));
				pp.setPrizes(pp.getPrizes().add(nz(r.getPrize())).add(nz(r.getBounties())));
			}
		}
		// When no registration belongs to an uploaded player, the purchases are counted for
		// nobody.
		if (!byPlayer.isEmpty() && purchases != null) {
			PlayerPerformanceDTO first = byPlayer.values().iterator().next();
			for (Purchase u : purchases) {
				if (u != null) {
					Purchasable p = u.getPurchasable();
					// Same fallback as for registrations: the purchase's own values first, then
					// the purchasable's, then zero.
					BigDecimal amount = u.getAmount() != null ? u.getAmount() : (p != null ? nz(p.getAmount()) : BigDecimal.ZERO);
					BigDecimal fee = u.getFee() != null ? u.getFee() : (p != null ? nz(p.getFee()) : BigDecimal.ZERO);
					first.setSpent(first.getSpent().add(amount).add(fee));
				}
			}
		}
		// A copy of the map values, in registration order.
		return new ArrayList<>(byPlayer.values());
	}

	/**
	 * Matches constants by name across the two enum types; a name missing in the target type makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private static <S extends Enum<S>, T extends Enum<T>> List<T> toEnums(List<S> values, Class<T> type) {
		List<T> result = new ArrayList<>();
		if (values != null) {
			for (S v : values) {
				if (v != null) {
					result.add(Enum.valueOf(type, v.name()));
				}
			}
		}
		return result;
	}

	/**
	 * 0 stands for "not on the server yet", which the converters send as the id and toLeagueDTO
	 * and toPlayerPerformances test with > 0.
	 */
	private static long remoteId(Long id) {
		return id != null ? id : 0L;
	}

	private static BigDecimal nz(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}
}
