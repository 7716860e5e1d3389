/*
 * Defines League, a JPA entity managed by EclipseLink, holding a name, status, date range, poster,
 * provision settings, a validated points formula, team and display options, a standings layout and
 * its tournaments. Every public getter and setter goes through a matching
 * _persistence_get_/_persistence_set_ method instead of the field. Those methods first check the
 * current fetch group, and setters also report the old and new value to any registered
 * PropertyChangeListener before assigning. EclipseLink can instead read and write fields by
 * attribute name through _persistence_get and _persistence_set, which skip both steps. Equality
 * and hashing rest only on id, and cloning pairs a shallow Object.clone with
 * _persistence_post_clone to clear per-instance tracking state.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import javax.persistence.Transient;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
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
 * The EclipseLink interfaces let the persistence layer hold this object's primary key, cache key,
 * session, fetch group, change listener and REST links in the transient _persistence_ fields
 * below, and reach attributes by name without reflection.
 */
@Entity
@XmlRootElement
public class League implements Cloneable, PersistenceWeaved, PersistenceEntity,
        PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups,
        ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest
{
    
    private static final String DEFAULT_FORMULA = "num+re-pos+1";
    
    /**
     * IDENTITY generation means the database assigns the key on insert; the constructors still put
     * 0 here, so an unsaved League has id 0, not null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY) @Basic(optional = false)
    private Long id;
    
    /**
     * Excluded from JSON; must be non-null and at least 0, and all constructors start it at 0.
     */
    @JsonIgnore @Min(0L) @NotNull @Basic(optional = false)
    @Column(name = "REMOTE_ID")
    private Long remoteId;
    
    @Column(name = "REMOTE_HIDDEN")
    private boolean remoteHidden;
    
    @JsonIgnore @NotNull @Basic(optional = false)
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;
    
    @JsonIgnore
    @Column(name = "LAST_UPLOAD")
    private DateTime lastUpload;
    
    /**
     * Between 3 and 255 characters and non-null when validated; the no-argument constructor leaves
     * it null, so a name must be set before validation passes.
     */
    @Size(min = 3, max = 255) @NotNull @Basic(optional = false)
    private String name;
    
    /**
     * Stored by constant name (EnumType.STRING), so renaming a Status constant would stop existing
     * rows from mapping back; constructors start at active.
     */
    @Enumerated(EnumType.STRING) @NotNull @Basic(optional = false)
    private Status status;
    
    @Column(name = "START_DATE")
    private LocalDate startDate;
    
    @Column(name = "END_DATE")
    private LocalDate endDate;
    
    @Size(max = 255)
    private String poster;
    
    @Column(name = "POSTER_UPLOADED") @NotNull @Basic(optional = false)
    private boolean posterUploaded;
    
    /**
     * The provision flags use Boolean wrappers, so unlike the primitive flags they can hold null,
     * and the constructors leave them null.
     */
    private Boolean provision;
    
    @Column(name = "PROVISION_AO")
    private Boolean provisionFromAddOn;
    
    @Column(name = "PROVISION_DC")
    private Boolean provisionFromDoubleChance;
    
    @Column(name = "PROVISION_RB")
    private Boolean provisionFromRebuy;
    
    @Column(name = "PROVISION_VALUE", precision = 10, scale = 2) @Min(0L) @NotNull @Basic(optional = false)
    private BigDecimal provisionValue;
    
    @Column(name = "PROVISION_PERCENT", precision = 5, scale = 4) @Min(0l) @Max(1l) @NotNull
    private BigDecimal provisionPercent;
    
    @Column(name = "RESIDUAL_PROVISION", precision = 10, scale = 2) @Min(0L)
    private BigDecimal residualProvision;
    
    /**
     * The pattern accepts a string only if the whole of it splits into single characters from the
     * bracket class (digits, dot, parentheses, operators, comma, space, tab) or the listed word
     * tokens; for example "num+re-pos+1" splits into num, +, re, -, pos, +, 1, while any unlisted
     * word fails. Length is capped at 1024.
     */
    @Column(name = "PT_FORMULA") @NotNull @Basic(optional = false)
    @Size(max = 1024)
    @Pattern(regexp = "^([0-9.()+\\-*^/%<>=!&|, \\t]|if|abs|acos|asin|atan|cbrt|ceil|cos|cosh|exp|floor|log|log10|log2|sin|sinh|sqrt|tan|tanh|ao|aof|aon|bb|bnt|buy|cash|cpt|dc|dcf|dcn|ent|fee|itm|multi|num|pos|prz|pt|rb|rbf|rbn|re|sb|time|tln|top|xbuy|xfee|xpt|xao|xaof|xaop|xdc|xdcf|xdcp|xrb|xrbf|xrbp)+$")
    private String pointsFormula;
    
    @Column(name = "HIDE_NAMES") @NotNull @Basic(optional = false)
    private boolean hideNames;
    
    /**
     * Must be at least 0; constructors start it at 0.
     */
    @Column(name = "TOP_RES") @Min(0L) @NotNull @Basic(optional = false)
    private int topResults;
    
    @Column(name = "TEAM_EN") @NotNull @Basic(optional = false)
    private boolean teamEnabled;
    
    /**
     * Must be at least 0; constructors start it at 0 alongside teamEnabled false.
     */
    @Column(name = "TEAM_MIN") @Min(0L) @NotNull @Basic(optional = false)
    private int teamMinSize;
    
    /**
     * Required many-to-one join on STANDINGS_LAYOUT; no constructor sets it, so callers must
     * assign a layout before the entity validates or is saved.
     */
    @JsonIgnore
    @JoinColumn(name = "STANDINGS_LAYOUT", referencedColumnName = "ID") @ManyToOne(optional = false) @NotNull
    private StandingsLayout standingsLayout;
    
    /**
     * The owning side is LeagueTournament.league1 (mappedBy), so the foreign key follows that
     * field; cascade ALL with orphanRemoval means removing an element from this list deletes that
     * tournament. The startTime DESC order applies when the list is loaded from the database, not
     * to elements added in memory.
     */
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "league1", orphanRemoval = true)
    @OrderBy(value = "startTime DESC")
    private List<LeagueTournament> leagueTournaments;

    static final long serialVersionUID = -5101502220688651164L;
    /**
     * The persistence-layer slots below are Java-transient, so they are not carried through Java
     * serialization; each is read and written only through its _persistence_ accessor pair.
     */
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;
    protected transient PropertyChangeListener _persistence_listener;
    @Transient @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;

    /**
     * Sets every non-null-validated field except standingsLayout, so a new League passes the bean
     * constraints once a layout (and, for the no-argument form, a name) is supplied. Fields are
     * assigned directly, so no change events fire during construction.
     */
    public League(Long id, String name) {
        this.id = id;
        this.remoteId = 0l;
        this.remoteHidden = false;
        this.lastUpdate = DateTime.now();
        this.name = name;
        this.status = Status.active;
        this.provisionValue = BigDecimal.ZERO;
        this.provisionPercent = BigDecimal.ZERO;
        this.pointsFormula = DEFAULT_FORMULA;
        this.hideNames = false;
        this.topResults = 0;
        this.teamEnabled = false;
        this.teamMinSize = 0;
        // Starts with a mutable empty list so addLeagueTournament works on an unsaved League.
        this.leagueTournaments = new ArrayList<LeagueTournament>();
    }

    /**
     * Delegates with id 0, so two Leagues built this way compare equal under equals until the
     * database assigns ids.
     */
    public League(String name) {
        this(0l, name);
    }

    /**
     * Used by _persistence_new; gives id 0 and a null name.
     */
    public League() {
        this(0l, null);
    }

    /**
     * Appends then links the tournament back to this League, so both sides of the one-to-many
     * agree before persisting. There is no duplicate check: adding the same tournament twice puts
     * it in the list twice. A null argument fails on getLeague1 after the add has already
     * happened.
     */
    public void addLeagueTournament(LeagueTournament leagueTournament) {
        getLeagueTournaments().add(leagueTournament);
        // Ensure bidirectional one-to-many consistency
        if (leagueTournament.getLeague1() == null || !leagueTournament.getLeague1().equals(this)) {
            leagueTournament.setLeague1(this);
        }
    }

    /**
     * Getters go through the matching _persistence_get_ method so an attribute outside the current
     * fetch group is handed to EclipseLink before its value is returned.
     */
    public Long getId() {
        return _persistence_get_id();
    }

    public Long getRemoteId() {
        return _persistence_get_remoteId();
    }

    public boolean isRemoteHidden() {
        return _persistence_get_remoteHidden();
    }

    public DateTime getLastUpdate() {
        return _persistence_get_lastUpdate();
    }

    public DateTime getLastUpload() {
        return _persistence_get_lastUpload();
    }

    public String getName() {
        return _persistence_get_name();
    }

    public Status getStatus() {
        return _persistence_get_status();
    }

    public LocalDate getStartDate() {
        return _persistence_get_startDate();
    }

    public LocalDate getEndDate() {
        return _persistence_get_endDate();
    }

    public String getPoster() {
        return _persistence_get_poster();
    }

    public boolean isPosterUploaded() {
        return _persistence_get_posterUploaded();
    }

    public Boolean getProvision() {
        return _persistence_get_provision();
    }

    public Boolean getProvisionFromAddOn() {
        return _persistence_get_provisionFromAddOn();
    }

    public Boolean getProvisionFromDoubleChance() {
        return _persistence_get_provisionFromDoubleChance();
    }

    public Boolean getProvisionFromRebuy() {
        return _persistence_get_provisionFromRebuy();
    }

    public BigDecimal getProvisionValue() {
        return _persistence_get_provisionValue();
    }

    public BigDecimal getProvisionPercent() {
        return _persistence_get_provisionPercent();
    }

    public BigDecimal getResidualProvision() {
        return _persistence_get_residualProvision();
    }

    public String getPointsFormula() {
        return _persistence_get_pointsFormula();
    }

    public boolean isHideNames() {
        return _persistence_get_hideNames();
    }

    public int getTopResults() {
        return _persistence_get_topResults();
    }

    public boolean isTeamEnabled() {
        return _persistence_get_teamEnabled();
    }

    public int getTeamMinSize() {
        return _persistence_get_teamMinSize();
    }

    public StandingsLayout getStandingsLayout() {
        return _persistence_get_standingsLayout();
    }

    public List<LeagueTournament> getLeagueTournaments() {
        return _persistence_get_leagueTournaments();
    }

    /**
     * Setters go through the matching _persistence_set_ method, which checks the fetch group and
     * notifies the change listener before storing the new value.
     */
    public void setId(Long id) {
        _persistence_set_id(id);
    }

    @JsonIgnore
    public void setRemoteId(Long remoteId) {
        _persistence_set_remoteId(remoteId);
    }

    public void setRemoteHidden(boolean remoteHidden) {
        _persistence_set_remoteHidden(remoteHidden);
    }

    @JsonIgnore
    public void setLastUpdate(DateTime lastUpdate) {
        _persistence_set_lastUpdate(lastUpdate);
    }

    @JsonIgnore
    public void setLastUpload(DateTime lastUpload) {
        _persistence_set_lastUpload(lastUpload);
    }

    public void setName(String name) {
        _persistence_set_name(name);
    }

    public void setStatus(Status status) {
        _persistence_set_status(status);
    }

    public void setStartDate(LocalDate startDate) {
        _persistence_set_startDate(startDate);
    }

    public void setEndDate(LocalDate endDate) {
        _persistence_set_endDate(endDate);
    }

    public void setPoster(String poster) {
        _persistence_set_poster(poster);
    }

    public void setPosterUploaded(boolean posterUploaded) {
        _persistence_set_posterUploaded(posterUploaded);
    }

    public void setProvision(Boolean provision) {
        _persistence_set_provision(provision);
    }

    public void setProvisionFromAddOn(Boolean provisionFromAddOn) {
        _persistence_set_provisionFromAddOn(provisionFromAddOn);
    }

    public void setProvisionFromDoubleChance(Boolean provisionFromDoubleChance) {
        _persistence_set_provisionFromDoubleChance(provisionFromDoubleChance);
    }

    public void setProvisionFromRebuy(Boolean provisionFromRebuy) {
        _persistence_set_provisionFromRebuy(provisionFromRebuy);
    }

    public void setProvisionValue(BigDecimal provisionValue) {
        _persistence_set_provisionValue(provisionValue);
    }

    public void setProvisionPercent(BigDecimal provisionPercent) {
        _persistence_set_provisionPercent(provisionPercent);
    }

    public void setResidualProvision(BigDecimal residualProvision) {
        _persistence_set_residualProvision(residualProvision);
    }

    public void setPointsFormula(String pointsFormula) {
        _persistence_set_pointsFormula(pointsFormula);
    }

    public void setHideNames(boolean hideNames) {
        _persistence_set_hideNames(hideNames);
    }

    public void setTopResults(int topResults) {
        _persistence_set_topResults(topResults);
    }

    public void setTeamEnabled(boolean teamEnabled) {
        _persistence_set_teamEnabled(teamEnabled);
    }

    public void setTeamMinSize(int teamMinSize) {
        _persistence_set_teamMinSize(teamMinSize);
    }

    @JsonIgnore
    public void setStandingsLayout(StandingsLayout standingsLayout) {
        _persistence_set_standingsLayout(standingsLayout);
    }

    @JsonIgnore
    public void setLeagueTournaments(List<LeagueTournament> leagueTournaments) {
        _persistence_set_leagueTournaments(leagueTournaments);
    }

    /**
     * Reads the name through getName, so the fetch-group check runs here too.
     */
    @Override
    public String toString() {
        return "League(name=" + getName() + ")";
    }

    /**
     * Equality depends only on id: two Leagues with the same id are equal whatever their other
     * fields, and two unsaved Leagues both holding id 0 are equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof League)) {
            return false;
        }
        League other = (League) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain League, keeping
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisId = getId();
        Object otherId = other.getId();
        // Null ids match only each other; otherwise Long.equals compares the values.
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof League;
    }

    /**
     * Matches equals by hashing only id: with id 0 the result is 1*59 + Long.hashCode(0) = 59, and
     * with a null id it is 59 + 43 = 102. A League whose id changes after it is placed in a
     * hash-based set or map will no longer be found there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object id = getId();
        result = result * PRIME + (id == null ? 43 : id.hashCode());
        return result;
    }

    /**
     * Run on a clone after _persistence_shallow_clone: it clears the listener, fetch group,
     * session and primary key so the copy does not share tracking state with the original, while
     * the cache key, relationships, links and refresh flag are left as copied.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone copies every field by reference, so the clone shares the same leagueTournaments
     * list and StandingsLayout. Cloneable is implemented, so clone does not throw
     * CloneNotSupportedException here.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable tmpThrowable) {
            // rethrow passes any Throwable through unwrapped, including checked ones, without this
            // method declaring them.
            throw rethrow(tmpThrowable);
        }
    }

    /**
     * The primary-key slot is separate from the id field; only the persistence layer sets it, and
     * _persistence_post_clone clears it.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }

    public CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey key) {
        this._persistence_cacheKey = key;
    }

    /**
     * The argument is unused; the result is a League from the no-argument constructor, with id 0,
     * a null name and the other defaults.
     */
    public Object _persistence_new(PersistenceObject entity) {
        return new League();
    }

    /**
     * Returns the raw field with no fetch check and no listener call; primitive fields come back
     * boxed. Any other attribute name returns null.
     */
    public Object _persistence_get(String attributeName) {
        // Names are compared with ==, so only a String that is the same object as these literals
        // matches, such as an interned constant; an equal but separately built String falls
        // through to null here and to a no-op in _persistence_set.
        if (attributeName == "posterUploaded") {
            return Boolean.valueOf(this.posterUploaded);
        } else if (attributeName == "residualProvision") {
            return this.residualProvision;
        } else if (attributeName == "endDate") {
            return this.endDate;
        } else if (attributeName == "provisionPercent") {
            return this.provisionPercent;
        } else if (attributeName == "hideNames") {
            return Boolean.valueOf(this.hideNames);
        } else if (attributeName == "provisionFromRebuy") {
            return this.provisionFromRebuy;
        } else if (attributeName == "provisionFromAddOn") {
            return this.provisionFromAddOn;
        } else if (attributeName == "teamEnabled") {
            return Boolean.valueOf(this.teamEnabled);
        } else if (attributeName == "id") {
            return this.id;
        } else if (attributeName == "leagueTournaments") {
            return this.leagueTournaments;
        } else if (attributeName == "teamMinSize") {
            return Integer.valueOf(this.teamMinSize);
        } else if (attributeName == "standingsLayout") {
            return this.standingsLayout;
        } else if (attributeName == "provisionValue") {
            return this.provisionValue;
        } else if (attributeName == "provisionFromDoubleChance") {
            return this.provisionFromDoubleChance;
        } else if (attributeName == "remoteHidden") {
            return Boolean.valueOf(this.remoteHidden);
        } else if (attributeName == "remoteId") {
            return this.remoteId;
        } else if (attributeName == "pointsFormula") {
            return this.pointsFormula;
        } else if (attributeName == "provision") {
            return this.provision;
        } else if (attributeName == "lastUpdate") {
            return this.lastUpdate;
        } else if (attributeName == "name") {
            return this.name;
        } else if (attributeName == "lastUpload") {
            return this.lastUpload;
        } else if (attributeName == "topResults") {
            return Integer.valueOf(this.topResults);
        } else if (attributeName == "poster") {
            return this.poster;
        } else if (attributeName == "startDate") {
            return this.startDate;
        } else if (attributeName == "status") {
            return this.status;
        }
        return null;
    }

    /**
     * Writes the raw field by attribute name with no fetch check and no change event; an unknown
     * name is silently ignored. A value of the wrong type throws ClassCastException.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "posterUploaded") {
            // Primitive fields are unboxed, so passing null for posterUploaded, hideNames,
            // teamEnabled, teamMinSize, remoteHidden or topResults throws NullPointerException.
            this.posterUploaded = ((Boolean)value).booleanValue();
            return;
        } else if (attributeName == "residualProvision") {
            this.residualProvision = ((BigDecimal)value);
            return;
        } else if (attributeName == "endDate") {
            this.endDate = ((LocalDate)value);
            return;
        } else if (attributeName == "provisionPercent") {
            this.provisionPercent = ((BigDecimal)value);
            return;
        } else if (attributeName == "hideNames") {
            this.hideNames = ((Boolean)value).booleanValue();
            return;
        } else if (attributeName == "provisionFromRebuy") {
            this.provisionFromRebuy = ((Boolean)value);
            return;
        } else if (attributeName == "provisionFromAddOn") {
            this.provisionFromAddOn = ((Boolean)value);
            return;
        } else if (attributeName == "teamEnabled") {
            this.teamEnabled = ((Boolean)value).booleanValue();
            return;
        } else if (attributeName == "id") {
            this.id = ((Long)value);
            return;
        } else if (attributeName == "leagueTournaments") {
            // The list is stored as given, not copied, so later changes to the caller's list show
            // up here.
            this.leagueTournaments = ((java.util.List)value);
            return;
        } else if (attributeName == "teamMinSize") {
            this.teamMinSize = ((Integer)value).intValue();
            return;
        } else if (attributeName == "standingsLayout") {
            this.standingsLayout = ((StandingsLayout)value);
            return;
        } else if (attributeName == "provisionValue") {
            this.provisionValue = ((BigDecimal)value);
            return;
        } else if (attributeName == "provisionFromDoubleChance") {
            this.provisionFromDoubleChance = ((Boolean)value);
            return;
        } else if (attributeName == "remoteHidden") {
            this.remoteHidden = ((Boolean)value).booleanValue();
            return;
        } else if (attributeName == "remoteId") {
            this.remoteId = ((Long)value);
            return;
        } else if (attributeName == "pointsFormula") {
            this.pointsFormula = ((String)value);
            return;
        } else if (attributeName == "provision") {
            this.provision = ((Boolean)value);
            return;
        } else if (attributeName == "lastUpdate") {
            this.lastUpdate = ((DateTime)value);
            return;
        } else if (attributeName == "name") {
            this.name = ((String)value);
            return;
        } else if (attributeName == "lastUpload") {
            this.lastUpload = ((DateTime)value);
            return;
        } else if (attributeName == "topResults") {
            this.topResults = ((Integer)value).intValue();
            return;
        } else if (attributeName == "poster") {
            this.poster = ((String)value);
            return;
        } else if (attributeName == "startDate") {
            this.startDate = ((LocalDate)value);
            return;
        } else if (attributeName == "status") {
            this.status = ((League.Status)value);
            return;
        }
    }

    /**
     * Each _persistence_get_ method runs the fetch check for its own attribute name and then
     * returns the field; the public getters are its only callers in this class.
     */
    public boolean _persistence_get_posterUploaded() {
        this._persistence_checkFetched("posterUploaded");
        return this.posterUploaded;
    }

    /**
     * Each _persistence_set_ method runs in this order: fetch check for set, change event with the
     * old and new value, then assignment, so the listener sees the old value while the field still
     * holds it.
     */
    public void _persistence_set_posterUploaded(boolean posterUploaded) {
        this._persistence_checkFetchedForSet("posterUploaded");
        // The old and new values are boxed into new Boolean objects, which are never the same
        // reference, so the listener is notified even when the value does not change.
        this._persistence_propertyChange("posterUploaded", new Boolean(this.posterUploaded), new Boolean(posterUploaded));
        this.posterUploaded = posterUploaded;
    }

    public BigDecimal _persistence_get_residualProvision() {
        this._persistence_checkFetched("residualProvision");
        return this.residualProvision;
    }

    public void _persistence_set_residualProvision(BigDecimal residualProvision) {
        this._persistence_checkFetchedForSet("residualProvision");
        // Reference-typed setters pass the actual objects, so setting the same instance again
        // fires no event, while an equal but distinct BigDecimal does.
        this._persistence_propertyChange("residualProvision", this.residualProvision, residualProvision);
        this.residualProvision = residualProvision;
    }

    public LocalDate _persistence_get_endDate() {
        this._persistence_checkFetched("endDate");
        return this.endDate;
    }

    public void _persistence_set_endDate(LocalDate endDate) {
        this._persistence_checkFetchedForSet("endDate");
        this._persistence_propertyChange("endDate", this.endDate, endDate);
        this.endDate = endDate;
    }

    public BigDecimal _persistence_get_provisionPercent() {
        this._persistence_checkFetched("provisionPercent");
        return this.provisionPercent;
    }

    public void _persistence_set_provisionPercent(BigDecimal provisionPercent) {
        this._persistence_checkFetchedForSet("provisionPercent");
        this._persistence_propertyChange("provisionPercent", this.provisionPercent, provisionPercent);
        this.provisionPercent = provisionPercent;
    }

    public boolean _persistence_get_hideNames() {
        this._persistence_checkFetched("hideNames");
        return this.hideNames;
    }

    public void _persistence_set_hideNames(boolean hideNames) {
        this._persistence_checkFetchedForSet("hideNames");
        this._persistence_propertyChange("hideNames", new Boolean(this.hideNames), new Boolean(hideNames));
        this.hideNames = hideNames;
    }

    public Boolean _persistence_get_provisionFromRebuy() {
        this._persistence_checkFetched("provisionFromRebuy");
        return this.provisionFromRebuy;
    }

    public void _persistence_set_provisionFromRebuy(Boolean provisionFromRebuy) {
        this._persistence_checkFetchedForSet("provisionFromRebuy");
        this._persistence_propertyChange("provisionFromRebuy", this.provisionFromRebuy, provisionFromRebuy);
        this.provisionFromRebuy = provisionFromRebuy;
    }

    public Boolean _persistence_get_provisionFromAddOn() {
        this._persistence_checkFetched("provisionFromAddOn");
        return this.provisionFromAddOn;
    }

    public void _persistence_set_provisionFromAddOn(Boolean provisionFromAddOn) {
        this._persistence_checkFetchedForSet("provisionFromAddOn");
        this._persistence_propertyChange("provisionFromAddOn", this.provisionFromAddOn, provisionFromAddOn);
        this.provisionFromAddOn = provisionFromAddOn;
    }

    public boolean _persistence_get_teamEnabled() {
        this._persistence_checkFetched("teamEnabled");
        return this.teamEnabled;
    }

    public void _persistence_set_teamEnabled(boolean teamEnabled) {
        this._persistence_checkFetchedForSet("teamEnabled");
        this._persistence_propertyChange("teamEnabled", new Boolean(this.teamEnabled), new Boolean(teamEnabled));
        this.teamEnabled = teamEnabled;
    }

    public Long _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }

    public void _persistence_set_id(Long id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public java.util.List _persistence_get_leagueTournaments() {
        this._persistence_checkFetched("leagueTournaments");
        return this.leagueTournaments;
    }

    /**
     * The new list replaces the old one without copying, and the event carries both list
     * references.
     */
    public void _persistence_set_leagueTournaments(java.util.List leagueTournaments) {
        this._persistence_checkFetchedForSet("leagueTournaments");
        this._persistence_propertyChange("leagueTournaments", this.leagueTournaments, leagueTournaments);
        this.leagueTournaments = leagueTournaments;
    }

    public int _persistence_get_teamMinSize() {
        this._persistence_checkFetched("teamMinSize");
        return this.teamMinSize;
    }

    public void _persistence_set_teamMinSize(int teamMinSize) {
        this._persistence_checkFetchedForSet("teamMinSize");
        // As with the Boolean setters, two new Integer objects always differ by reference, so
        // setting 3 over 3 still notifies the listener.
        this._persistence_propertyChange("teamMinSize", new Integer(this.teamMinSize), new Integer(teamMinSize));
        this.teamMinSize = teamMinSize;
    }

    public StandingsLayout _persistence_get_standingsLayout() {
        this._persistence_checkFetched("standingsLayout");
        return this.standingsLayout;
    }

    public void _persistence_set_standingsLayout(StandingsLayout standingsLayout) {
        this._persistence_checkFetchedForSet("standingsLayout");
        this._persistence_propertyChange("standingsLayout", this.standingsLayout, standingsLayout);
        this.standingsLayout = standingsLayout;
    }

    public BigDecimal _persistence_get_provisionValue() {
        this._persistence_checkFetched("provisionValue");
        return this.provisionValue;
    }

    public void _persistence_set_provisionValue(BigDecimal provisionValue) {
        this._persistence_checkFetchedForSet("provisionValue");
        this._persistence_propertyChange("provisionValue", this.provisionValue, provisionValue);
        this.provisionValue = provisionValue;
    }

    public Boolean _persistence_get_provisionFromDoubleChance() {
        this._persistence_checkFetched("provisionFromDoubleChance");
        return this.provisionFromDoubleChance;
    }

    public void _persistence_set_provisionFromDoubleChance(Boolean provisionFromDoubleChance) {
        this._persistence_checkFetchedForSet("provisionFromDoubleChance");
        this._persistence_propertyChange("provisionFromDoubleChance", this.provisionFromDoubleChance, provisionFromDoubleChance);
        this.provisionFromDoubleChance = provisionFromDoubleChance;
    }

    public boolean _persistence_get_remoteHidden() {
        this._persistence_checkFetched("remoteHidden");
        return this.remoteHidden;
    }

    public void _persistence_set_remoteHidden(boolean remoteHidden) {
        this._persistence_checkFetchedForSet("remoteHidden");
        this._persistence_propertyChange("remoteHidden", new Boolean(this.remoteHidden), new Boolean(remoteHidden));
        this.remoteHidden = remoteHidden;
    }

    public Long _persistence_get_remoteId() {
        this._persistence_checkFetched("remoteId");
        return this.remoteId;
    }

    public void _persistence_set_remoteId(Long remoteId) {
        this._persistence_checkFetchedForSet("remoteId");
        this._persistence_propertyChange("remoteId", this.remoteId, remoteId);
        this.remoteId = remoteId;
    }

    public String _persistence_get_pointsFormula() {
        this._persistence_checkFetched("pointsFormula");
        return this.pointsFormula;
    }

    public void _persistence_set_pointsFormula(String pointsFormula) {
        this._persistence_checkFetchedForSet("pointsFormula");
        this._persistence_propertyChange("pointsFormula", this.pointsFormula, pointsFormula);
        this.pointsFormula = pointsFormula;
    }

    public Boolean _persistence_get_provision() {
        this._persistence_checkFetched("provision");
        return this.provision;
    }

    public void _persistence_set_provision(Boolean provision) {
        this._persistence_checkFetchedForSet("provision");
        this._persistence_propertyChange("provision", this.provision, provision);
        this.provision = provision;
    }

    public DateTime _persistence_get_lastUpdate() {
        this._persistence_checkFetched("lastUpdate");
        return this.lastUpdate;
    }

    public void _persistence_set_lastUpdate(DateTime lastUpdate) {
        this._persistence_checkFetchedForSet("lastUpdate");
        this._persistence_propertyChange("lastUpdate", this.lastUpdate, lastUpdate);
        this.lastUpdate = lastUpdate;
    }

    public String _persistence_get_name() {
        this._persistence_checkFetched("name");
        return this.name;
    }

    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        this._persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public DateTime _persistence_get_lastUpload() {
        this._persistence_checkFetched("lastUpload");
        return this.lastUpload;
    }

    public void _persistence_set_lastUpload(DateTime lastUpload) {
        this._persistence_checkFetchedForSet("lastUpload");
        this._persistence_propertyChange("lastUpload", this.lastUpload, lastUpload);
        this.lastUpload = lastUpload;
    }

    public int _persistence_get_topResults() {
        this._persistence_checkFetched("topResults");
        return this.topResults;
    }

    public void _persistence_set_topResults(int topResults) {
        this._persistence_checkFetchedForSet("topResults");
        this._persistence_propertyChange("topResults", new Integer(this.topResults), new Integer(topResults));
        this.topResults = topResults;
    }

    public String _persistence_get_poster() {
        this._persistence_checkFetched("poster");
        return this.poster;
    }

    public void _persistence_set_poster(String poster) {
        this._persistence_checkFetchedForSet("poster");
        this._persistence_propertyChange("poster", this.poster, poster);
        this.poster = poster;
    }

    public LocalDate _persistence_get_startDate() {
        this._persistence_checkFetched("startDate");
        return this.startDate;
    }

    public void _persistence_set_startDate(LocalDate startDate) {
        this._persistence_checkFetchedForSet("startDate");
        this._persistence_propertyChange("startDate", this.startDate, startDate);
        this.startDate = startDate;
    }

    public League.Status _persistence_get_status() {
        this._persistence_checkFetched("status");
        return this.status;
    }

    public void _persistence_set_status(League.Status status) {
        this._persistence_checkFetchedForSet("status");
        this._persistence_propertyChange("status", this.status, status);
        this.status = status;
    }

    /**
     * The listener is set by the persistence layer; while it is null no change events are raised,
     * and _persistence_post_clone clears it on copies.
     */
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Shared by every _persistence_set_ method; it builds a PropertyChangeEvent with this League
     * as source.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        // The comparison is by reference, not equals, so it skips only when the same object (or
        // both null) is passed as old and new.
        if ((this._persistence_listener != null) && (oldValue != newValue)) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return this._persistence_session;
    }

    public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        this._persistence_session = session;
    }

    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * With no fetch group every attribute counts as fetched, which is the case for a new League
     * and for a clone after _persistence_post_clone.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
    }

    /**
     * Used by every _persistence_get_ method; when the attribute lies outside the fetch group it
     * calls EntityManagerImpl.processUnfetchedAttribute before the field is read.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * Used by every _persistence_set_ method; the set variant calls
     * EntityManagerImpl.processUnfetchedAttributeForSet, so an attribute outside the fetch group
     * is handled before being overwritten.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Relationship info, href and links are plain slots for the REST layer; nothing else in this
     * class reads them.
     */
    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        this._persistence_relationshipInfo = relationships;
    }

    public Link _persistence_getHref() {
        return this._persistence_href;
    }

    public void _persistence_setHref(Link href) {
        this._persistence_href = href;
    }

    public ItemLinks _persistence_getLinks() {
        return this._persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        this._persistence_links = links;
    }

    /**
     * T is erased at runtime, so the cast does nothing and the original Throwable is thrown as is;
     * the RuntimeException return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw ((T)t);
    }
    /**
     * Published to XML under the type name LeagueStatus; constants are stored in the database by
     * name, so their spelling must stay stable.
     */
    @XmlType(name="LeagueStatus")
    public static enum Status
    {
        active, 
        ended;
    }
}
