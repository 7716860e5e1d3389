/*
 * Holds one play record as a JPA entity. It covers timing, points, bounties and knockouts, prizes,
 * rake back and where play ended, and it links to a Seat, eagerly loaded Registrations and the Day
 * play ended on. The main constructor sets counters to zero, flags to false and token and
 * rake-back amounts to BigDecimal.ZERO so a new instance meets its validation limits. The no-arg
 * constructor and ofPlayer build on it, and fields marked JsonIgnore stay out of JSON output.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@XmlRootElement
@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
public class Performance {

	/**
	 * Equality and hashing use only this id, so two new instances that both still hold 0L compare
	 * equal until the database assigns them identity values.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id = 0L;
	
	@JsonIgnore
	@NotNull @Min(0L)
	@Basic(optional = false)
	@Column(name = "REMOTE_ID")
	private Long remoteId = 0L;

	@NotNull
	@Basic(optional = false)
	@Column(name = "PERF_TIME")
	private DateTime time;

	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	private boolean hidden;

	@Min(0L)
	@Basic(optional = false)
	private int seq;

	@Min(0L) @NotNull
	@Basic(optional = false)
	private int points;

	@NotNull
	@Basic(optional = false)
	@Column(name = "POINTS_DELTA")
	private int pointsDelta;

	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	@Column(name = "LAST_POINTS_UPDATE")
	private DateTime lastPointsUpdate;

	@Min(0L) @NotNull
	@Basic(optional = false)
	private int bounty;

	@Min(0L) @NotNull
	@Basic(optional = false)
	@Column(name = "KO_COUNT")
	private int knockoutCount;
	
	@NotNull
	@Min(0L)
	@Basic(optional = false)
	@Column(name = "KO_TOKEN", precision = 10, scale = 2)
	private BigDecimal knockoutToken;

	@NotNull
	@Basic(optional = false)
	private boolean timeliness;

	@NotNull
	@Basic(optional = false)
	@Column(name = "REENTRY")
	private boolean reEntry;

	@JsonIgnore
	@Min(1L)
	@Column(name = "LAST_TABLE")
	private Integer lastTable;

	@JsonIgnore
	@Min(1L)
	@Column(name = "LAST_POS")
	private Integer lastPosition;

	@JsonIgnore
	@Min(0L)
	@Column(name = "LAST_POINTS")
	private Integer lastPoints;

	@Column(name = "END_LEVEL")
	private Integer endLevel;

	@Min(0L) @NotNull
	@Basic(optional = false)
	@Column(name = "END_LEVEL_SECONDS")
	private int endLevelSeconds;

	@Column(name = "END_TIME")
	private DateTime endTime;

	@Min(0L)
	@Column(precision = 10, scale = 2)
	private BigDecimal prize;

	@Min(0L)
	@Column(name = "DAY_PRIZE", precision = 10, scale = 2)
	private BigDecimal dayPrize;

	@Min(0L)
	@Column(precision = 10, scale = 2)
	private BigDecimal bounties;

	@JsonIgnore
	@Basic(optional = false)
	@Column(name = "PLAY_START")
	private DateTime playingFrom;

	@JsonIgnore
	@Basic(optional = false)
	@Column(name = "PLAY_STOP")
	private DateTime playingTo;

	@JsonIgnore
	@NotNull @Min(0L)
	@Basic(optional = false)
	@Column(name = "RAKE_BACK", precision = 10, scale = 2)
	private BigDecimal rakeBack;

	/**
	 * This is the inverse side, so the Seat's performance field holds the foreign key, and setting
	 * only this field does not change the link in the database.
	 */
	@OneToOne(mappedBy = "performance")
	private Seat seat;

	/**
	 * Loaded eagerly with every Performance, and owned by Registration.performance.
	 */
	@OneToMany(mappedBy = "performance", fetch = FetchType.EAGER)
	private List<Registration> registrations;

	/**
	 * This is the owning side of the link to Day: the END_DAY column holds the referenced Day's
	 * ID.
	 */
	@JsonIgnore
	@JoinColumn(name = "END_DAY", referencedColumnName = "ID")
	@ManyToOne
	private Day endDay;

	public Performance(DateTime time, int seq, int points) {
		this.time = time;
		this.hidden = false;
		this.seq = seq;
		this.points = points;
		this.pointsDelta = 0;
		// lastPointsUpdate takes the construction time, so a new record counts as just updated.
		this.lastPointsUpdate = DateTime.now();
		this.bounty = 0;
		this.knockoutCount = 0;
		this.knockoutToken = BigDecimal.ZERO;
		this.timeliness = false;
		this.reEntry = false;
		this.endLevelSeconds = 0;
		this.rakeBack = BigDecimal.ZERO;
		this.registrations = new ArrayList<>();
	}

	/**
	 * Uses the current time, sequence 0 and 0 points.
	 */
	public Performance() {
		this(DateTime.now(), 0, 0);
	}

	/**
	 * Returns a default record whose registration list holds a single entry, built by
	 * Registration.ofPlayer for the given player id.
	 */
	public static Performance ofPlayer(Long playerId) {
		Performance p = new Performance();
		p.registrations.add(Registration.ofPlayer(playerId));
		return p;
	}
}
