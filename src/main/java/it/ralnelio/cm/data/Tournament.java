package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Tournament entity.
 */
@Entity
@XmlRootElement
@Data
@ToString(of = "name")
@EqualsAndHashCode(of = "id")
public class Tournament implements Cloneable {

	/**
	 * Type of Tournament (Tournament/Cash Game).
	 */
	@XmlType(name = "TournamentType")
	public enum Type {

		/**
		 * Tournament.
		 */
		tournament,
		/**
		 * Cash game.
		 */
		cash
	}

	/**
	 * Current status of the Tournament.
	 *
	 */
	@XmlType(name = "TournamentStatus")
	public enum Status {
		/**
		 * Tournament is scheduled.
		 */
		scheduled,
		/**
		 * Tournament is active.
		 */
		active,
		/**
		 * Tournament is ended.
		 */
		ended,
		/**
		 * Tournament is ended and filed.
		 */
		filed
	}

	/**
	 * Current mode for re-entry management.
	 *
	 */
	@XmlType(name = "TournamentReEntryType")
	public enum ReEntryType {
		eliminated,
		accumulator,
		bestStack
	}

	/**
	 * Id of the Tournament.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;
	/**
	 * Remote Id of the Tournament.
	 */
	@JsonIgnore
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "REMOTE_ID")
	private Long remoteId;
	/**
	 * True if {@link Tournament} is hidden remotely.
	 */
	@Column(name = "REMOTE_HIDDEN")
	private boolean remoteHidden;
	/**
	 * Time of the last local update of the tournament.
	 */
	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	@Column(name = "LAST_UPDATE")
	private DateTime lastUpdate;
	/**
	 * Time of the last upload of the tournament.
	 */
	@JsonIgnore
	@Column(name = "LAST_UPLOAD")
	private DateTime lastUpload;
	/**
	 * Status of the tournament.
	 */
	@NotNull
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private Status status;
	/**
	 * Name of the tournament.
	 */
	@NotNull
	@Size(min = 3, max = 255)
	@Basic(optional = false)
	private String name;
	/**
	 * Type of tournament (Cash/Regular).
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "TYPE")
	private Type type;
	/**
	 * Game to be played.
	 */
	@NotNull
	@JoinColumn(name = "GAME", referencedColumnName = "ID")
	@ManyToOne(optional = false)
	private Game game;
	/**
	 * Start date of the tournament.
	 */
	@Column(name = "START_DATE")
	private LocalDate startDate;
	/**
	 * End date of the tournament.
	 */
	@Column(name = "END_DATE")
	private LocalDate endDate;
	/**
	 * Tournament poster.
	 */
	@Size(max = 255)
	private String poster;
	/**
	 * Tournament poster uploaded.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "POSTER_UPLOADED")
	private boolean posterUploaded;
	/**
	 * Minimum level.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "MIN_LEVEL", precision = 10, scale = 2)
	private BigDecimal minLevel;
	/**
	 * Maximum level.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "MAX_LEVEL", precision = 10, scale = 2)
	private BigDecimal maxLevel;
	/**
	 * Rebuy level for a Cash game.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "REBUY_LEVEL", precision = 10, scale = 2)
	private BigDecimal rebuyLevel;
	/**
	 * Percent of fee to take.
	 */
	@NotNull
	@Min(0)
	@Max(1)
	@Column(name = "FEE_PERCENT", precision = 5, scale = 4)
	private BigDecimal feePercent;
	/**
	 * Unit fee.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "FEE_VALUE", precision = 10, scale = 2)
	private BigDecimal feeValue;
	/**
	 * Take fee.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "TAKE_FEE")
	private boolean takeFee;
	/**
	 * Number of levels per day.
	 */
	@Min(1)
	@Basic(optional = false)
	@Column(name = "DAY1_LEVELS")
	private int dailyLevels;
	/**
	 * Guaranteed prize level.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(precision = 10, scale = 2)
	private BigDecimal guaranteed;
	/**
	 * Token value for knockout.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "KNOCKOUT_TOKEN", precision = 10, scale = 2)
	private BigDecimal knockoutToken;
	/**
	 * Percent of knockout.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "KNOCKOUT_PERCENT", precision = 5, scale = 4)
	private BigDecimal knockoutPercent;
	/**
	 * Unit tax for buy-ins.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "TAX_VALUE", precision = 10, scale = 2)
	private BigDecimal taxValue;
	/**
	 * Maximum number of re-entries admitted.
	 */
	@Min(1)
	@Column(name = "REENTRY_COUNT")
	private Integer reEntryCount;
	/**
	 * Mode of re-entries.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "REENTRY_TYPE")
	private ReEntryType reEntryType;
	/**
	 * Satellite value.
	 */
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(precision = 10, scale = 2)
	private BigDecimal satellite;
	/**
	 * Multi-room id to manage batches of rooms.
	 */
	@Column(name = "MULTI_ROOM_ID")
	private Long multiRoomId;
	/**
	 * Final tournament in multi-room.
	 */
	@JsonIgnore
	@Basic(optional = false)
	@Column(name = "MULTI_ROOM_FINAL")
	private boolean multiRoomFinal;
	/**
	 * Major fusion day rooms.
	 */
	@JsonIgnore
	@Min(2)
	@Column(name = "FUSION_DAY")
	private Integer fusionDayMajor;
	/**
	 * Hide player names.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "HIDE_NAMES")
	private boolean hideNames;
	/**
	 * Hide prizes.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "HIDE_PRIZES")
	private boolean hidePrizes;
	/**
	 * Button ante for this tournament.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "BUTTON_ANTE")
	private boolean buttonAnte;
	/**
	 * Performance calculation sequence.
	 */
	@Min(0)
	@Basic(optional = false)
	@Column(name = "PERF_SEQ")
	private int perfSeq;
	/**
	 * Purchasables (buy-ins, re-entries and additions) of the tournament.
	 */
	@OrderBy("amount DESC, fee DESC, points DESC")
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament")
	private List<Purchasable> purchasables;
	/**
	 * Bounties pool of the tournament.
	 */
	@OrderBy("pk.number ASC")
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament1")
	private List<Bounty> bounties;
	/**
	 * {@link Day} of the tournament.
	 */
	@JsonIgnore
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament")
	private List<Day> days;
	/**
	 * Expenses filed in the tournament.
	 */
	@OrderBy("pk.type ASC")
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament1")
	private List<TournamentExpense> expenses;
	/**
	 * Scheduled tournaments in the league.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "tournament1")
	@OrderBy("startTime ASC")
	private List<LeagueTournament> leagueTournaments;
	/**
	 * Level or blinds structure for each group of levels of the tournament.
	 */
	@JsonIgnore
	@OrderBy("pk.number ASC")
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament1")
	private List<Level> levels;
	/**
	 * Rewards of the tournament.
	 */
	@JsonIgnore
	@OrderBy("pk.position ASC")
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true, mappedBy = "tournament1")
	private List<Reward> rewards;
	/**
	 * Player records in this tournament.
	 */
	@JsonIgnore
	@OneToMany(cascade = {CascadeType.ALL}, mappedBy = "tournament")
	private List<PlayerRank> playerRanks;

	/**
	 * Build a {@link Tournament} with base information.
	 *
	 * @param id tournament id
	 * @param name name of the tournament
	 * @param type type of the tournament
	 * @param game game in the tournament
	 * @param status status of the tournament
	 * @param dailyLevels daily levels in the tournament structure
	 */
	public Tournament(Long id, String name, Type type, Game game, Status status, int dailyLevels) {
		this.id = id;
		// Zero meets the @NotNull and @Min(0) rules on remoteId.
		this.remoteId = 0L;
		this.remoteHidden = false;
		// lastUpdate is @NotNull, so it starts at creation time.
		lastUpdate = DateTime.now();

		this.name = name;
		// A null type falls back to a regular tournament, so type is never null after
		// construction.
		this.type = type != null ? type : Type.tournament;
		this.game = game;
		this.status = status;
		// All money and percent fields start at zero rather than null to meet their @NotNull
		// rules.
		this.minLevel = BigDecimal.ZERO;
		this.maxLevel = BigDecimal.ZERO;
		this.rebuyLevel = BigDecimal.ZERO;
		this.feePercent = BigDecimal.ZERO;
		this.feeValue = BigDecimal.ZERO;
		this.takeFee = false;
		this.dailyLevels = dailyLevels;
		this.guaranteed = BigDecimal.ZERO;
		this.knockoutToken = BigDecimal.ZERO;
		this.knockoutPercent = BigDecimal.ZERO;
		this.taxValue = BigDecimal.ZERO;
		this.satellite = BigDecimal.ZERO;

		this.multiRoomFinal = false;
		this.hideNames = false;
		// Prizes start hidden while names start visible.
		this.hidePrizes = true;
		this.buttonAnte = false;
		this.perfSeq = 0;

		// Collections start empty so the add and search methods can run before the entity is
		// persisted.
		this.purchasables = new ArrayList<>();
		this.bounties = new ArrayList<>();
		this.days = new ArrayList<>();
		this.expenses = new ArrayList<>();
		this.leagueTournaments = new ArrayList<>();
		this.levels = new ArrayList<>();
		this.rewards = new ArrayList<>();
		this.playerRanks = new ArrayList<>();
	}

	/**
	 * Create an empty {@link Tournament}.
	 */
	public Tournament() {
		// dailyLevels 1 meets @Min(1). Name, game and status stay null, so this instance fails
		// @NotNull validation until they are set.
		this(0L, null, null, null, null, 1);
	}

	/**
	 * Get the list of additions for this tournaments.
	 *
	 * @return additions
	 */
	@JsonIgnore
	public List<Purchasable> getAdditions() {
		// Additions are rb, dc and ao entries; null entries in the list are skipped. The result is
		// a new list, so changing it does not change purchasables.
		return purchasables.stream().filter(p -> p != null
				&& (PurchasableType.rb.equals(p.getType())
				|| PurchasableType.dc.equals(p.getType())
				|| PurchasableType.ao.equals(p.getType()))
		).collect(Collectors.toList());
	}

	/**
	 * Get the list of buy-ins and re-entries for this tournament.
	 *
	 * @return buy-ins
	 */
	@JsonIgnore
	public List<Purchasable> getBuyIns() {
		// Buy-ins include re-entries (bi and re), so this count is not the number of first entries
		// alone.
		return purchasables.stream().filter(p -> p != null
				&& (PurchasableType.bi.equals(p.getType())
				|| PurchasableType.re.equals(p.getType()))
		).collect(Collectors.toList());
	}

	/**
	 * Check if this tournament has any buy-in.
	 *
	 * @return true if at least one buy-in
	 */
	@JsonIgnore
	public boolean hasBuyIns() {
		// This uses the same predicate as getBuyIns but stops at the first match without building
		// a list.
		return purchasables.stream().anyMatch(p -> p != null
				&& (PurchasableType.bi.equals(p.getType())
				|| PurchasableType.re.equals(p.getType()))
		);
	}

	/**
	 * Search for a specific buy-in.
	 *
	 * @param purchasableId buy-in id
	 * @return buy-in
	 */
	@JsonIgnore
	public Purchasable searchBuyIn(Long purchasableId) {
		Purchasable purchasable = null;

		// A null id returns null without scanning. An addition with a matching id also gives null,
		// because only bi and re entries are considered.
		if (purchasableId != null) {
			purchasable = purchasables.stream().filter(p -> p != null
					&& purchasableId.equals(p.getId())
					&& (PurchasableType.bi.equals(p.getType())
					|| PurchasableType.re.equals(p.getType()))).findAny().orElse(null);
		}

		return purchasable;
	}

	/**
	 * Search for a specific buy-in.
	 *
	 * @param amount buy-in amount
	 * @param fee buy-in fee
	 * @param points buy-in points
	 * @return buy-in
	 */
	@JsonIgnore
	public Purchasable searchBuyIn(BigDecimal amount, BigDecimal fee, int points) {
		Purchasable findAny;

		// For a cash game the amount, fee and points arguments are ignored. The match is the first
		// buy-in or re-entry that is all zero, with no max, no limits and no alert, in current
		// list order. The findFirst keeps the pick stable when several such entries exist.
		if (Objects.equals(this.type, Type.cash)) {
			findAny = purchasables.stream().filter(p -> p != null
					&& (PurchasableType.bi.equals(p.getType())
					|| PurchasableType.re.equals(p.getType()))
					&& p.getAmount().compareTo(BigDecimal.ZERO) == 0
					&& p.getFee().compareTo(BigDecimal.ZERO) == 0
					&& p.getPoints() == 0
					&& p.getMax() == 0
					&& p.getLowerLimit() == null
					&& p.getUpperLimit() == null
					&& !p.isAlert()).findFirst().orElse(null);
		} else {
			// Values are compared with compareTo, so scale is ignored: 10.0 matches 10.00. Here
			// amount and fee must not be null, and each entry's amount and fee must be set. With
			// duplicates, any matching entry may be returned.
			findAny = purchasables.stream().filter(p -> p != null
					&& (PurchasableType.bi.equals(p.getType())
					|| PurchasableType.re.equals(p.getType()))
					&& amount.compareTo(p.getAmount()) == 0
					&& fee.compareTo(p.getFee()) == 0
					&& points == p.getPoints()).findAny().orElse(null);
		}

		return findAny;
	}

	/**
	 * Search for the cash rebuy.
	 *
	 * @return cash rebuy
	 */
	@JsonIgnore
	public Purchasable getCashRebuy() {
		// The same all-zero rule as the cash buy-in, applied to rebuys (rb) only. It returns null
		// when no entry matches.
		return purchasables.stream().filter(p -> p != null
				&& PurchasableType.rb.equals(p.getType())
				&& p.getAmount().compareTo(BigDecimal.ZERO) == 0
				&& p.getFee().compareTo(BigDecimal.ZERO) == 0
				&& p.getPoints() == 0
				&& p.getMax() == 0
				&& p.getLowerLimit() == null
				&& p.getUpperLimit() == null
				&& !p.isAlert()).findFirst().orElse(null);
	}

	/**
	 * Search for bounty at prize pool for the specified number.
	 *
	 * @param number bounty number
	 * @return bounty
	 */
	@JsonIgnore
	public Bounty searchBountyFor(int number) {
		// Numbers of zero or below, or a null bounty list, give null. Matching is on the number in
		// the bounty's key.
		if (number > 0 && bounties != null) {
			return this.bounties.stream()
				.filter(b -> b != null && number == b.getPk().getNumber())
				.findFirst().orElse(null);
		} else {
			return null;
		}
	}

	/**
	 * Add a {@link Bounty} to the tournament prize pool.
	 *
	 * @param bounty {@link Bounty} to add
	 */
	public void addBounty(Bounty bounty) {
		// Nothing prevents duplicates: adding the same bounty twice lists it twice. The bounty
		// must not be null.
		bounties.add(bounty);
		// The child holds the join column (mappedBy "tournament1"), so the back-reference must be
		// set or the link is not stored. Equality is by id only, so a child already pointing at
		// another Tournament with the same id keeps that reference.
		if (bounty.getTournament1() == null
				|| !bounty.getTournament1().equals(this)) {
			bounty.setTournament1(this);
		}
	}

	/**
	 * Add a {@link Level} to the tournament structure.
	 *
	 * @param level {@link Level} to add
	 */
	public void addLevel(Level level) {
		// The back-reference is set the same way as in addBounty, because Level owns the join
		// column.
		levels.add(level);
		if (level.getTournament1() == null
				|| !level.getTournament1().equals(this)) {
			level.setTournament1(this);
		}
	}

	/**
	 * Add a {@link Reward} to the rewards.
	 *
	 * @param reward {@link Reward} to add
	 */
	public void addReward(Reward reward) {
		// The back-reference is set the same way as in addBounty, because Reward owns the join
		// column.
		rewards.add(reward);
		if (reward.getTournament1() == null
				|| !reward.getTournament1().equals(this)) {
			reward.setTournament1(this);
		}
	}

	/**
	 * Add an {@link TournamentExpense} to the expenses.
	 *
	 * @param expense {@link TournamentExpense} to add
	 */
	public void addExpense(TournamentExpense expense) {
		// The back-reference is set the same way as in addBounty, because TournamentExpense owns
		// the join column.
		expenses.add(expense);
		if (expense.getTournament1() == null || !expense.getTournament1().equals(this)) {
			expense.setTournament1(this);
		}
	}

}
