/*
 * Maps one standings entry per day and performance to PERFORMANCE_RANK, holding points with the
 * time they were last set, per-entry counters, a knockout amount, flags and optional seat and end
 * data. Lombok generates the accessors, and Jackson skips the remote id, the timestamp and both
 * associations. The two-argument constructor builds the key and fills every not-null field. The
 * no-argument constructor leaves remoteId, lastPointsUpdate and knockoutToken null.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Equality and hashing use only the composite key, so two rows for the same day and performance
 * compare equal whatever their counters hold.
 */
@Entity
@Table(name = "PERFORMANCE_RANK")
@Data
@NoArgsConstructor
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
@XmlRootElement
public class StandingsRow {

  /**
   * Holds the day and performance ids, and is the only writer of the DAY and PERFORMANCE columns.
   */
  @EmbeddedId
  protected StandingsRowPK pk;

  @JsonIgnore
  @Column(name = "REMOTE_ID")
  @NotNull
  @Basic(optional = false)
  @Min(0)
  private Long remoteId;

  /**
   * Both seat fields may be null; when set, they start from 1.
   */
  @Column(name = "SEAT_TABLE")
  @Min(1)
  private Integer table;

  @Min(1)
  @Column(name = "SEAT_POS")
  private Integer position;

  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int points;

  @JsonIgnore
  @Column(name = "LAST_POINTS_UPDATE")
  @NotNull
  @Basic(optional = false)
  private DateTime lastPointsUpdate;

  @Column(name = "AO_COUNT")
  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int addOnCount;

  @Column(name = "RB_COUNT")
  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int rebuyCount;

  @Column(name = "DC_COUNT")
  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int doubleChanceCount;

  @Column(name = "KO_COUNT")
  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int knockoutCount;

  /**
   * Precision 10 and scale 2 allow up to eight integer digits and two decimals, such as
   * 12345678.90.
   */
  @Column(name = "KO_TOKEN", precision = 10, scale = 2)
  @NotNull
  @Basic(optional = false)
  @Min(0)
  private BigDecimal knockoutToken;

  @NotNull
  @Basic(optional = false)
  private boolean timeliness;

  @Column(name = "REENTRY")
  @NotNull
  @Basic(optional = false)
  private boolean reEntry;

  /**
   * Nullable, unlike endLevelSeconds, which is a primitive and starts at 0.
   */
  @Column(name = "END_LEVEL")
  private Integer endLevel;

  @Column(name = "END_LEVEL_SECONDS")
  @Min(0)
  @NotNull
  @Basic(optional = false)
  private int endLevelSeconds;

  @Column(name = "END_TIME")
  private DateTime endTime;

  /**
   * Read-only view of the DAY column. pk.day owns that column, so setting this reference never
   * changes the stored key.
   */
  @JsonIgnore
  @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
  @ManyToOne(optional = false, fetch = FetchType.LAZY)
  private Day day;

  /**
   * Read-only like day; pk.performance owns the PERFORMANCE column.
   */
  @JsonIgnore
  @JoinColumn(name = "PERFORMANCE", referencedColumnName = "ID", insertable = false, updatable = false)
  @ManyToOne(optional = false, fetch = FetchType.LAZY)
  private Performance performance;

  /**
   * Counters that are not assigned here, such as points, knockoutCount and endLevelSeconds, start
   * at 0 as Java int defaults.
   */
  public StandingsRow(long day, long performance) {
    pk = new StandingsRowPK(day, performance);
    // Zero is the lowest value @Min(0) accepts, so the row validates before any remote id is
    // known.
    remoteId = Long.valueOf(0);
    // Takes the current instant in the default time zone.
    lastPointsUpdate = new DateTime();
    addOnCount = 0;
    rebuyCount = 0;
    doubleChanceCount = 0;
    knockoutToken = BigDecimal.ZERO;
  }

}
