/*
 * Tournament data travels between the persistence layer and clients as a serializable transfer
 * object that holds a tournament's settings along with figures computed for it. The chained
 * constructors fill it from a Tournament entity, an optional TournamentStats and optional
 * repositories, which supply per-purchasable usage counts. When no statistics are passed, every
 * statistic is zero. toEntity goes the other way: it builds a fresh Tournament from the editable
 * settings and child lists but drops the statistics, the network data, the scheduled date and the
 * usage counts.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentExpense;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

/**
 * The JAXB root-element annotation lets the object be marshalled on its own as an XML document.
 */
@XmlRootElement
public class TournamentTO implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The no-argument constructor sets this to 0L, and the entity constructor copies the entity's
   * id, so a value of 0 marks an object that was not built from an entity.
   */
  private Long id;
  /**
   * Only the setter writes this and only the getter reads it; neither the constructors nor
   * toEntity use it.
   */
  private Long copyId;
  private Tournament.Status status;
  private String name;
  private Tournament.Type competitionType;
  private Game game;
  /**
   * Copied from the game at construction and never sent back by toEntity, so a client that changes
   * it has no effect on the entity.
   */
  private int teamSize;
  private LocalDate startDate;
  private LocalDate endDate;
  /**
   * This is a constructor argument rather than a tournament property, and toEntity does not carry
   * it over.
   */
  private LocalDate scheduledDate;
  private String poster;
  private boolean posterUploaded;
  private BigDecimal minLevel;
  private BigDecimal maxLevel;
  private BigDecimal rebuyLevel;
  private BigDecimal feePercent;
  private BigDecimal feeValue;
  private boolean takeFee;
  private int dailyLevels;
  private BigDecimal guaranteed;
  /**
   * The constructor derives this from knockoutToken instead of reading it from the entity.
   * toEntity ignores it, so only the token decides the outcome.
   */
  private boolean knockoutEnabled;
  private BigDecimal knockoutToken;
  private BigDecimal knockoutPercent;
  private BigDecimal taxValue;
  private Integer reEntryCount;
  private Tournament.ReEntryType reEntryType;
  private BigDecimal satellite;
  private Long multiRoomId;
  /**
   * Holds either Boolean.TRUE or null and never FALSE when filled from an entity. This keeps "not
   * final" apart from "unknown" on the way back in toEntity.
   */
  private Boolean multiRoomFinal;
  private boolean hideNames;
  private boolean hidePrizes;
  private boolean buttonAnte;
  /**
   * The constructors leave each of these lists sorted by PurchasableTOComparator. Each entry also
   * carries the usage count that was available when the object was built.
   */
  private List<PurchasableTO> buyIns;
  private List<PurchasableTO> additions;
  /**
   * Stays null when the entity's bounty collection is null or when the no-argument constructor is
   * used. toEntity checks for this.
   */
  private List<BountyTO> bounties;
  private List<ExpenseTO> expenses;
  /**
   * Non-null only for tournaments that have a positive remote id.
   */
  private NetworkDataTO networkData;

  // Statistics
  private int dayCount;
  private int players;
  private int totalEntries;
  private int reEntry;
  /**
   * Capped by the player count, so this figure is never larger than players.
   */
  private int activeEntries;
  private int dayPerfCount;
  private int qualifiedCount;
  private int winnersCount;
  private int waitingCount;
  private int maleCount;
  private int femaleCount;
  private int wildcardCount;
  private int timelinessCount;
  private int numAddOn;
  private int numRebuy;
  private int numDoubleChance;
  /**
   * Taken from the statistics' points value, and kept as a long because a chip total can go past
   * the int range.
   */
  private long totalChips;
  private BigDecimal dueAmount;
  private BigDecimal creditsAmount;
  private BigDecimal paidAmount;
  private BigDecimal unpaidAmount;
  private BigDecimal taxes;
  private BigDecimal paidPrizes;
  private BigDecimal prizeBase;
  private BigDecimal prizePool;
  private BigDecimal dayPrizes;
  private BigDecimal provisionExpense;
  private BigDecimal accruedProvisions;
  private BigDecimal expensesAmount;
  private BigDecimal balance;
  /**
   * Neither the constructors nor toEntity set this, so it stays null until setMultiplier is
   * called.
   */
  private Integer multiplier;
  
  /**
   * Builds an empty object for deserialization or for creating a new tournament. Buy-ins and
   * additions start as empty lists, but bounties, expenses and networkData stay null.
   */
  public TournamentTO() {
    id = 0L;
    buyIns = new ArrayList<>();
    additions = new ArrayList<>();
  }
  
  /**
   * Without repositories, every buy-in and addition count stays 0, and scheduledDate is null.
   */
  public TournamentTO(Tournament tournament, TournamentStats tnmtStats) {
    this(tournament, tnmtStats, null, null, null);
  }

  /**
   * Passes a null day, so addition counts, when a purchase repository is given, cover the whole
   * tournament rather than one day's subtree.
   */
  public TournamentTO(Tournament tournament, TournamentStats tnmtStats, LocalDate scheduledDate, RegistrationRepository registrationRepository,
      PurchaseRepository purchaseRepository) {
    this(tournament, tnmtStats, scheduledDate, null, registrationRepository, purchaseRepository);
  }
  
  /**
   * Copies every setting from the entity, then builds the child lists, the optional network data
   * and the statistics. The tournament and its game, buy-ins, purchasables, additions and expenses
   * collections must be non-null, because they are dereferenced without checks.
   */
  public TournamentTO(Tournament tournament, TournamentStats tnmtStats, LocalDate scheduledDate, Day day,
      RegistrationRepository registrationRepository, PurchaseRepository purchaseRepository) {
    id = tournament.getId();
    status = tournament.getStatus();
    name = tournament.getName();
    competitionType = tournament.getType();
    game = tournament.getGame();
    teamSize = tournament.getGame().getTeamSize();
    startDate = tournament.getStartDate();
    endDate = tournament.getEndDate();
    this.scheduledDate = scheduledDate;
    poster = tournament.getPoster();
    posterUploaded = tournament.isPosterUploaded();
    minLevel = tournament.getMinLevel();
    maxLevel = tournament.getMaxLevel();
    rebuyLevel = tournament.getRebuyLevel();
    feePercent = tournament.getFeePercent();
    feeValue = tournament.getFeeValue();
    takeFee = tournament.isTakeFee();
    dailyLevels = tournament.getDailyLevels();
    guaranteed = tournament.getGuaranteed();
    knockoutToken = tournament.getKnockoutToken();
    // The token must be present and strictly positive. For example, a token of 5.00 has signum 1,
    // giving true, while a token of 0 or null gives false.
    knockoutEnabled = knockoutToken != null && knockoutToken.signum() > 0;
    knockoutPercent = tournament.getKnockoutPercent();
    taxValue = tournament.getTaxValue();
    reEntryCount = tournament.getReEntryCount();
    reEntryType = tournament.getReEntryType();
    satellite = tournament.getSatellite();
    multiRoomId = tournament.getMultiRoomId();
    // A false flag is stored as null here, so getMultiRoomFinal returns either TRUE or null for
    // entity-built objects.
    multiRoomFinal = tournament.isMultiRoomFinal() ? Boolean.TRUE : null;
    hideNames = tournament.isHideNames();
    hidePrizes = tournament.isHidePrizes();
    buttonAnte = tournament.isButtonAnte();
    
    buyIns = new ArrayList<>(tournament.getBuyIns().size() + 1);
    for (Purchasable p : tournament.getBuyIns()) {
      // Null entries in the entity collection are skipped rather than turned into empty transfer
      // objects.
      if (p != null) {
        int count = 0;
        // The count is the number of registrations that reference this buy-in. It stays 0 when no
        // registration repository was supplied.
        if (registrationRepository != null)
          count = registrationRepository.countByPurchasable(p.getId()).intValue();
        buyIns.add(PurchasableTO.of(p, count));
      }
    }
    // Sorting happens after all the counts are filled in, so the comparator sees finished transfer
    // objects.
    buyIns.sort(new PurchasableTOComparator());
    
    additions = new ArrayList<>(tournament.getPurchasables().size() + 1);
    for (Purchasable p : tournament.getAdditions()) {
      if (p != null) {
        int count = 0;
        // With no purchase repository, the empty branch leaves the count at 0.
        if (purchaseRepository == null)
          ;
        else if (day == null || day.getId() == null || day.getId() <= 0)
          count = purchaseRepository.countByPurchasable(p.getId()).intValue();
        else {
          // For a concrete day, the count is limited to the list of day ids that idsOfDaySubtree
          // returns from the given day and the tournament's days. That list is queried together
          // with the addition's id.
          List<Long> dayIds = ServiceUtil.idsOfDaySubtree(day, tournament.getDays());
          count = purchaseRepository.countByDayAndPurchasable(dayIds, p.getId()).intValue();
        }
        additions.add(PurchasableTO.of(p, count));
      }
    }
    additions.sort(new PurchasableTOComparator());

    // Bounties are the only child collection checked for null. Without them, the field stays null
    // instead of becoming an empty list.
    if (tournament.getBounties() != null) {
      bounties = new ArrayList<>(tournament.getBounties().size() + 1);
      for (Bounty b : tournament.getBounties()) {
        if (b != null)
          bounties.add(new BountyTO(b));
      }
    }

    // Unlike bounties, the expenses collection is used without a null check. Null entries inside
    // it are still skipped.
    expenses = new ArrayList<>(tournament.getExpenses().size() + 1);
    for (TournamentExpense e : tournament.getExpenses()) {
      if (e != null)
        expenses.add(new ExpenseTO(e));
    }

    // Network data is built only for a positive remote id. For example, remote id 42 yields a url
    // of the configured schema and host followed by "/tournaments/42", along with the id and the
    // last upload.
    if (tournament.getRemoteId() != null && (tournament.getRemoteId() > 0)) {
      String url = AppContext.getRemoteURL().getSchemaAndHost()
          + String.format("/tournaments/%d", tournament.getRemoteId());
      networkData = new NetworkDataTO(tournament.getRemoteId(), url, tournament.getLastUpload());
    }

    if (tnmtStats != null) {
      dayCount = tnmtStats.getDayCount();
      players = tnmtStats.getPlayerCount();
      totalEntries = tnmtStats.getPerfCount();
      reEntry = tnmtStats.getReEntryCount();
      // Active entries are the total entries minus the ended ones, capped at the player count. For
      // example, 10 players, 14 entries and 6 ended give min(10, 8) = 8. With only 2 ended, the
      // result is min(10, 12) = 10.
      activeEntries = Math.min(tnmtStats.getPlayerCount(), tnmtStats.getPerfCount() - tnmtStats.getEndedPerfCount());
      dayPerfCount = tnmtStats.getDayPerfCount();
      qualifiedCount = tnmtStats.getQualifiedCount();
      winnersCount = tnmtStats.getWinnersCount();
      waitingCount = tnmtStats.getWaitingCount();
      maleCount = tnmtStats.getMaleCount();
      femaleCount = tnmtStats.getFemaleCount();
      wildcardCount = tnmtStats.getWildcardCount();
      timelinessCount = tnmtStats.getTimelinessCount();
      numAddOn = tnmtStats.getNumAddOn();
      numRebuy = tnmtStats.getNumRebuy();
      numDoubleChance = tnmtStats.getNumDoubleChance();
      // The statistics' points value becomes the total chip count.
      totalChips = tnmtStats.getPoints();
      dueAmount = tnmtStats.getDueAmount();
      creditsAmount = tnmtStats.getCreditsAmount();
      paidAmount = tnmtStats.getPaidAmount();
      unpaidAmount = tnmtStats.getUnpaidAmount();
      taxes = tnmtStats.getTaxes();
      paidPrizes = tnmtStats.getPaidPrizes();
      prizeBase = tnmtStats.getPrizeBase();
      prizePool = tnmtStats.getPrizePool();
      dayPrizes = tnmtStats.getDayPrizes();
      provisionExpense = tnmtStats.getProvisionExpense();
      accruedProvisions = tnmtStats.getAccruedProvisions();
      expensesAmount = tnmtStats.getExpenses();
      balance = tnmtStats.getBalance();
    } else {
      dayCount = 0;
      players = 0;
      totalEntries = 0;
      reEntry = 0;
      activeEntries = 0;
      dayPerfCount = 0;
      qualifiedCount = 0;
      winnersCount = 0;
      waitingCount = 0;
      maleCount = 0;
      femaleCount = 0;
      wildcardCount = 0;
      timelinessCount = 0;
      numAddOn = 0;
      numRebuy = 0;
      numDoubleChance = 0;
      totalChips = 0;
      dueAmount = BigDecimal.ZERO;
      creditsAmount = BigDecimal.ZERO;
      paidAmount = BigDecimal.ZERO;
      unpaidAmount = BigDecimal.ZERO;
      taxes = BigDecimal.ZERO;
      paidPrizes = BigDecimal.ZERO;
      prizeBase = BigDecimal.ZERO;
      prizePool = BigDecimal.ZERO;
      dayPrizes = BigDecimal.ZERO;
      provisionExpense = BigDecimal.ZERO;
      accruedProvisions = BigDecimal.ZERO;
      expensesAmount = BigDecimal.ZERO;
      balance = BigDecimal.ZERO;
    }
  }
  
  /**
   * Jackson is told to ignore this method, so the rebuilt entity never shows up in serialized
   * output.
   */
  @JsonIgnore
  public Tournament toEntity() {
    // Builds a new entity on every call and never modifies an existing one. The id is copied so
    // that callers can match the result to a stored tournament.
    Tournament t = new Tournament();
    t.setId(id);
    t.setStatus(status);
    t.setName(name);
    t.setType(competitionType);
    t.setGame(game);
    t.setStartDate(startDate);
    t.setEndDate(endDate);
    t.setPoster(poster);
    t.setPosterUploaded(posterUploaded);
    t.setMinLevel(minLevel);
    t.setMaxLevel(maxLevel);
    t.setRebuyLevel(rebuyLevel);
    t.setFeePercent(feePercent);
    t.setFeeValue(feeValue);
    t.setTakeFee(takeFee);
    t.setDailyLevels(dailyLevels);
    // guaranteed, knockoutToken, knockoutPercent and satellite fall back to zero when missing. The
    // other BigDecimal settings, such as taxValue and the levels, are passed on even when null.
    t.setGuaranteed(guaranteed != null ? guaranteed : BigDecimal.ZERO);
    t.setKnockoutToken(knockoutToken != null ? knockoutToken : BigDecimal.ZERO);
    t.setKnockoutPercent(knockoutPercent != null ? knockoutPercent : BigDecimal.ZERO);
    t.setTaxValue(taxValue);
    t.setReEntryCount(reEntryCount);
    t.setReEntryType(reEntryType);
    t.setSatellite(satellite != null ? satellite : BigDecimal.ZERO);
    t.setMultiRoomId(multiRoomId);
    // A null flag leaves the entity's own default for multi-room final unchanged, which matches
    // how the constructor turns false into null.
    if (multiRoomFinal != null)
      t.setMultiRoomFinal(multiRoomFinal.booleanValue());
    t.setHideNames(hideNames);
    t.setHidePrizes(hidePrizes);
    t.setButtonAnte(buttonAnte);
    // Buy-ins and additions are merged into the entity's single purchasables collection, buy-ins
    // first. The entity must start with that collection already initialized.
    if (buyIns != null) {
      for (PurchasableTO p : buyIns)
        t.getPurchasables().add(p.toPurchasable());
    }
    if (additions != null) {
      for (PurchasableTO p : additions)
        t.getPurchasables().add(p.toPurchasable());
    }
    if (bounties != null) {
      for (BountyTO b : bounties)
        t.getBounties().add(new Bounty(t, b.getNumber(), b.getBounty()));
    }
    if (expenses != null) {
      for (ExpenseTO e : expenses)
        t.getExpenses().add(new TournamentExpense(t, TournamentExpense.Type.valueOf(e.getType()), e.getAmount()));
    }
    return t;
  }
  
  public Long getId() {
    return id;
  }

  public Long getCopyId() {
    return copyId;
  }

  public Tournament.Status getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  public Tournament.Type getCompetitionType() {
    return competitionType;
  }

  public Game getGame() {
    return game;
  }

  public int getTeamSize() {
    return teamSize;
  }

  public LocalDate getStartDate() {
    return startDate;
  }

  public LocalDate getEndDate() {
    return endDate;
  }

  public LocalDate getScheduledDate() {
    return scheduledDate;
  }

  public String getPoster() {
    return poster;
  }

  public boolean isPosterUploaded() {
    return posterUploaded;
  }

  public BigDecimal getMinLevel() {
    return minLevel;
  }

  public BigDecimal getMaxLevel() {
    return maxLevel;
  }

  public BigDecimal getRebuyLevel() {
    return rebuyLevel;
  }

  public BigDecimal getFeePercent() {
    return feePercent;
  }

  public BigDecimal getFeeValue() {
    return feeValue;
  }

  public boolean isTakeFee() {
    return takeFee;
  }

  public int getDailyLevels() {
    return dailyLevels;
  }

  public BigDecimal getGuaranteed() {
    return guaranteed;
  }

  /**
   * The value computed from the token at construction, or whatever setKnockoutEnabled last stored.
   * It is not recomputed when the token changes.
   */
  public boolean isKnockoutEnabled() {
    return knockoutEnabled;
  }

  public BigDecimal getKnockoutToken() {
    return knockoutToken;
  }

  public BigDecimal getKnockoutPercent() {
    return knockoutPercent;
  }

  public BigDecimal getTaxValue() {
    return taxValue;
  }

  public Integer getReEntryCount() {
    return reEntryCount;
  }

  public Tournament.ReEntryType getReEntryType() {
    return reEntryType;
  }

  public BigDecimal getSatellite() {
    return satellite;
  }

  public Long getMultiRoomId() {
    return multiRoomId;
  }

  /**
   * Returns TRUE or null for objects built from an entity. A client may still set FALSE, which
   * toEntity then passes through.
   */
  public Boolean getMultiRoomFinal() {
    return multiRoomFinal;
  }

  public boolean isHideNames() {
    return hideNames;
  }

  public boolean isHidePrizes() {
    return hidePrizes;
  }

  public boolean isButtonAnte() {
    return buttonAnte;
  }

  /**
   * Returns the internal list itself, so changes made by the caller reach toEntity.
   */
  public List<PurchasableTO> getBuyIns() {
    return buyIns;
  }

  public List<PurchasableTO> getAdditions() {
    return additions;
  }

  public List<BountyTO> getBounties() {
    return bounties;
  }

  public List<ExpenseTO> getExpenses() {
    return expenses;
  }

  /**
   * Null unless the tournament had a positive remote id or the setter was called.
   */
  public NetworkDataTO getNetworkData() {
    return networkData;
  }

  public int getDayCount() {
    return dayCount;
  }

  public int getPlayers() {
    return players;
  }

  public int getTotalEntries() {
    return totalEntries;
  }

  public int getReEntry() {
    return reEntry;
  }

  /**
   * Holds the capped value computed in the constructor and is not recalculated from the other
   * counts.
   */
  public int getActiveEntries() {
    return activeEntries;
  }

  public int getDayPerfCount() {
    return dayPerfCount;
  }

  public int getQualifiedCount() {
    return qualifiedCount;
  }

  public int getWinnersCount() {
    return winnersCount;
  }

  public int getWaitingCount() {
    return waitingCount;
  }

  public int getMaleCount() {
    return maleCount;
  }

  public int getFemaleCount() {
    return femaleCount;
  }

  public int getWildcardCount() {
    return wildcardCount;
  }

  public int getTimelinessCount() {
    return timelinessCount;
  }

  public int getNumAddOn() {
    return numAddOn;
  }

  public int getNumRebuy() {
    return numRebuy;
  }

  public int getNumDoubleChance() {
    return numDoubleChance;
  }

  public long getTotalChips() {
    return totalChips;
  }

  public BigDecimal getDueAmount() {
    return dueAmount;
  }

  public BigDecimal getCreditsAmount() {
    return creditsAmount;
  }

  public BigDecimal getPaidAmount() {
    return paidAmount;
  }

  public BigDecimal getUnpaidAmount() {
    return unpaidAmount;
  }

  public BigDecimal getTaxes() {
    return taxes;
  }

  public BigDecimal getPaidPrizes() {
    return paidPrizes;
  }

  public BigDecimal getPrizeBase() {
    return prizeBase;
  }

  public BigDecimal getPrizePool() {
    return prizePool;
  }

  public BigDecimal getDayPrizes() {
    return dayPrizes;
  }

  public BigDecimal getProvisionExpense() {
    return provisionExpense;
  }

  public BigDecimal getAccruedProvisions() {
    return accruedProvisions;
  }

  public BigDecimal getExpensesAmount() {
    return expensesAmount;
  }

  public BigDecimal getBalance() {
    return balance;
  }

  /**
   * Null unless setMultiplier has been called, because no constructor fills it in.
   */
  public Integer getMultiplier() {
    return multiplier;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setCopyId(Long copyId) {
    this.copyId = copyId;
  }

  public void setStatus(Tournament.Status status) {
    this.status = status;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCompetitionType(Tournament.Type competitionType) {
    this.competitionType = competitionType;
  }

  public void setGame(Game game) {
    this.game = game;
  }

  /**
   * Changing this has no effect on toEntity, which takes no team size of its own.
   */
  public void setTeamSize(int teamSize) {
    this.teamSize = teamSize;
  }

  public void setStartDate(LocalDate startDate) {
    this.startDate = startDate;
  }

  public void setEndDate(LocalDate endDate) {
    this.endDate = endDate;
  }

  public void setScheduledDate(LocalDate scheduledDate) {
    this.scheduledDate = scheduledDate;
  }

  public void setPoster(String poster) {
    this.poster = poster;
  }

  public void setPosterUploaded(boolean posterUploaded) {
    this.posterUploaded = posterUploaded;
  }

  public void setMinLevel(BigDecimal minLevel) {
    this.minLevel = minLevel;
  }

  public void setMaxLevel(BigDecimal maxLevel) {
    this.maxLevel = maxLevel;
  }

  public void setRebuyLevel(BigDecimal rebuyLevel) {
    this.rebuyLevel = rebuyLevel;
  }

  public void setFeePercent(BigDecimal feePercent) {
    this.feePercent = feePercent;
  }

  public void setFeeValue(BigDecimal feeValue) {
    this.feeValue = feeValue;
  }

  public void setTakeFee(boolean takeFee) {
    this.takeFee = takeFee;
  }

  public void setDailyLevels(int dailyLevels) {
    this.dailyLevels = dailyLevels;
  }

  public void setGuaranteed(BigDecimal guaranteed) {
    this.guaranteed = guaranteed;
  }

  /**
   * Only affects what isKnockoutEnabled reports. The knockout token alone is what gets copied into
   * the entity.
   */
  public void setKnockoutEnabled(boolean knockoutEnabled) {
    this.knockoutEnabled = knockoutEnabled;
  }

  public void setKnockoutToken(BigDecimal knockoutToken) {
    this.knockoutToken = knockoutToken;
  }

  public void setKnockoutPercent(BigDecimal knockoutPercent) {
    this.knockoutPercent = knockoutPercent;
  }

  public void setTaxValue(BigDecimal taxValue) {
    this.taxValue = taxValue;
  }

  public void setReEntryCount(Integer reEntryCount) {
    this.reEntryCount = reEntryCount;
  }

  public void setReEntryType(Tournament.ReEntryType reEntryType) {
    this.reEntryType = reEntryType;
  }

  public void setSatellite(BigDecimal satellite) {
    this.satellite = satellite;
  }

  public void setMultiRoomId(Long multiRoomId) {
    this.multiRoomId = multiRoomId;
  }

  /**
   * A null value makes toEntity skip the entity flag entirely, while TRUE or FALSE is copied as a
   * boolean.
   */
  public void setMultiRoomFinal(Boolean multiRoomFinal) {
    this.multiRoomFinal = multiRoomFinal;
  }

  public void setHideNames(boolean hideNames) {
    this.hideNames = hideNames;
  }

  public void setHidePrizes(boolean hidePrizes) {
    this.hidePrizes = hidePrizes;
  }

  public void setButtonAnte(boolean buttonAnte) {
    this.buttonAnte = buttonAnte;
  }

  /**
   * Stores the given list reference as is. A null list is allowed, and toEntity then adds no
   * buy-ins.
   */
  public void setBuyIns(List<PurchasableTO> buyIns) {
    this.buyIns = buyIns;
  }

  public void setAdditions(List<PurchasableTO> additions) {
    this.additions = additions;
  }

  public void setBounties(List<BountyTO> bounties) {
    this.bounties = bounties;
  }

  /**
   * Each expense's type string must name a TournamentExpense.Type constant, or toEntity fails
   * while converting it.
   */
  public void setExpenses(List<ExpenseTO> expenses) {
    this.expenses = expenses;
  }

  public void setNetworkData(NetworkDataTO networkData) {
    this.networkData = networkData;
  }

  public void setDayCount(int dayCount) {
    this.dayCount = dayCount;
  }

  public void setPlayers(int players) {
    this.players = players;
  }

  public void setTotalEntries(int totalEntries) {
    this.totalEntries = totalEntries;
  }

  public void setReEntry(int reEntry) {
    this.reEntry = reEntry;
  }

  public void setActiveEntries(int activeEntries) {
    this.activeEntries = activeEntries;
  }

  public void setDayPerfCount(int dayPerfCount) {
    this.dayPerfCount = dayPerfCount;
  }

  public void setQualifiedCount(int qualifiedCount) {
    this.qualifiedCount = qualifiedCount;
  }

  public void setWinnersCount(int winnersCount) {
    this.winnersCount = winnersCount;
  }

  public void setWaitingCount(int waitingCount) {
    this.waitingCount = waitingCount;
  }

  public void setMaleCount(int maleCount) {
    this.maleCount = maleCount;
  }

  public void setFemaleCount(int femaleCount) {
    this.femaleCount = femaleCount;
  }

  public void setWildcardCount(int wildcardCount) {
    this.wildcardCount = wildcardCount;
  }

  public void setTimelinessCount(int timelinessCount) {
    this.timelinessCount = timelinessCount;
  }

  public void setNumAddOn(int numAddOn) {
    this.numAddOn = numAddOn;
  }

  public void setNumRebuy(int numRebuy) {
    this.numRebuy = numRebuy;
  }

  public void setNumDoubleChance(int numDoubleChance) {
    this.numDoubleChance = numDoubleChance;
  }

  public void setTotalChips(long totalChips) {
    this.totalChips = totalChips;
  }

  public void setDueAmount(BigDecimal dueAmount) {
    this.dueAmount = dueAmount;
  }

  public void setCreditsAmount(BigDecimal creditsAmount) {
    this.creditsAmount = creditsAmount;
  }

  public void setPaidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
  }

  public void setUnpaidAmount(BigDecimal unpaidAmount) {
    this.unpaidAmount = unpaidAmount;
  }

  public void setTaxes(BigDecimal taxes) {
    this.taxes = taxes;
  }

  public void setPaidPrizes(BigDecimal paidPrizes) {
    this.paidPrizes = paidPrizes;
  }

  public void setPrizeBase(BigDecimal prizeBase) {
    this.prizeBase = prizeBase;
  }

  public void setPrizePool(BigDecimal prizePool) {
    this.prizePool = prizePool;
  }

  public void setDayPrizes(BigDecimal dayPrizes) {
    this.dayPrizes = dayPrizes;
  }

  public void setProvisionExpense(BigDecimal provisionExpense) {
    this.provisionExpense = provisionExpense;
  }

  public void setAccruedProvisions(BigDecimal accruedProvisions) {
    this.accruedProvisions = accruedProvisions;
  }

  public void setExpensesAmount(BigDecimal expensesAmount) {
    this.expensesAmount = expensesAmount;
  }

  /**
   * Like the other statistic setters, this value is only carried in the transfer object and is
   * never written back by toEntity.
   */
  public void setBalance(BigDecimal balance) {
    this.balance = balance;
  }

  public void setMultiplier(Integer multiplier) {
    this.multiplier = multiplier;
  }
}
