package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import javax.persistence.Transient;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.eclipse.persistence.annotations.ChangeTracking;
import org.eclipse.persistence.annotations.ChangeTrackingType;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Representation of a player.
 * Every player has an unique {@link #clubCard}.
 * Its setters are plain assignments that report no change, so changes are found by comparison at
 * commit (deferred change tracking).
 */
@Entity
@ChangeTracking(ChangeTrackingType.DEFERRED)
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"clubCard", "firstName", "lastName"})
@XmlRootElement
@SqlResultSetMapping(name = "playerNameMapping", classes = @ConstructorResult(targetClass = PlayerName.class, columns = {
        @ColumnResult(name = "first_name"), @ColumnResult(name = "last_name") }))
@SuppressWarnings("JpaQlInspection")
@NamedNativeQueries({
        // Excludes the row whose id is ?1, then requires first and last name (?2, ?3) to share a
        // SOUNDEX code after upper-casing, so sound-alike spellings such as Jon and John (both
        // J500) match. Birthday (?4, compared as a yyyy-MM-dd string, so the caller must pass it
        // in that form), gender (?5) and tax code (?6) narrow the result only when both the
        // parameter and the stored column are non-null; a null on either side lets the row
        // through. For tax codes DIFFERENCE must reach 4, its top score, meaning the two SOUNDEX
        // codes agree in every position.
        @NamedNativeQuery(name = "Player.getDuplicates",
            //language=SQL
            query = "SELECT p.* " +
                    "FROM player p WHERE p.id <> ?1 " +
                    "AND (" +
                    "     SOUNDEX(UPPER(p.first_name)) = SOUNDEX(UPPER(?2))" +
                    "     AND SOUNDEX(UPPER(p.last_name)) = SOUNDEX(UPPER(?3))" +
                    "     AND (?4 IS NULL OR p.birthday IS NULL OR FORMATDATETIME(p.birthday, 'yyyy-MM-dd') = ?4)" +
                    "     AND (?5 IS NULL OR p.gender IS NULL OR p.gender = ?5)" +
                    "     AND (?6 IS NULL OR p.tax_code IS NULL OR DIFFERENCE(p.tax_code, ?6) = 4) " +
                    ")",
            resultClass = Player.class),
        @NamedNativeQuery(name = "Player.getNamesOfImportedDuplicates",
            //language=SQL
            query = "SELECT UPPER(p.first_name) AS first_name, UPPER(p.last_name) AS last_name " +
                    "FROM player p " +
                    "WHERE p.imported OR REGEXP_LIKE(p.club_card, '[0-9]{12,14}') " +
                    "GROUP BY UPPER(p.first_name), UPPER(p.last_name)",
                resultSetMapping = "playerNameMapping")
})
public class Player implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
                                PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
                                PersistenceWeavedRest
{
    // Fits the club card pattern (a single alphanumeric character), and because CLUB_CARD is
    // unique, at most one stored player can hold this value.
    public static final String UNKNOWN_PLAYER_CARD = "0";

    // Identity column filled by the database, yet every constructor assigns a value first (0L for
    // the no-argument one). Since equals and hashCode look at this field alone, two unsaved
    // players built with Player() compare equal and share a hash code.
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The constructor starts it at 0, which meets the non-negative rule; @JsonIgnore keeps it out
    // of JSON in both directions.
    @JsonIgnore
    @NotNull
    @Min(value = 0)
    @Basic(optional = false)
    @Column(name = "REMOTE_ID")
    private Long remoteId;

    // Set to the current instant when a Player is constructed, so a fresh object already meets the
    // not-null rule; later changes must come from callers.
    @JsonIgnore
    @NotNull
    @Basic(optional = false)
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;

    // Nullable and left unset by the constructor, unlike lastUpdate.
    @JsonIgnore
    @Column(name = "LAST_UPLOAD")
    private DateTime lastUpload;

    // Has no not-null rule, and the pattern and size checks treat null as valid, so a missing
    // network card passes validation; when present it must be 1 to 32 ASCII letters or digits,
    // e.g. AB12 passes and AB-12 fails.
    @Pattern(regexp = "^[A-Za-z0-9]{1,32}$")
    @Size(min = 1, max = 32)
    @Basic(optional = false)
    @Column(name = "NETWORK_CARD", unique = true)
    private String networkCard;

    // Required, 1 to 32 letters or digits, and unique in the table; the second named query also
    // selects players whose card matches a run of 12 to 14 digits.
    @NotNull
    @Pattern(regexp = "^[A-Za-z0-9]{1,32}$")
    @Size(min = 1, max = 32)
    @Basic(optional = false)
    @Column(name = "CLUB_CARD", unique = true)
    private String clubCard;

    // When null is passed, the constructor uses today's date and copies the same value into
    // renewDate.
    @NotNull
    @Basic(optional = false)
    @Column(name = "START_DATE")
    private LocalDate startDate;

    // A second mapping of START_DATE as java.util.Date. It is neither inserted nor updated, so
    // only startDate is written, and this field holds what was read from the row, not later
    // in-memory edits to startDate.
    @JsonIgnore
    @Column(name = "START_DATE", updatable = false, insertable = false)
    private Date startDateAsDate;

    // The constructor sets it to one year after renewDate; Joda's plusYears moves a leap-day start
    // to the last day of February in the following year.
    @NotNull
    @Basic(optional = false)
    @Column(name = "EXPIRATION_DATE")
    private LocalDate expirationDate;

    // Read-only Date view of EXPIRATION_DATE, written neither on insert nor on update, like
    // startDateAsDate.
    @JsonIgnore
    @Column(name = "EXPIRATION_DATE", updatable = false, insertable = false)
    private Date expirationDateAsDate;

    // Starts equal to startDate in the constructor; nothing in this class keeps the two in step
    // afterwards.
    @NotNull
    @Basic(optional = false)
    @Column(name = "RENEW_DATE")
    private LocalDate renewDate;

    // Read-only Date view of RENEW_DATE; assigning it never changes the stored column.
    @JsonIgnore
    @Column(name = "RENEW_DATE", updatable = false, insertable = false)
    private Date renewDateAsDate;

    // Defaults to false; a true value is one of the two conditions that put this player's name
    // into the imported-duplicates query.
    private boolean imported;

    // Stored as CAN_CONTACT and defaults to true for new players.
    @Column(name = "CAN_CONTACT")
    private boolean contactable;

    // Required, at most 512 characters; the duplicate query compares it by SOUNDEX of its
    // upper-case form, not by exact text.
    @NotNull
    @Size(max = 512)
    @Basic(optional = false)
    @Column(name = "FIRST_NAME")
    private String firstName;

    // Required, at most 512 characters; matched by SOUNDEX like firstName, and upper-cased and
    // grouped by the imported-names query.
    @NotNull
    @Size(max = 512)
    @Basic(optional = false)
    @Column(name = "LAST_NAME")
    private String lastName;

    @Size(max = 255)
    private String nickname;

    // At most 16 characters; in the duplicate query two tax codes match when their SOUNDEX codes
    // agree, not only when the strings are equal.
    @Size(max = 16)
    @Column(name = "TAX_CODE")
    private String taxCode;

    // Optional; when either the stored value or the query parameter is null, the duplicate query
    // does not filter on it.
    private LocalDate birthday;

    @Size(max = 255)
    @Column(name = "BIRTHLOC")
    private String birthLocation;

    // Stored as the enum constant's name, so renaming a Gender constant no longer matches existing
    // rows; the duplicate query compares against that name.
    @Enumerated(EnumType.STRING)
    private Gender gender;

    // Joined on Country's UN2 column through NATION; a null nation leaves the column empty.
    @JoinColumn(name = "NATION", referencedColumnName = "UN2")
    @ManyToOne
    private Country nation;

    @Pattern(regexp = "^([a-zA-Z0-9_\\-.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(]?)$")
    @Size(max = 254)
    private String email;

    // Allows an optional + or 00 country prefix followed by digits, spaces, dots, hyphens, slashes
    // and parentheses; for example +39 02 1234 passes, while a value containing a letter fails.
    @Pattern(regexp = "^(((\\+|00)[0-9]+)?[0-9 .\\-/()]+)$")
    @Size(max = 255)
    private String phone;

    @Size(max = 255)
    private String street;

    // At most 10 characters, with no format check.
    @Size(max = 10)
    @Column(name = "POSTAL_CODE")
    private String postalCode;

    @Size(max = 255)
    private String location;

    @Size(max = 32)
    private String province;

    // Joined on Country's UN2 column through COUNTRY, independently of nation, so the two may
    // point at different countries.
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

    // Ban end date and its notes (at most 64 characters) form a pair; neither is validated against
    // the other.
    @Column(name = "BAN_UNTIL")
    private LocalDate banUntil;

    @Size(max = 64)
    @Column(name = "BAN_NOTES")
    private String banNotes;

    // Suspension end date and its notes (at most 64 characters) follow the same pattern as the ban
    // pair.
    @Column(name = "SUSPEND_UNTIL")
    private LocalDate suspendUntil;

    @Size(max = 64)
    @Column(name = "SUSPEND_NOTES")
    private String suspendNotes;

    @Size(max = 255)
    @Column(name = "FAV_CASINO")
    private String favoriteCasino;

    @Size(max = 255)
    @Column(name = "FAV_CLUB")
    private String favoriteClub;

    // Stored by enum constant name in FAV_TRANSPORT, so renaming a TransportType constant affects
    // stored rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "FAV_TRANSPORT")
    private TransportType favoriteTransport;

    // Nullable Integer with no range rule declared.
    @Column(name = "FAV_MONTH")
    private Integer favoriteMonth;

    // A primitive int cannot be null, so the not-null rule never fails and an unset value is 0;
    // only the minimum of 0 constrains it.
    @NotNull
    @Min(value = 0)
    @Column(name = "STATUS_POINTS")
    private int statusPoints;

    // Precision 11 with scale 3 leaves 8 digits before the decimal point, e.g. 12345678.125 fits;
    // the constructor starts it at zero.
    @NotNull
    @Column(precision = 11, scale = 3)
    private BigDecimal credits;

    @Column(name = "TEAM_CAPTAIN")
    private boolean teamCaptain;

    // Joined on Team's NAME column, so TEAM stores the team's name.
    @JoinColumn(name = "TEAM", referencedColumnName = "NAME")
    @ManyToOne
    private Team team;

    // Stored in the SPONSOR2 column, joined on Sponsor's NAME.
    @JoinColumn(name = "SPONSOR2", referencedColumnName = "NAME")
    @ManyToOne
    private Sponsor sponsor;

    // Precision 10 with scale 2 allows up to 8 integer digits and two decimals, e.g. 99999999.99;
    // must be non-negative, starts at zero and is kept out of JSON.
    @JsonIgnore
    @NotNull
    @Min(value = 0)
    @Basic(optional = false)
    @Column(name = "RAKE_BACK", precision = 10, scale = 2)
    private BigDecimal rakeBack;

    // Each entry becomes a row in PLAY_LEVEL keyed by the PLAYER column, with the enum name in
    // NAME; the constructor starts an empty list so callers can add entries without a null check.
    @ElementCollection
    @CollectionTable(name = "PLAY_LEVEL", joinColumns = @JoinColumn(name = "PLAYER"))
    @Enumerated(EnumType.STRING)
    @Column(name = "NAME")
    private List<PlayLevel> playLevels;

    // Stored like playLevels, in PLAYED_GAME, one row per entry.
    @ElementCollection
    @CollectionTable(name = "PLAYED_GAME", joinColumns = @JoinColumn(name = "PLAYER"))
    @Enumerated(EnumType.STRING)
    @Column(name = "NAME")
    private List<PlayedGame> playedGames;

    // Owned by the player side of Registration; CascadeType.ALL carries persist, merge, remove,
    // refresh and detach on this player to each listed registration. The constructor leaves it
    // null until it is set or loaded.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "player")
    private List<Registration> registrations;

    // Owned by the player side of LeagueRank, with the same cascade and the same null start as
    // registrations.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "player")
    private List<LeagueRank> leagueRanks;

    static final long serialVersionUID = 7253091167973061694L;

    // Fills every required field except the cards and names taken as arguments: remoteId 0,
    // lastUpdate now, zero balances and points, contactable true, empty level and game lists. For
    // example, passing null for startDate gives startDate = renewDate = today and expirationDate
    // one year later.
    public Player(Long id, String networkCard, String clubCard, LocalDate startDate, String firstName, String lastName)
    {
        this.id = id;
        this.remoteId = 0L;
        this.lastUpdate = DateTime.now();
        this.networkCard = networkCard;
        this.clubCard = clubCard;
        // The chained assignment gives startDate and renewDate the same object; LocalDate is
        // immutable, so a change through one field can never show up in the other.
        this.renewDate = this.startDate = (startDate != null) ? startDate : LocalDate.now();
        // Computed from renewDate, which has just received the defaulted start date, so a null
        // argument still yields a valid expiration.
        this.expirationDate = renewDate.plusYears(1);
        this.imported = false;
        this.contactable = true;
        this.firstName = firstName;
        this.lastName = lastName;
        this.statusPoints = 0;
        this.credits = BigDecimal.ZERO;
        this.teamCaptain = false;
        this.rakeBack = BigDecimal.ZERO;
        this.playLevels = new ArrayList<>();;
        this.playedGames = new ArrayList<>();
    }

    // Keeps every default of the main constructor and sets only the id; cards and names stay null,
    // so the object fails the not-null rules on clubCard, firstName and lastName until they are
    // filled.
    public Player(Long id) {
        this(id, null, null, null, null, null);
    }

    // The no-argument constructor JPA requires; _persistence_new also calls it. The id becomes 0L,
    // not null.
    public Player() {
        this(0L, null, null, null, null, null);
    }


    // Applied to a shallow clone so the copy no longer shares the original's change listener,
    // fetch group, session or primary key object; it returns the same instance.
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }



    // Object.clone copies every field by reference, so lists and related entities are shared with
    // the original. Because the class implements Cloneable, the CloneNotSupportedException that
    // @SneakyThrows would rethrow does not arise.
    @Override
    @SneakyThrows
    public Object _persistence_shallow_clone() {
        return super.clone();
    }

    // Returns the key object stored through _persistence_setId, which is separate from the id
    // field and is null until set or after _persistence_post_clone.
    @Override
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    @Override
    public void _persistence_setId(Object o) {
        this._persistence_primaryKey = o;
    }

    // Plain holder for the cache key; _persistence_post_clone leaves it as copied.
    @Override
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    @Override
    public void _persistence_setCacheKey(CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }

    // Ignores its argument and returns a fresh Player carrying the main constructor's defaults,
    // such as id 0, dates from today and zero balances.
    @Override
    public Object _persistence_new(PersistenceObject persistenceObject) {
        return new Player();
    }

    // Matches the attribute name with ==, which compares references: the literals here are
    // interned, so only a name that is the same interned String selects a branch, and any other
    // name, even an equal non-interned one, returns null. Primitive fields come back boxed, e.g.
    // contactable as a Boolean.
    @Override
    public Object _persistence_get(String attrib) {
        Object result = null;
        if (attrib == "country")  {
            result = this.country;

        } else if (attrib == "notes")  {
            result = this.notes;

        } else if (attrib == "nation")  {
            result = this.nation;

        } else if (attrib == "clubCard")  {
            result = this.clubCard;

        } else if (attrib == "postalCode")  {
            result = this.postalCode;

        } else if (attrib == "banUntil")  {
            result = this.banUntil;

        } else if (attrib == "suspendUntil")  {
            result = this.suspendUntil;

        } else if (attrib == "contactable")  {
            // Autoboxed, so callers always receive a Boolean rather than the primitive.
            result = this.contactable;

        } else if (attrib == "birthLocation")  {
            result = this.birthLocation;

        } else if (attrib == "networkCard")  {
            result = this.networkCard;

        } else if (attrib == "twitter")  {
            result = this.twitter;

        } else if (attrib == "province")  {
            result = this.province;

        } else if (attrib == "teamCaptain")  {
            result = this.teamCaptain;

        } else if (attrib == "rakeBack")  {
            result = this.rakeBack;

        } else if (attrib == "promoter")  {
            result = this.promoter;

        } else if (attrib == "id")  {
            result = this.id;

        } else if (attrib == "statusPoints")  {
            result = this.statusPoints;

        } else if (attrib == "renewDate")  {
            result = this.renewDate;

        } else if (attrib == "profession")  {
            result = this.profession;

        } else if (attrib == "registrations")  {
            result = this.registrations;

        } else if (attrib == "favoriteCasino")  {
            result = this.favoriteCasino;

        } else if (attrib == "favoriteTransport")  {
            result = this.favoriteTransport;

        } else if (attrib == "taxCode")  {
            result = this.taxCode;

        } else if (attrib == "renewDateAsDate")  {
            result = this.renewDateAsDate;

        } else if (attrib == "firstName")  {
            result = this.firstName;

        } else if (attrib == "phone")  {
            result = this.phone;

        } else if (attrib == "lastUpdate")  {
            result = this.lastUpdate;

        } else if (attrib == "favoriteClub")  {
            result = this.favoriteClub;

        } else if (attrib == "startDate")  {
            result = this.startDate;

        } else if (attrib == "birthday")  {
            result = this.birthday;

        } else if (attrib == "lastName")  {
            result = this.lastName;

        } else if (attrib == "sponsor")  {
            result = this.sponsor;

        } else if (attrib == "code")  {
            result = this.code;

        } else if (attrib == "gender")  {
            result = this.gender;

        } else if (attrib == "suspendNotes")  {
            result = this.suspendNotes;

        } else if (attrib == "startDateAsDate")  {
            // Returns the Date read from START_DATE, which can differ from startDate after
            // in-memory edits.
            result = this.startDateAsDate;

        } else if (attrib == "credits")  {
            result = this.credits;

        } else if (attrib == "street")  {
            result = this.street;

        } else if (attrib == "banNotes")  {
            result = this.banNotes;

        } else if (attrib == "imported")  {
            result = this.imported;

        } else if (attrib == "nickname")  {
            result = this.nickname;

        } else if (attrib == "playLevels")  {
            result = this.playLevels;

        } else if (attrib == "playedGames")  {
            result = this.playedGames;

        } else if (attrib == "expirationDateAsDate")  {
            result = this.expirationDateAsDate;

        } else if (attrib == "email")  {
            result = this.email;

        } else if (attrib == "expirationDate")  {
            result = this.expirationDate;

        } else if (attrib == "facebook")  {
            result = this.facebook;

        } else if (attrib == "leagueRanks")  {
            result = this.leagueRanks;

        } else if (attrib == "team")  {
            result = this.team;

        } else if (attrib == "picture")  {
            result = this.picture;

        } else if (attrib == "remoteId")  {
            result = this.remoteId;

        } else if (attrib == "online")  {
            result = this.online;

        } else if (attrib == "location")  {
            result = this.location;

        } else if (attrib == "lastUpload")  {
            result = this.lastUpload;

        } else if (attrib == "favoriteMonth")  {
            result = this.favoriteMonth;

        }
        return result;
    }

    // Mirrors _persistence_get with the same reference matching: a plain assignment with no fetch
    // check and no change event, and a silent return for an unknown name. A value of the wrong
    // type throws ClassCastException, and a null for contactable, teamCaptain, statusPoints or
    // imported throws NullPointerException when it is unboxed.
    @Override
    public void _persistence_set(String attrib, Object value) {
        if (attrib == "country")  {
            this.country = (Country) value;
            return;
        }
        if (attrib == "notes")  {
            this.notes = (String) value;
            return;
        }
        if (attrib == "nation")  {
            this.nation = (Country) value;
            return;
        }
        if (attrib == "clubCard")  {
            this.clubCard = (String) value;
            return;
        }
        if (attrib == "postalCode")  {
            this.postalCode = (String) value;
            return;
        }
        if (attrib == "banUntil")  {
            this.banUntil = (LocalDate) value;
            return;
        }
        if (attrib == "suspendUntil")  {
            this.suspendUntil = (LocalDate) value;
            return;
        }
        if (attrib == "contactable")  {
            this.contactable = (Boolean) value;
            return;
        }
        if (attrib == "birthLocation")  {
            this.birthLocation = (String) value;
            return;
        }
        if (attrib == "networkCard")  {
            this.networkCard = (String) value;
            return;
        }
        if (attrib == "twitter")  {
            this.twitter = (String) value;
            return;
        }
        if (attrib == "province")  {
            this.province = (String) value;
            return;
        }
        if (attrib == "teamCaptain")  {
            this.teamCaptain = (Boolean) value;
            return;
        }
        if (attrib == "rakeBack")  {
            this.rakeBack = (BigDecimal) value;
            return;
        }
        if (attrib == "promoter")  {
            this.promoter = (String) value;
            return;
        }
        if (attrib == "id")  {
            this.id = (Long) value;
            return;
        }
        if (attrib == "statusPoints")  {
            this.statusPoints = (Integer) value;
            return;
        }
        if (attrib == "renewDate")  {
            this.renewDate = (LocalDate) value;
            return;
        }
        if (attrib == "profession")  {
            this.profession = (String) value;
            return;
        }
        if (attrib == "registrations")  {
            // Unchecked raw cast; a list of the wrong element type is accepted here and fails only
            // when an element is used.
            this.registrations = (List)value;
            return;
        }
        if (attrib == "favoriteCasino")  {
            this.favoriteCasino = (String) value;
            return;
        }
        if (attrib == "favoriteTransport")  {
            this.favoriteTransport = (TransportType) value;
            return;
        }
        if (attrib == "taxCode")  {
            this.taxCode = (String) value;
            return;
        }
        if (attrib == "renewDateAsDate")  {
            this.renewDateAsDate = (Date) value;
            return;
        }
        if (attrib == "firstName")  {
            this.firstName = (String) value;
            return;
        }
        if (attrib == "phone")  {
            this.phone = (String) value;
            return;
        }
        if (attrib == "lastUpdate")  {
            this.lastUpdate = (DateTime) value;
            return;
        }
        if (attrib == "favoriteClub")  {
            this.favoriteClub = (String) value;
            return;
        }
        if (attrib == "startDate")  {
            this.startDate = (LocalDate) value;
            return;
        }
        if (attrib == "birthday")  {
            this.birthday = (LocalDate) value;
            return;
        }
        if (attrib == "lastName")  {
            this.lastName = (String) value;
            return;
        }
        if (attrib == "sponsor")  {
            this.sponsor = (Sponsor) value;
            return;
        }
        if (attrib == "code")  {
            this.code = (Integer) value;
            return;
        }
        if (attrib == "gender")  {
            this.gender = (Gender) value;
            return;
        }
        if (attrib == "suspendNotes")  {
            this.suspendNotes = (String) value;
            return;
        }
        if (attrib == "startDateAsDate")  {
            this.startDateAsDate = (Date) value;
            return;
        }
        if (attrib == "credits")  {
            this.credits = (BigDecimal) value;
            return;
        }
        if (attrib == "street")  {
            this.street = (String) value;
            return;
        }
        if (attrib == "banNotes")  {
            this.banNotes = (String) value;
            return;
        }
        if (attrib == "imported")  {
            this.imported = (Boolean) value;
            return;
        }
        if (attrib == "nickname")  {
            this.nickname = (String) value;
            return;
        }
        if (attrib == "playLevels")  {
            // The generic cast is unchecked at run time, so any List is stored as it is.
            this.playLevels = (List<PlayLevel>)value;
            return;
        }
        if (attrib == "playedGames")  {
            this.playedGames = (List<PlayedGame>)value;
            return;
        }
        if (attrib == "expirationDateAsDate")  {
            this.expirationDateAsDate = (Date) value;
            return;
        }
        if (attrib == "email")  {
            this.email = (String) value;
            return;
        }
        if (attrib == "expirationDate")  {
            this.expirationDate = (LocalDate) value;
            return;
        }
        if (attrib == "facebook")  {
            this.facebook = (String) value;
            return;
        }
        if (attrib == "leagueRanks")  {
            this.leagueRanks = (List)value;
            return;
        }
        if (attrib == "team")  {
            this.team = (Team) value;
            return;
        }
        if (attrib == "picture")  {
            this.picture = (String) value;
            return;
        }
        if (attrib == "remoteId")  {
            this.remoteId = (Long) value;
            return;
        }
        if (attrib == "online")  {
            this.online = (String) value;
            return;
        }
        if (attrib == "location")  {
            this.location = (String) value;
            return;
        }
        if (attrib == "lastUpload")  {
            this.lastUpload = (DateTime) value;
            return;
        }
        if (attrib == "favoriteMonth")  {
            this.favoriteMonth = (Integer) value;
            return;
        }
    }

    // Holds the listener used by _persistence_propertyChange; _persistence_post_clone clears it on
    // copies.
    @Override
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    @Override
    public void _persistence_setPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this._persistence_listener = propertyChangeListener;
    }

    // Sends an event only when a listener is set and the old and new values are different
    // references; two equal but distinct objects still produce an event, while passing the same
    // object does not.
    public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
        if (this._persistence_listener != null && oldValue != newValue) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
        }
    }

    // A null fetch group, the state after _persistence_post_clone, counts as fully loaded.
    @Override
    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    @Override
    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    // Plain flag holder; nothing else in this class reads it.
    @Override
    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    @Override
    public void _persistence_setShouldRefreshFetchGroup(boolean b) {
        this._persistence_shouldRefreshFetchGroup = b;
    }

    @Override
    public void _persistence_resetFetchGroup() {

    }

    // A null fetch group means the whole object is loaded, so every attribute counts as fetched;
    // otherwise the group decides by attribute name.
    @Override
    public boolean _persistence_isAttributeFetched(String attr) {
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attr);
    }

    // Runs before every wrapped read; only when the attribute lies outside the fetch group does it
    // hand this object and the name to EntityManagerImpl.processUnfetchedAttribute.
    public void _persistence_checkFetched(String attr) {
        if (!_persistence_isAttributeFetched(attr)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attr);
        }
    }

    // The write-side counterpart, used by every _persistence_set_x before the old value is read
    // for the change event.
    public void _persistence_checkFetchedForSet(String attr) {
        if (!_persistence_isAttributeFetched(attr)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attr);
        }
    }

    // Each _persistence_get_x below follows this shape: the fetch check first, then the field
    // itself, never a copy.
    public Country _persistence_get_country() {
        _persistence_checkFetched("country");
        return this.country;
    }

    // Each _persistence_set_x follows this order. The fetch check runs before the old value is
    // read, and the event is raised before the assignment so it carries the previous value;
    // assigning first would make old and new the same reference and suppress the event.
    public void _persistence_set_country(Country country) {
        _persistence_checkFetchedForSet("country");
        _persistence_propertyChange("country", this.country, country);
        this.country = country;
    }

    public String _persistence_get_notes() {
        _persistence_checkFetched("notes");
        return this.notes;
    }

    public void _persistence_set_notes(String notes) {
        _persistence_checkFetchedForSet("notes");
        _persistence_propertyChange("notes",this.notes, notes);
        this.notes = notes;
    }

    public Country _persistence_get_nation() {
        _persistence_checkFetched("nation");
        return this.nation;
    }

    public void _persistence_set_nation(Country nation) {
        _persistence_checkFetchedForSet("nation");
        _persistence_propertyChange("nation", this.nation, nation);
        this.nation = nation;
    }

    public String _persistence_get_clubCard() {
        _persistence_checkFetched("clubCard");
        return this.clubCard;
    }

    public void _persistence_set_clubCard(String clubCard) {
        _persistence_checkFetchedForSet("clubCard");
        _persistence_propertyChange("clubCard", this.clubCard, clubCard);
        this.clubCard = clubCard;
    }

    public String _persistence_get_postalCode() {
        _persistence_checkFetched("postalCode");
        return this.postalCode;
    }

    public void _persistence_set_postalCode(String postalCode) {
        _persistence_checkFetchedForSet("postalCode");
        _persistence_propertyChange("postalCode", this.postalCode, postalCode);
        this.postalCode = postalCode;
    }

    public LocalDate _persistence_get_banUntil() {
        _persistence_checkFetched("banUntil");
        return this.banUntil;
    }

    public void _persistence_set_banUntil(LocalDate banUntil) {
        _persistence_checkFetchedForSet("banUntil");
        _persistence_propertyChange("banUntil", this.banUntil, banUntil);
        this.banUntil = banUntil;
    }

    public LocalDate _persistence_get_suspendUntil() {
        _persistence_checkFetched("suspendUntil");
        return this.suspendUntil;
    }

    public void _persistence_set_suspendUntil(LocalDate suspendUntil) {
        _persistence_checkFetchedForSet("suspendUntil");
        _persistence_propertyChange("suspendUntil", this.suspendUntil, suspendUntil);
        this.suspendUntil = suspendUntil;
    }

    public boolean _persistence_get_contactable() {
        _persistence_checkFetched("contactable");
        return this.contactable;
    }

    public void _persistence_set_contactable(boolean contactable) {
        _persistence_checkFetchedForSet("contactable");
        // new Boolean creates two distinct objects on each call, so the reference test in
        // _persistence_propertyChange always passes and a set listener receives an event even when
        // the value is unchanged, e.g. setting true over true.
        _persistence_propertyChange("contactable", new Boolean(this.contactable), new Boolean(contactable));
        this.contactable = contactable;
    }

    public String _persistence_get_birthLocation() {
        _persistence_checkFetched("birthLocation");
        return this.birthLocation;
    }

    public void _persistence_set_birthLocation(String birthLocation) {
        _persistence_checkFetchedForSet("birthLocation");
        _persistence_propertyChange("birthLocation", this.birthLocation, birthLocation);
        this.birthLocation = birthLocation;
    }

    public String _persistence_get_networkCard() {
        _persistence_checkFetched("networkCard");
        return this.networkCard;
    }

    public void _persistence_set_networkCard(String networkCard) {
        _persistence_checkFetchedForSet("networkCard");
        _persistence_propertyChange("networkCard", this.networkCard, networkCard);
        this.networkCard = networkCard;
    }

    public String _persistence_get_twitter() {
        _persistence_checkFetched("twitter");
        return this.twitter;
    }

    public void _persistence_set_twitter(String twitter) {
        _persistence_checkFetchedForSet("twitter");
        _persistence_propertyChange("twitter", this.twitter, twitter);
        this.twitter = twitter;
    }

    public String _persistence_get_province() {
        _persistence_checkFetched("province");
        return this.province;
    }

    public void _persistence_set_province(String province) {
        _persistence_checkFetchedForSet("province");
        _persistence_propertyChange("province", this.province, province);
        this.province = province;
    }

    public boolean _persistence_get_teamCaptain() {
        _persistence_checkFetched("teamCaptain");
        return this.teamCaptain;
    }

    public void _persistence_set_teamCaptain(boolean teamCaptain) {
        _persistence_checkFetchedForSet("teamCaptain");
        // Boxed with new Boolean like contactable, so an event fires on every call while a
        // listener is set.
        _persistence_propertyChange("teamCaptain", new Boolean(this.teamCaptain), new Boolean(teamCaptain));
        this.teamCaptain = teamCaptain;
    }

    public BigDecimal _persistence_get_rakeBack() {
        _persistence_checkFetched("rakeBack");
        return this.rakeBack;
    }

    public void _persistence_set_rakeBack(BigDecimal rakeBack) {
        _persistence_checkFetchedForSet("rakeBack");
        _persistence_propertyChange("rakeBack", this.rakeBack, rakeBack);
        this.rakeBack = rakeBack;
    }

    public String _persistence_get_promoter() {
        _persistence_checkFetched("promoter");
        return this.promoter;
    }

    public void _persistence_set_promoter(String promoter) {
        _persistence_checkFetchedForSet("promoter");
        _persistence_propertyChange("promoter", this.promoter, promoter);
        this.promoter = promoter;
    }

    // Returns the id field, not the key object from _persistence_getId.
    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return this.id;
    }

    // Changes only the id field; the key object returned by _persistence_getId keeps its value.
    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public int _persistence_get_statusPoints() {
        _persistence_checkFetched("statusPoints");
        return this.statusPoints;
    }

    public void _persistence_set_statusPoints(int statusPoints) {
        _persistence_checkFetchedForSet("statusPoints");
        // new Integer yields distinct objects even for equal numbers, e.g. 5 over 5, so the event
        // is always raised when a listener is present.
        _persistence_propertyChange("statusPoints", new Integer(this.statusPoints), new Integer(statusPoints));
        this.statusPoints = statusPoints;
    }

    public LocalDate _persistence_get_renewDate() {
        _persistence_checkFetched("renewDate");
        return this.renewDate;
    }

    public void _persistence_set_renewDate(LocalDate renewDate) {
        _persistence_checkFetchedForSet("renewDate");
        _persistence_propertyChange("renewDate", this.renewDate, renewDate);
        this.renewDate = renewDate;
    }

    public String _persistence_get_profession() {
        _persistence_checkFetched("profession");
        return this.profession;
    }

    public void _persistence_set_profession(String profession) {
        _persistence_checkFetchedForSet("profession");
        _persistence_propertyChange("profession", this.profession, profession);
        this.profession = profession;
    }

    // Returns the live list, so additions made by a caller change this entity's collection
    // directly.
    public List _persistence_get_registrations() {
        _persistence_checkFetched("registrations");
        return this.registrations;
    }

    // The event carries the two list objects; editing elements of the current list never passes
    // through here, so only replacing the whole list raises an event.
    public void _persistence_set_registrations(List registrations) {
        _persistence_checkFetchedForSet("registrations");
        _persistence_propertyChange("registrations", this.registrations, registrations);
        this.registrations = registrations;
    }

    public String _persistence_get_favoriteCasino() {
        _persistence_checkFetched("favoriteCasino");
        return this.favoriteCasino;
    }

    public void _persistence_set_favoriteCasino(String favoriteCasino) {
        _persistence_checkFetchedForSet("favoriteCasino");
        _persistence_propertyChange("favoriteCasino", this.favoriteCasino, favoriteCasino);
        this.favoriteCasino = favoriteCasino;
    }

    public TransportType _persistence_get_favoriteTransport() {
        _persistence_checkFetched("favoriteTransport");
        return this.favoriteTransport;
    }

    public void _persistence_set_favoriteTransport(TransportType favoriteTransport) {
        _persistence_checkFetchedForSet("favoriteTransport");
        _persistence_propertyChange("favoriteTransport", this.favoriteTransport, favoriteTransport);
        this.favoriteTransport = favoriteTransport;
    }

    public String _persistence_get_taxCode() {
        _persistence_checkFetched("taxCode");
        return this.taxCode;
    }

    public void _persistence_set_taxCode(String taxCode) {
        _persistence_checkFetchedForSet("taxCode");
        _persistence_propertyChange("taxCode", this.taxCode, taxCode);
        this.taxCode = taxCode;
    }

    public Date _persistence_get_renewDateAsDate() {
        _persistence_checkFetched("renewDateAsDate");
        return this.renewDateAsDate;
    }

    // Sets only the in-memory Date; the mapping is read-only, so RENEW_DATE in the table stays
    // unchanged.
    public void _persistence_set_renewDateAsDate(Date renewDateAsDate) {
        _persistence_checkFetchedForSet("renewDateAsDate");
        _persistence_propertyChange("renewDateAsDate", this.renewDateAsDate, renewDateAsDate);
        this.renewDateAsDate = renewDateAsDate;
    }

    public String _persistence_get_firstName() {
        _persistence_checkFetched("firstName");
        return this.firstName;
    }

    public void _persistence_set_firstName(String firstName) {
        _persistence_checkFetchedForSet("firstName");
        _persistence_propertyChange("firstName", this.firstName, firstName);
        this.firstName = firstName;
    }

    public String _persistence_get_phone() {
        _persistence_checkFetched("phone");
        return this.phone;
    }

    public void _persistence_set_phone(String phone) {
        _persistence_checkFetchedForSet("phone");
        _persistence_propertyChange("phone", this.phone, phone);
        this.phone = phone;
    }

    public DateTime _persistence_get_lastUpdate() {
        _persistence_checkFetched("lastUpdate");
        return this.lastUpdate;
    }

    // Accepts null here; the not-null rule is checked only when the entity is validated.
    public void _persistence_set_lastUpdate(DateTime lastUpdate) {
        _persistence_checkFetchedForSet("lastUpdate");
        _persistence_propertyChange("lastUpdate", this.lastUpdate, lastUpdate);
        this.lastUpdate = lastUpdate;
    }

    public String _persistence_get_favoriteClub() {
        _persistence_checkFetched("favoriteClub");
        return this.favoriteClub;
    }

    public void _persistence_set_favoriteClub(String favoriteClub) {
        _persistence_checkFetchedForSet("favoriteClub");
        _persistence_propertyChange("favoriteClub", this.favoriteClub, favoriteClub);
        this.favoriteClub = favoriteClub;
    }

    public LocalDate _persistence_get_startDate() {
        _persistence_checkFetched("startDate");
        return this.startDate;
    }

    // Changes startDate alone; renewDate, expirationDate and startDateAsDate keep their values.
    public void _persistence_set_startDate(LocalDate startDate) {
        _persistence_checkFetchedForSet("startDate");
        _persistence_propertyChange("startDate", this.startDate, startDate);
        this.startDate = startDate;
    }

    public LocalDate _persistence_get_birthday() {
        _persistence_checkFetched("birthday");
        return this.birthday;
    }

    // A null birthday is allowed and makes the duplicate query skip the birthday filter for this
    // player.
    public void _persistence_set_birthday(LocalDate birthday) {
        _persistence_checkFetchedForSet("birthday");
        _persistence_propertyChange("birthday", this.birthday, birthday);
        this.birthday = birthday;
    }

    public String _persistence_get_lastName() {
        _persistence_checkFetched("lastName");
        return this.lastName;
    }

    public void _persistence_set_lastName(String lastName) {
        _persistence_checkFetchedForSet("lastName");
        _persistence_propertyChange("lastName", this.lastName, lastName);
        this.lastName = lastName;
    }

    public Sponsor _persistence_get_sponsor() {
        _persistence_checkFetched("sponsor");
        return this.sponsor;
    }

    public void _persistence_set_sponsor(Sponsor sponsor) {
        _persistence_checkFetchedForSet("sponsor");
        _persistence_propertyChange("sponsor", this.sponsor, sponsor);
        this.sponsor = sponsor;
    }

    public Integer _persistence_get_code() {
        _persistence_checkFetched("code");
        return this.code;
    }

    public void _persistence_set_code(Integer code) {
        _persistence_checkFetchedForSet("code");
        _persistence_propertyChange("code", this.code, code);
        this.code = code;
    }

    public Gender _persistence_get_gender() {
        _persistence_checkFetched("gender");
        return this.gender;
    }

    public void _persistence_set_gender(Gender gender) {
        _persistence_checkFetchedForSet("gender");
        _persistence_propertyChange("gender", this.gender, gender);
        this.gender = gender;
    }

    public String _persistence_get_suspendNotes() {
        _persistence_checkFetched("suspendNotes");
        return this.suspendNotes;
    }

    public void _persistence_set_suspendNotes(String suspendNotes) {
        _persistence_checkFetchedForSet("suspendNotes");
        _persistence_propertyChange("suspendNotes", this.suspendNotes, suspendNotes);
        this.suspendNotes = suspendNotes;
    }

    public Date _persistence_get_startDateAsDate() {
        _persistence_checkFetched("startDateAsDate");
        return this.startDateAsDate;
    }

    // Like renewDateAsDate, this value is not written to the START_DATE column.
    public void _persistence_set_startDateAsDate(Date startDateAsDate) {
        _persistence_checkFetchedForSet("startDateAsDate");
        _persistence_propertyChange("startDateAsDate", this.startDateAsDate, startDateAsDate);
        this.startDateAsDate = startDateAsDate;
    }

    public BigDecimal _persistence_get_credits() {
        _persistence_checkFetched("credits");
        return this.credits;
    }

    // No scale or sign check here; precision and not-null limits apply only at validation or
    // database write.
    public void _persistence_set_credits(BigDecimal credits) {
        _persistence_checkFetchedForSet("credits");
        _persistence_propertyChange("credits", this.credits, credits);
        this.credits = credits;
    }

    public String _persistence_get_street() {
        _persistence_checkFetched("street");
        return this.street;
    }

    public void _persistence_set_street(String street) {
        _persistence_checkFetchedForSet("street");
        _persistence_propertyChange("street", this.street, street);
        this.street = street;
    }

    public String _persistence_get_banNotes() {
        _persistence_checkFetched("banNotes");
        return this.banNotes;
    }

    public void _persistence_set_banNotes(String banNotes) {
        _persistence_checkFetchedForSet("banNotes");
        _persistence_propertyChange("banNotes", this.banNotes, banNotes);
        this.banNotes = banNotes;
    }

    public boolean _persistence_get_imported() {
        _persistence_checkFetched("imported");
        return this.imported;
    }

    // Boxed with new Boolean, so every call with a listener set produces an event.
    public void _persistence_set_imported(boolean imported) {
        _persistence_checkFetchedForSet("imported");
        _persistence_propertyChange("imported", new Boolean(this.imported), new Boolean(imported));
        this.imported = imported;
    }

    public String _persistence_get_nickname() {
        _persistence_checkFetched("nickname");
        return this.nickname;
    }

    public void _persistence_set_nickname(String nickname) {
        _persistence_checkFetchedForSet("nickname");
        _persistence_propertyChange("nickname", this.nickname, nickname);
        this.nickname = nickname;
    }

    public List _persistence_get_playLevels() {
        _persistence_checkFetched("playLevels");
        return this.playLevels;
    }

    // Takes a raw List, so the element type is not checked when the list is replaced.
    public void _persistence_set_playLevels(List playLevels) {
        _persistence_checkFetchedForSet("playLevels");
    _persistence_propertyChange("playLevels", this.playLevels, playLevels);
    this.playLevels = playLevels;
    }

    public List _persistence_get_playedGames() {
        _persistence_checkFetched("playedGames");
        return this.playedGames;
    }

    // Raw List like playLevels; the event compares the two list references.
    public void _persistence_set_playedGames(List playedGames) {
        _persistence_checkFetchedForSet("playedGames");
        _persistence_propertyChange("playedGames", this.playedGames, playedGames);
        this.playedGames = playedGames;
    }

    public Date _persistence_get_expirationDateAsDate() {
        _persistence_checkFetched("expirationDateAsDate");
        return this.expirationDateAsDate;
    }

    public void _persistence_set_expirationDateAsDate(Date expirationDateAsDate) {
        _persistence_checkFetchedForSet("expirationDateAsDate");
        _persistence_propertyChange("expirationDateAsDate", this.expirationDateAsDate, expirationDateAsDate);
        this.expirationDateAsDate = expirationDateAsDate;
    }

    public String _persistence_get_email() {
        _persistence_checkFetched("email");
        return this.email;
    }

    public void _persistence_set_email(String email) {
        _persistence_checkFetchedForSet("email");
        _persistence_propertyChange("email", this.email, email);
        this.email = email;
    }

    public LocalDate _persistence_get_expirationDate() {
        _persistence_checkFetched("expirationDate");
        return this.expirationDate;
    }

    // Keeps no link to renewDate; the one-year gap exists only in the constructor.
    public void _persistence_set_expirationDate(LocalDate expirationDate) {
        _persistence_checkFetchedForSet("expirationDate");
        _persistence_propertyChange("expirationDate", this.expirationDate, expirationDate);
        this.expirationDate = expirationDate;
    }

    public String _persistence_get_facebook() {
        _persistence_checkFetched("facebook");
        return this.facebook;
    }

    public void _persistence_set_facebook(String facebook) {
        _persistence_checkFetchedForSet("facebook");
        _persistence_propertyChange("facebook", this.facebook, facebook);
        this.facebook = facebook;
    }

    public List _persistence_get_leagueRanks() {
        _persistence_checkFetched("leagueRanks");
        return this.leagueRanks;
    }

    // Replaces the whole list; cascade rules then apply to whatever list is held when the entity
    // manager acts.
    public void _persistence_set_leagueRanks(List leagueRanks) {
        _persistence_checkFetchedForSet("leagueRanks");
        _persistence_propertyChange("leagueRanks", this.leagueRanks, leagueRanks);
        this.leagueRanks = leagueRanks;
    }

    public Team _persistence_get_team() {
        _persistence_checkFetched("team");
        return this.team;
    }

    public void _persistence_set_team(Team team) {
        _persistence_checkFetchedForSet("team");
        _persistence_propertyChange("team", this.team, team);
        this.team = team;
    }

    public String _persistence_get_picture() {
        _persistence_checkFetched("picture");
        return this.picture;
    }

    public void _persistence_set_picture(String picture) {
        _persistence_checkFetchedForSet("picture");
        _persistence_propertyChange("picture", this.picture, picture);
        this.picture = picture;
    }

    public Long _persistence_get_remoteId() {
        _persistence_checkFetched("remoteId");
        return this.remoteId;
    }

    // Accepts null and negative values; the non-null and non-negative rules are checked only by
    // validation.
    public void _persistence_set_remoteId(Long remoteId) {
        _persistence_checkFetchedForSet("remoteId");
        _persistence_propertyChange("remoteId", this.remoteId, remoteId);
        this.remoteId = remoteId;
    }

    public String _persistence_get_online() {
        _persistence_checkFetched("online");
        return this.online;
    }

    public void _persistence_set_online(String online) {
        _persistence_checkFetchedForSet("online");
        _persistence_propertyChange("online", this.online, online);
        this.online = online;
    }

    public String _persistence_get_location() {
        _persistence_checkFetched("location");
        return this.location;
    }

    public void _persistence_set_location(String location) {
        _persistence_checkFetchedForSet("location");
        _persistence_propertyChange("location", this.location, location);
        this.location = location;
    }

    // Reads the field after the fetch check; null is a normal value since the column is nullable.
    public DateTime _persistence_get_lastUpload() {
        _persistence_checkFetched("lastUpload");
        return this.lastUpload;
    }

    public void _persistence_set_lastUpload(DateTime lastUpload) {
        _persistence_checkFetchedForSet("lastUpload");
        _persistence_propertyChange("lastUpload", this.lastUpload, lastUpload);
        this.lastUpload = lastUpload;
    }

    public Integer _persistence_get_favoriteMonth() {
        _persistence_checkFetched("favoriteMonth");
        return this.favoriteMonth;
    }

    // Any Integer, including null, is accepted and reported to the listener.
    public void _persistence_set_favoriteMonth(Integer favoriteMonth) {
        _persistence_checkFetchedForSet("favoriteMonth");
        _persistence_propertyChange("favoriteMonth", this.favoriteMonth, favoriteMonth);
        this.favoriteMonth = favoriteMonth;
    }

    // Holds the session assigned from outside; _persistence_post_clone clears it on copies.
    @Override
    public Session _persistence_getSession() {
        return _persistence_session;
    }

    @Override
    public void _persistence_setSession(Session session) {
        this._persistence_session = session;
    }

    // Java-transient and hidden from Lombok's generated accessors, so Java serialization skips it
    // and JPA leaves it unmapped; the same holds for the other transient holders below.
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient Object _persistence_primaryKey;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient CacheKey _persistence_cacheKey;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient PropertyChangeListener _persistence_listener;
    // Not Java-transient, so @Transient keeps it out of the mapping and @XmlTransient keeps it out
    // of XML binding.
    @Transient
    @XmlTransient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected FetchGroup _persistence_fetchGroup;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient Session _persistence_session;
    // Raw List of relationship data, set and read only through _persistence_setRelationships and
    // _persistence_getRelationships.
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient List _persistence_relationshipInfo;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient Link _persistence_href;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected transient ItemLinks _persistence_links;
    // Returns the list stored by _persistence_setRelationships, or null before any call.
    @Override
    public List _persistence_getRelationships() {

        return this._persistence_relationshipInfo;

    }

    @Override
    public void _persistence_setRelationships(List list) {

        this._persistence_relationshipInfo = list;

    }

    // The link is held unchanged; nothing here builds or checks it.
    @Override
    public Link _persistence_getHref() {

        return this._persistence_href;

    }

    @Override
    public void _persistence_setHref(Link link) {

        this._persistence_href = link;

    }

    // Returns the ItemLinks stored by _persistence_setLinks, or null before any call.
    @Override
    public ItemLinks _persistence_getLinks() {

        return this._persistence_links;

    }

    @Override
    public void _persistence_setLinks(ItemLinks itemLinks) {

        // A plain assignment that accepts null; a later _persistence_getLinks returns exactly this
        // object.
        this._persistence_links = itemLinks;

    }
}
