/*
 * JPA entity describing a tournament or cash game: its status, money levels, fees, display flags
 * and the child rows that belong to it. Both constructors set every BigDecimal field to zero and
 * every list to an empty ArrayList, so the query helpers and add methods work on a new instance
 * before anything is loaded. The helpers classify purchasables by PurchasableType: rb, dc and ao
 * count as additions, while bi and re count as buy-ins. The add methods append a child and point
 * its back-reference at this tournament, so both sides of the mapping agree before the cascade
 * saves them.
 */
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The tournament entity.
 */
@Getter
@ToString(of = { "name" })
@EqualsAndHashCode(of = { "id" })
@Entity
@XmlRootElement
public class Tournament {

    // Generated by the database identity column; equals and hashCode use only this value, so
    // instances with the same id compare equal, including two built by the no-arg constructor,
    // which sets it to 0.
    @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    // Left out of JSON, must be non-negative, and is set to 0 by the constructor.
    @Setter
    @JsonIgnore
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "REMOTE_ID")
    private Long remoteId;

    @Setter
    @Column(name = "REMOTE_HIDDEN")
    private boolean remoteHidden;

    // Required and left out of JSON; the constructor stamps it with the moment of construction.
    @Setter
    @JsonIgnore
    @NotNull
    @Basic(optional = false)
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;

    @Setter
    @JsonIgnore
    @Column(name = "LAST_UPLOAD")
    private DateTime lastUpload;

    // Stored as the enum constant name; the no-arg constructor leaves it null, so it must be set
    // before validation passes.
    @Setter
    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private Status status;

    // Required, from 3 to 255 characters; both constructors can leave it null.
    @Setter
    @NotNull
    @Size(min = 3, max = 255)
    @Basic(optional = false)
    private String name;

    // Stored by constant name; the constructor turns a null type into tournament, so searchBuyIn
    // takes its cash branch only after this is explicitly set to cash.
    @Setter
    @Enumerated(EnumType.STRING)
    @Column(name = "TYPE")
    private Type type;

    @Setter
    @NotNull
    @JoinColumn(name = "GAME", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private Game game;

    @Setter
    @Column(name = "START_DATE")
    private LocalDate startDate;

    @Setter
    @Column(name = "END_DATE")
    private LocalDate endDate;

    @Setter
    @Size(max = 255)
    private String poster;

    @Setter
    @NotNull
    @Basic(optional = false)
    @Column(name = "POSTER_UPLOADED")
    private boolean posterUploaded;

    // Non-negative, up to ten digits with two decimals; the constructor starts it at zero.
    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "MIN_LEVEL", precision = 10, scale = 2)
    private BigDecimal minLevel;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "MAX_LEVEL", precision = 10, scale = 2)
    private BigDecimal maxLevel;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "REBUY_LEVEL", precision = 10, scale = 2)
    private BigDecimal rebuyLevel;

    // Kept between 0 and 1 with four decimal places, so 0.1250 is valid and 1.5 fails validation.
    @Setter
    @NotNull
    @Min(0)
    @Max(1)
    @Column(name = "FEE_PERCENT", precision = 5, scale = 4)
    private BigDecimal feePercent;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "FEE_VALUE", precision = 10, scale = 2)
    private BigDecimal feeValue;

    @Setter
    @NotNull
    @Basic(optional = false)
    @Column(name = "TAKE_FEE")
    private boolean takeFee;

    // Maps to the DAY1_LEVELS column and must be at least 1; the no-arg constructor passes 1.
    @Setter
    @Min(1)
    @Basic(optional = false)
    @Column(name = "DAY1_LEVELS")
    private int dailyLevels;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal guaranteed;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "KNOCKOUT_TOKEN", precision = 10, scale = 2)
    private BigDecimal knockoutToken;

    // Same four-decimal scale as feePercent, but with only a lower bound of 0.
    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "KNOCKOUT_PERCENT", precision = 5, scale = 4)
    private BigDecimal knockoutPercent;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "TAX_VALUE", precision = 10, scale = 2)
    private BigDecimal taxValue;

    // Nullable; when present it must be at least 1.
    @Setter
    @Min(1)
    @Column(name = "REENTRY_COUNT")
    private Integer reEntryCount;

    @Setter
    @Enumerated(EnumType.STRING)
    @Column(name = "REENTRY_TYPE")
    private ReEntryType reEntryType;

    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal satellite;

    @Setter
    @Column(name = "MULTI_ROOM_ID")
    private Long multiRoomId;

    @Setter
    @JsonIgnore
    @Basic(optional = false)
    @Column(name = "MULTI_ROOM_FINAL")
    private boolean multiRoomFinal;

    // Maps to FUSION_DAY, is left out of JSON and, when present, must be at least 2.
    @Setter
    @JsonIgnore
    @Min(2)
    @Column(name = "FUSION_DAY")
    private Integer fusionDayMajor;

    @Setter
    @NotNull
    @Basic(optional = false)
    @Column(name = "HIDE_NAMES")
    private boolean hideNames;

    // Starts true in the constructor, unlike hideNames and the other display flags, which start
    // false.
    @Setter
    @NotNull
    @Basic(optional = false)
    @Column(name = "HIDE_PRIZES")
    private boolean hidePrizes;

    @Setter
    @NotNull
    @Basic(optional = false)
    @Column(name = "BUTTON_ANTE")
    private boolean buttonAnte;

    @Setter
    @Min(0)
    @Basic(optional = false)
    @Column(name = "PERF_SEQ")
    private int perfSeq;

    // Loaded in descending order of amount, then fee, then points; the buy-in and addition helpers
    // filter this list by type, and removing an element deletes its row.
    @Setter
    @OrderBy("amount DESC, fee DESC, points DESC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament")
    private List<Purchasable> purchasables;

    // Ordered by bounty number; saving cascades to the bounties, and a bounty removed from the
    // list is deleted.
    @Setter
    @OrderBy("pk.number ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament1")
    private List<Bounty> bounties;

    @Setter
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament")
    private List<Day> days;

    @Setter
    @OrderBy("pk.type ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament1")
    private List<TournamentExpense> expenses;

    // No cascade here, so league links must be persisted on their own side.
    @Setter
    @JsonIgnore
    @OneToMany(mappedBy = "tournament1")
    @OrderBy("startTime ASC")
    private List<LeagueTournament> leagueTournaments;

    @Setter
    @JsonIgnore
    @OrderBy("pk.number ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament1")
    private List<Level> levels;

    @Setter
    @JsonIgnore
    @OrderBy("pk.position ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "tournament1")
    private List<Reward> rewards;

    // Cascades saves, but without orphan removal, so taking a rank out of this list does not
    // delete its row.
    @Setter
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "tournament")
    private List<PlayerRank> playerRanks;

    // Used by JPA; delegates with id 0, null name, type, game and status, and one daily level, so
    // the type ends up as tournament.
    public Tournament() {
        this(0L, null, null, null, null, 1);
    }

    /**
     * Create a tournament with a name and type and a game.
     *
     * @param id           the db identifier
     * @param name         the name
     * @param type         the type
     * @param game         the game
     * @param status       the status
     * @param dailyLevels  the number of levels per day
     */
    public Tournament(Long id, String name, Type type, Game game, Status status, int dailyLevels) {
        this.id = id;
        this.remoteId = 0L;
        this.remoteHidden = false;
        this.lastUpdate = DateTime.now();
        this.name = name;
        // A null type falls back to tournament, so a tournament is never a cash game by default.
        this.type = type != null ? type : Type.tournament;
        this.game = game;
        this.status = status;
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
        this.hidePrizes = true;
        this.buttonAnte = false;
        this.perfSeq = 0;
        // Empty mutable lists, so the add methods and stream helpers never meet a null collection
        // on a new instance.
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
     * Get the list of additions (types rb, dc and ao) from the purchasables.
     * @return the list of additions
     */
    @JsonIgnore
    public List<Purchasable> getAdditions() {
        // Builds a new list in the purchasables' order and skips null entries; for example, [bi,
        // rb, ao] yields [rb, ao].
        return purchasables.stream().filter(p -> p != null
                && (PurchasableType.rb.equals(p.getType())
                        || PurchasableType.dc.equals(p.getType()) || PurchasableType.ao.equals(p.getType())))
                .collect(Collectors.toList());
    }

    /**
     * Get the list of buyins from the purchasables (types bi and re).
     * @return the list of buyins
     */
    @JsonIgnore
    public List<Purchasable> getBuyIns() {
        return purchasables.stream().filter(p -> p != null
                && (PurchasableType.bi.equals(p.getType()) || PurchasableType.re.equals(p.getType())))
                .collect(Collectors.toList());
    }

    /**
     * Check if there are any buyins.
     * @return true if there are buyins
     */
    @JsonIgnore
    public boolean hasBuyIns() {
        // Applies the same bi/re test as getBuyIns, but stops at the first match instead of
        // collecting a list.
        return purchasables.stream().anyMatch(p -> p != null
                && (PurchasableType.bi.equals(p.getType()) || PurchasableType.re.equals(p.getType())));
    }

    /**
     * Search the buyin purchasable (type bi or re) by id in the purchasables.
     * @param purchasableId the id of the buyin to retrieve
     * @return the buyin to retrieve
     */
    @JsonIgnore
    public Purchasable searchBuyIn(Long purchasableId) {
        // A null id returns null without scanning; otherwise the result must match both the id and
        // a bi or re type.
        if (purchasableId != null) {
            return purchasables.stream()
                    .filter(p -> p != null && purchasableId.equals(p.getId())
                            && (PurchasableType.bi.equals(p.getType()) || PurchasableType.re.equals(p.getType())))
                    .findAny().orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Search the buyin purchasable (type bi or re) in the purchasables.
     * @param amount the amount
     * @param fee the fee
     * @param points the points
     * @return the purchasable selected
     */
    @JsonIgnore
    public Purchasable searchBuyIn(BigDecimal amount, BigDecimal fee, int points) {
        // For cash games the arguments are ignored: the first bi or re purchasable with zero
        // amount, fee, points and max, no limits and no alert is returned, or null if none exists.
        if (Objects.equals(type, Type.cash)) {
            return purchasables.stream().filter(p -> p != null
                    && (PurchasableType.bi.equals(p.getType()) || PurchasableType.re.equals(p.getType()))
                    && p.getAmount().compareTo(BigDecimal.ZERO) == 0
                    && p.getFee().compareTo(BigDecimal.ZERO) == 0
                    && p.getPoints() == 0
                    && p.getMax() == 0
                    && p.getLowerLimit() == null
                    && p.getUpperLimit() == null
                    && !p.isAlert()).findFirst().orElse(null);
        }
        // compareTo ignores scale, so an amount of 10 matches a stored 10.00; amount and fee must
        // be non-null here, and if several entries match, any one of them may come back.
        return purchasables.stream().filter(p -> p != null
                && (PurchasableType.bi.equals(p.getType()) || PurchasableType.re.equals(p.getType()))
                && amount.compareTo(p.getAmount()) == 0
                && fee.compareTo(p.getFee()) == 0
                && points == p.getPoints()).findAny().orElse(null);
    }

    // Uses the same all-zero, unlimited, non-alert test as the cash branch of searchBuyIn, but
    // only for rb purchasables; returns null when none qualifies.
    @JsonIgnore
    public Purchasable getCashRebuy() {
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
     * Retrieve the bounty with the given number.
     *
     * @param number the bounty number
     * @return the bounty reference
     */
    @JsonIgnore
    public Bounty searchBountyFor(int number) {
        // A number of zero or below, or a null list, returns null without searching.
        if (number > 0 && bounties != null) {
            return bounties.stream().filter(b -> b != null && number == b.getPk().getNumber())
                    .findFirst().orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Add a bounty.
     *
     * @param bounty the bounty to add
     */
    public void addBounty(Bounty bounty) {
        this.bounties.add(bounty);
        // Relinks only when the back-reference is missing or different; because Tournament
        // equality is by id, a bounty already pointing at another instance with the same id is
        // left as it is.
        if (bounty.getTournament1() == null || !bounty.getTournament1().equals(this)) {
            bounty.setTournament1(this);
        }
    }

    /**
     * Add a level.
     * @param level the level
     */
    public void addLevel(Level level) {
        this.levels.add(level);
        if (level.getTournament1() == null || !level.getTournament1().equals(this)) {
            level.setTournament1(this);
        }
    }

    /**
     * Add a reward.
     * @param reward the reward
     */
    public void addReward(Reward reward) {
        this.rewards.add(reward);
        if (reward.getTournament1() == null || !reward.getTournament1().equals(this)) {
            reward.setTournament1(this);
        }
    }

    /**
     * Add an expense.
     * @param expense the expense
     */
    public void addExpense(TournamentExpense expense) {
        // Only tournament1 is changed; the expense's key keeps the tournament id captured when the
        // expense was constructed.
        this.expenses.add(expense);
        if (expense.getTournament1() == null || !expense.getTournament1().equals(this)) {
            expense.setTournament1(this);
        }
    }

    /**
     * The status of the tournament.
     */
    @XmlType(name = "TournamentStatus")
    public enum Status {
        /**
         * The tournament is scheduled.
         */
        scheduled,
        /**
         * The tournament is active.
         */
        active,
        /**
         * The tournament is ended.
         */
        ended,
        /**
         * The tournament is filed.
         */
        filed
    }

    /**
     * The type of the tournament.
     */
    @XmlType(name = "TournamentType")
    public enum Type {
        /**
         * A normal tournament.
         */
        tournament,
        /**
         * A cash game.
         */
        cash
    }

    /**
     * The re-entry type.
     */
    @XmlType(name = "TournamentReEntryType")
    public enum ReEntryType {
        eliminated,
        accumulator,
        bestStack
    }
}
