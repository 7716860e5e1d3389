/*
 * Holds a league's settings as an entity that owns its LeagueTournament rows. The settings cover
 * name, status, dates, provision rules, a validated points formula, team options and a standings
 * layout. The main constructor sets the counters, flags, provision amounts and formula to defaults
 * and starts an empty, mutable tournament list. addLeagueTournament links a row from this side,
 * and LeagueTournament.setLeague1 links it from the other; both check before appending so a row is
 * listed once.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Entity
@XmlRootElement
@Data
@ToString(of = {"name"})
@EqualsAndHashCode(of={"id"})
public class League
{
	@XmlType(name = "LeagueStatus")
	public enum Status
	{
		active, ended;
	}

	// Passes the pointsFormula pattern as the tokens num, +, re, -, pos, +, 1.
	private static final String DEFAULT_FORMULA = "num+re-pos+1";

	// Equality uses only this field, so every League built with the 0L default compares equal to
	// every other such League.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	@JsonIgnore
	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "REMOTE_ID")
	private Long remoteId;

	@Column(name = "REMOTE_HIDDEN")
	private boolean remoteHidden;

	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	@Column(name = "LAST_UPDATE")
	private DateTime lastUpdate;

	@JsonIgnore
	@Column(name = "LAST_UPLOAD")
	private DateTime lastUpload;

	@NotNull
	@Size(min = 3, max = 255)
	@Basic(optional = false)
	private String name;

	@NotNull
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private Status status;

	@Column(name = "START_DATE")
	private LocalDate startDate;

	@Column(name = "END_DATE")
	private LocalDate endDate;

	@Size(max = 255)
	private String poster;

	@NotNull
	@Basic(optional = false)
	@Column(name = "POSTER_UPLOADED")
	private boolean posterUploaded;

	private Boolean provision;

	@Column(name = "PROVISION_AO")
	private Boolean provisionFromAddOn;

	@Column(name = "PROVISION_DC")
	private Boolean provisionFromDoubleChance;

	@Column(name = "PROVISION_RB")
	private Boolean provisionFromRebuy;

	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "PROVISION_VALUE", precision = 10, scale = 2)
	private BigDecimal provisionValue;

	// A fraction from 0 to 1 with four decimals, so 12.5% is stored as 0.1250.
	@NotNull
	@Min(0)
	@Max(1)
	@Column(name = "PROVISION_PERCENT", precision = 5, scale = 4)
	private BigDecimal provisionPercent;

	@Min(0)
	@Column(name = "RESIDUAL_PROVISION", precision = 10, scale = 2)
	private BigDecimal residualProvision;

	// A formula is accepted only if it is a non-empty run of digits, dots, operators, brackets,
	// commas, spaces, tabs, the listed math functions and the listed variable names. Any other
	// letters fail validation.
	@NotNull
	@Size(max = 1024)
	@Pattern(
	regexp = "^([0-9.()+\\-*^/%<>=!&|, \\t]|if|abs|acos|asin|atan|cbrt|ceil|cos|cosh|exp"
	+ "|floor|log|log10|log2|sin|sinh|sqrt|tan|tanh"
	+ "|ao|aof|aon|bb|bnt|buy|cash|cpt|dc|dcf|dcn|ent|fee|itm|num|pos|prz|rb|rbf|rbn|re|sb|time|tln|top"
	+ "|xbuy|xfee|xpt|xao|xaof|xaop|xdc|xdcf|xdcp|xrb|xrbf|xrbp)+$")
	@Basic(optional = false)
	@Column(name = "PT_FORMULA")
	private String pointsFormula;

	@NotNull
	@Basic(optional = false)
	@Column(name = "HIDE_NAMES")
	private boolean hideNames;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	@Column(name = "TOP_RES")
	private int topResults;

	@NotNull
	@Basic(optional = false)
	@Column(name = "TEAM_EN")
	private boolean teamEnabled;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	@Column(name = "TEAM_MIN")
	private int teamMinSize;

	@JsonIgnore
	@NotNull
	@JoinColumn(name = "STANDINGS_LAYOUT", referencedColumnName = "ID")
	@ManyToOne(optional = false)
	private StandingsLayout standingsLayout;

	// Every operation cascades to the rows, and a row removed from this list is deleted. Rows load
	// with the newest start time first.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "league1")
	@OrderBy("startTime DESC")
	private List<LeagueTournament> leagueTournaments;

	// remoteId starts at 0, the lowest value @Min allows. No standings layout is set here, so one
	// must be assigned before the entity passes validation.
	public League(Long idLeague, String leagueName) {
		id = idLeague;
		remoteId = 0L;
		remoteHidden = false;
		lastUpdate = DateTime.now();
		name = leagueName;
		status = Status.active;
		provisionValue = BigDecimal.ZERO;
		provisionPercent = BigDecimal.ZERO;
		pointsFormula = DEFAULT_FORMULA;
		hideNames = false;
		topResults = 0;
		teamEnabled = false;
		teamMinSize = 0;
		leagueTournaments = new ArrayList<>();
	}
	public League(String leagueName) {
		this(0L,leagueName);
	}
	public League() {
		this(0L,null);
	}

	// Appending before setLeague1 lets that setter's contains check find the row, so the row is
	// not added twice. The setter call is skipped when the row already points to a League with the
	// same id.
	public void addLeagueTournament( LeagueTournament leagueTournament ) {
		leagueTournaments.add(leagueTournament);
		if ( leagueTournament.getLeague1() == null || !leagueTournament.getLeague1().equals(this)) {
			leagueTournament.setLeague1(this);
		}
	}
}
