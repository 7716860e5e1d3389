/*
 * JPA entity for a player's membership record, mapped to the player table and also exposed as
 * JSON, with internal bookkeeping fields hidden by @JsonIgnore, and as XML. Two named native
 * queries read the same table: one finds players that may duplicate a given one, the other lists
 * names of imported players. The constructors fill every not-null field with a default, so a new
 * instance needs only its cards and names set before validation. Equality and hash code depend
 * only on id.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.SqlResultSetMapping;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Player.getNamesOfImportedDuplicates groups on upper-cased names, so it returns one first/last
 * name pair per name. It covers players flagged imported or whose club card contains a run of 12
 * to 14 digits, since REGEXP_LIKE is not anchored. Each row becomes a PlayerName through
 * playerNameMapping.
 */
@Entity
@XmlRootElement
@NamedNativeQueries({
	// Parameters are ?1 the id to exclude, ?2 first name, ?3 last name, ?4 birthday as a
	// yyyy-MM-dd string, ?5 gender and ?6 tax code. Names match by SOUNDEX of their upper-case
	// form, so spelling variants that sound alike still match. A null argument or a null column
	// lets that criterion pass, so only values known on both sides can rule a player out.
	// DIFFERENCE = 4 requires the tax codes' SOUNDEX codes to agree in all four positions.
	@NamedNativeQuery(name = "Player.getDuplicates",
		query = """
				SELECT p.*
				FROM player p
				WHERE p.id <> ?1 AND (
				    SOUNDEX(UPPER(p.first_name)) = SOUNDEX(UPPER(?2))
				    AND SOUNDEX(UPPER(p.last_name)) = SOUNDEX(UPPER(?3))
				    AND (?4 IS NULL OR p.birthday IS NULL OR FORMATDATETIME(p.birthday, 'yyyy-MM-dd') = ?4)
				    AND (?5 IS NULL OR p.gender IS NULL OR p.gender = ?5)
				    AND (?6 IS NULL OR p.tax_code IS NULL OR DIFFERENCE(p.tax_code, ?6) = 4)
				)""",
		resultClass = Player.class
	),
	@NamedNativeQuery(
			name = "Player.getNamesOfImportedDuplicates",
			query = """
					SELECT UPPER(p.first_name) AS first_name, UPPER(p.last_name) AS last_name
					FROM player p
					WHERE p.imported OR REGEXP_LIKE(p.club_card, '[0-9]{12,14}')
					GROUP BY UPPER(p.first_name), UPPER(p.last_name)""",
			resultSetMapping = "playerNameMapping"
		)
})
@SqlResultSetMapping(name = "playerNameMapping", classes = {
	@ConstructorResult(targetClass = PlayerName.class, columns = {
	    @ColumnResult(name = "first_name"),
	    @ColumnResult(name = "last_name")
	})
})
@Getter
@Setter
@ToString(of = {"clubCard", "firstName", "lastName"})
@EqualsAndHashCode(of = "id")
public class Player {
	// The no-arg constructor sets this to 0 rather than null, so two such unsaved instances are
	// equal under the id-only equals.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	@JsonIgnore
	@Column(name = "REMOTE_ID")
	@Basic(optional = false)
	@NotNull
	@Min(0L)
	private Long remoteId;

	@JsonIgnore
	@Column(name = "LAST_UPDATE")
	@Basic(optional = false)
	@NotNull
	private DateTime lastUpdate;

	@JsonIgnore
	@Column(name = "LAST_UPLOAD")
	private DateTime lastUpload;
	
	// Unlike clubCard this has no @NotNull, and the pattern and size checks accept null.
	@Column(name = "NETWORK_CARD", unique = true)
	@Basic(optional = false)
	@Pattern(regexp = "^[A-Za-z0-9]{1,32}$")
	@Size(min = 1, max = 32)
	private String networkCard;

	@Column(name = "CLUB_CARD", unique = true)
	@Basic(optional = false)
	@NotNull
	@Pattern(regexp = "^[A-Za-z0-9]{1,32}$")
	@Size(min = 1, max = 32)
	private String clubCard;

	@Column(name="START_DATE")
	@Basic(optional = false)
	@NotNull
	private LocalDate startDate;

	// This reads START_DATE, the same column as startDate, as a java.util.Date. It is read-only,
	// so only startDate writes the column, and it keeps the loaded value even if startDate
	// changes.
	@JsonIgnore
	@Column(name = "START_DATE", insertable = false, updatable = false)
	private Date startDateAsDate;

	@Column(name = "EXPIRATION_DATE")
	@Basic(optional = false)
	@NotNull
	private LocalDate expirationDate;

	@JsonIgnore
	@Column(name = "EXPIRATION_DATE", insertable = false, updatable = false)
	private Date expirationDateAsDate;

	@Column(name = "RENEW_DATE")
	@Basic(optional = false)
	@NotNull
	private LocalDate renewDate;

	@JsonIgnore
	@Column(name = "RENEW_DATE", insertable = false, updatable = false)
	private Date renewDateAsDate;

	// getNamesOfImportedDuplicates selects players where this flag is set.
	private boolean imported;

	@Column(name = "CAN_CONTACT")
	private boolean contactable;

	@Column(name = "FIRST_NAME")
	@Basic(optional = false)
	@NotNull
	@Size(max = 512)
	private String firstName;

	@Column(name = "LAST_NAME")
	@Basic(optional = false)
	@NotNull
	@Size(max = 512)
	private String lastName;

	@Size(max = 255)
	private String nickname;

	@Column(name = "TAX_CODE")
	@Size(max = 16)
	private String taxCode;

	private LocalDate birthday;

	@Column(name = "BIRTHLOC")
	@Size(max = 255)
	private String birthLocation;

	@Enumerated(EnumType.STRING)
	private Gender gender;

	// The join uses Country's UN2 column, not its primary key; country below joins the same way.
	@JoinColumn(name = "NATION", referencedColumnName = "UN2")
	@ManyToOne
	private Country nation;

	@Pattern(regexp = "^([a-zA-Z0-9_\\-.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(]?)$")
	@Size(max = 254)
	private String email;

	// An optional + or 00 prefix with digits is followed by digits and the separators space . - /
	// ( ). For example, "+39 02/123-456" matches.
	@Pattern(regexp = "^(((\\+|00)[0-9]+)?[0-9 .\\-/()]+)$")
	@Size(max = 255)
	private String phone;

	@Size(max = 255)
	private String street;

	@Column(name = "POSTAL_CODE")
	@Size(max = 10)
	private String postalCode;

	@Size(max = 255)
	private String location;

	@Size(max = 32)
	private String province;

	@JoinColumn(name = "COUNTRY", referencedColumnName = "UN2")
	@ManyToOne
	private Country country;

	@Size(max = 255)
	private String notes;

	@Size(max = 255)
	private String promoter;

	@Size(max = 255)
	private String picture;

	@Size(max = 255)
	private String profession;

	@Size(max = 32)
	private String online;

	private Integer code;

	@Size(max = 64)
	private String facebook;

	@Size(max = 32)
	private String twitter;

	@Column(name = "BAN_UNTIL")
	private LocalDate banUntil;

	@Column(name = "BAN_NOTES")
	@Size(max = 64)
	private String banNotes;

	@Column(name = "SUSPEND_UNTIL")
	private LocalDate suspendUntil;

	@Column(name = "SUSPEND_NOTES")
	@Size(max = 64)
	private String suspendNotes;

	@Column(name = "FAV_CASINO")
	@Size(max = 255)
	private String favoriteCasino;

	@Column(name = "FAV_CLUB")
	@Size(max = 255)
	private String favoriteClub;

	@Column(name = "FAV_TRANSPORT")
	@Enumerated(EnumType.STRING)
	private TransportType favoriteTransport;

	@Column(name = "FAV_MONTH")
	private Integer favoriteMonth;

	@Column(name = "STATUS_POINTS")
	@NotNull
	@Min(0L)
	private int points;

	// Precision 11 with scale 3 leaves 8 integer digits, as in 12345678.123.
	@NotNull
	@Column(precision = 11, scale = 3)
	private BigDecimal credits;

	@Column(name = "TEAM_CAPTAIN")
	private boolean teamCaptain;

	// Team and sponsor are joined by their NAME column, the sponsor through the SPONSOR2 column.
	@JoinColumn(name = "TEAM", referencedColumnName = "NAME")
	@ManyToOne
	private Team team;

	@JoinColumn(name = "SPONSOR2", referencedColumnName = "NAME")
	@ManyToOne
	private Sponsor sponsor;

	// Precision 10 with scale 2 allows up to 99999999.99, and @Min(0) rejects negative values.
	@JsonIgnore
	@Column(name = "RAKE_BACK", precision = 10, scale = 2)
	@Basic(optional = false)
	@NotNull
	@Min(0L)
	private BigDecimal rakeBack;

	// Each level is stored by enum name as a row of PLAY_LEVEL keyed by PLAYER; playedGames works
	// the same way with PLAYED_GAME.
	@ElementCollection
	@CollectionTable(name = "PLAY_LEVEL", joinColumns = {@JoinColumn(name = "PLAYER")})
	@Column(name = "NAME")
	@Enumerated(EnumType.STRING)
	private List<PlayLevel> playLevels;

	@ElementCollection
	@CollectionTable(name = "PLAYED_GAME", joinColumns = {@JoinColumn(name = "PLAYER")})
	@Column(name = "NAME")
	@Enumerated(EnumType.STRING)
	private List<PlayedGame> playedGames;

	// Registration.player owns the relation, and CascadeType.ALL carries persist, merge and remove
	// from the player to its registrations. The constructors leave this list and leagueRanks null.
	@JsonIgnore
	@OneToMany(mappedBy = "player", cascade = CascadeType.ALL)
	private List<Registration> registrations;

	@JsonIgnore
	@OneToMany(mappedBy = "player", cascade = CascadeType.ALL)
	private List<LeagueRank> leagueRanks;

	public Player(final Long id, final String networkCard, final String clubCard, final LocalDate startDate, final String firstName, final String lastName) {
		this.id = id;
		// A remoteId of 0 meets both @NotNull and @Min(0).
		this.remoteId = 0l;
		this.lastUpdate = DateTime.now();
		this.networkCard = networkCard;
		this.clubCard = clubCard;
		// A null start date becomes today, and the chained assignment gives renewDate the same
		// value.
		this.renewDate = this.startDate = startDate != null? startDate : LocalDate.now();
		// plusYears(1) keeps month and day, so expiration falls one year after the renew date.
		this.expirationDate = this.renewDate.plusYears(1);
		this.imported = false;
		this.contactable = true;
		this.firstName = firstName;
		this.lastName = lastName;
		this.points = 0;
		this.credits = BigDecimal.ZERO;
		this.teamCaptain = false;
		this.rakeBack = BigDecimal.ZERO;
		this.playLevels = new ArrayList<>();
		this.playedGames = new ArrayList<>();
	}

	// Cards and names stay null here, so clubCard, firstName and lastName fail @NotNull until they
	// are set.
	public Player(final Long id) {
		this(id, null, null, null, null, null);
	}

	public Player() {
		this(0l, null, null, null, null, null);
	}
}
