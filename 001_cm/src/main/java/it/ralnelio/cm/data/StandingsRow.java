/*
 * Maps one row of the PERFORMANCE_RANK table, identified by a composite key built from a day id
 * and a performance id, holding seat placement, points, add-on, rebuy, double-chance and knockout
 * counts, a knockout token amount and end-of-play level and time, plus lazy links to its Day and
 * Performance. Every public getter and setter goes through a matching _persistence_get_ or
 * _persistence_set_ method, which first checks whether the attribute is in the current fetch
 * group. Each setter also reports the old and new values to a property-change listener when one is
 * attached. The Day and Performance links live in value holders that their accessors keep in step
 * with the plain fields. The remaining methods store the identity, cache key, session, fetch group
 * and REST link state that the persistence provider keeps on the instance, and the clone support
 * clears that state on copies.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.joda.time.DateTime;

/**
 * Persisted as an entity and marshalled as an XML root element; the implemented interfaces are
 * what let the persistence provider read and write the tracking state declared further down.
 */
@Entity
@Table(name = "PERFORMANCE_RANK")
@XmlRootElement
public class StandingsRow implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    static final long serialVersionUID = 8497559247777785435L;
    /**
     * Composite identity made from the day and performance ids (see the two-argument constructor);
     * equals and hashCode depend on this value alone.
     */
    @EmbeddedId
    protected StandingsRowPK pk;

    /**
     * Must be present and non-negative; the two-argument constructor starts it at 0, and JSON
     * serialization leaves it out.
     */
    @NotNull
    @Min(0)
    @Column(name = "REMOTE_ID")
    @Basic(optional = false)
    @JsonIgnore
    private Long remoteId;
    /**
     * Optional seat table number; when set, bean validation requires it to be at least 1, and null
     * is allowed.
     */
    @Column(name = "SEAT_TABLE")
    @Min(1)
    private Integer table;
    /**
     * Optional seat position within the table; like table, it may be null and otherwise must be 1
     * or more.
     */
    @Column(name = "SEAT_POS")
    @Min(1)
    private Integer position;
    @NotNull
    @Min(0)
    @Basic(optional = false)
    private int points;
    /**
     * Stamped with the current time by the two-argument constructor; it is hidden from JSON.
     */
    @NotNull
    @Column(name = "LAST_POINTS_UPDATE")
    @Basic(optional = false)
    @JsonIgnore
    private DateTime lastPointsUpdate;
    @NotNull
    @Min(0)
    @Column(name = "AO_COUNT")
    @Basic(optional = false)
    private int addOnCount;
    @NotNull
    @Min(0)
    @Column(name = "RB_COUNT")
    @Basic(optional = false)
    private int rebuyCount;
    @NotNull
    @Min(0)
    @Column(name = "DC_COUNT")
    @Basic(optional = false)
    private int doubleChanceCount;
    @NotNull
    @Min(0)
    @Column(name = "KO_COUNT")
    @Basic(optional = false)
    private int knockoutCount;
    /**
     * Stored with precision 10 and scale 2, so at most 8 digits fit before the decimal point, for
     * example 12345678.99.
     */
    @NotNull
    @Min(0)
    @Column(name = "KO_TOKEN", precision = 10, scale = 2)
    @Basic(optional = false)
    private BigDecimal knockoutToken;
    @NotNull
    @Basic(optional = false)
    private boolean timeliness;
    @NotNull
    @Column(name = "REENTRY")
    @Basic(optional = false)
    private boolean reEntry;
    /**
     * Nullable, unlike endLevelSeconds, which is a primitive and therefore always holds a number
     * (0 by default).
     */
    @Column(name = "END_LEVEL")
    private Integer endLevel;
    @NotNull
    @Min(0)
    @Column(name = "END_LEVEL_SECONDS")
    @Basic(optional = false)
    private int endLevelSeconds;
   
    @Column(name = "END_TIME")
    private DateTime endTime;

    
    /**
     * Marked insertable=false and updatable=false, so this association never writes the DAY
     * column; the relationship is only read, and it loads lazily through _persistence_day_vh.
     */
    @JoinColumn(name = "DAY", referencedColumnName = "ID",
            insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JsonIgnore
    private Day day;
    /**
     * Read-only in the same way as day: the PERFORMANCE column is not written from this field, and
     * the object is fetched lazily through _persistence_performance_vh.
     */
    @JoinColumn(name = "PERFORMANCE", referencedColumnName = "ID",
            insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JsonIgnore
    private Performance performance;

    /**
     * Builds the key from the two ids and assigns the fields directly rather than through the
     * setters, so no fetch-group check or change event happens here; knockoutToken, endLevel,
     * endTime and the links are left null.
     */
    public StandingsRow(long dayPK, long performancePK) {
        this.pk = new StandingsRowPK(dayPK, performancePK);
        this.remoteId = 0L;
        this.lastPointsUpdate = DateTime.now();
        this.addOnCount = 0;
        this.rebuyCount = 0;
        this.doubleChanceCount = 0;
    }

    /**
     * Shows only the key, so printing a row never touches the lazy day or performance links.
     */
    @Override
    public String toString() {
        return "StandingsRow(pk=" + this.getPk() + ")";
    }

    /**
     * Equality is decided by pk alone: two rows with equal keys are equal even if their points or
     * counts differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StandingsRow)) {
            return false;
        }
        final StandingsRow other = (StandingsRow) o;
        // The reverse canEqual check lets a subclass that overrides canEqual refuse equality with
        // a plain StandingsRow, which keeps the relation symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$pk = this.getPk();
        final Object other$pk = other.getPk();
        // Two null keys count as equal; a null key against a non-null key does not.
        if (this$pk == null ? other$pk != null : !this$pk.equals(other$pk)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof StandingsRow;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $pk = this.getPk();
        // Worked example: with a null pk the result is 1 * 59 + 43 = 102; otherwise it is 59 plus
        // the key's hash code.
        result = result * PRIME + ($pk == null ? 43 : $pk.hashCode());
        return result;
    }

    /**
     * Each public getter delegates to its _persistence_get_ counterpart, so reading an attribute
     * outside the loaded fetch group goes through the unfetched-attribute handling first.
     */
    public StandingsRowPK getPk() {
        return this._persistence_get_pk();
    }

    public Long getRemoteId() {
        return this._persistence_get_remoteId();
    }

    public Integer getTable() {
        return this._persistence_get_table();
    }

    public Integer getPosition() {
        return this._persistence_get_position();
    }

    public int getPoints() {
        return this._persistence_get_points();
    }

    public DateTime getLastPointsUpdate() {
        return this._persistence_get_lastPointsUpdate();
    }

    public int getAddOnCount() {
        return this._persistence_get_addOnCount();
    }

    public int getRebuyCount() {
        return this._persistence_get_rebuyCount();
    }

    public int getDoubleChanceCount() {
        return this._persistence_get_doubleChanceCount();
    }

    public int getKnockoutCount() {
        return this._persistence_get_knockoutCount();
    }

    public BigDecimal getKnockoutToken() {
        return this._persistence_get_knockoutToken();
    }

    public boolean isTimeliness() {
        return this._persistence_get_timeliness();
    }

    public boolean isReEntry() {
        return this._persistence_get_reEntry();
    }

    public Integer getEndLevel() {
        return this._persistence_get_endLevel();
    }

    public int getEndLevelSeconds() {
        return this._persistence_get_endLevelSeconds();
    }

    public DateTime getEndTime() {
        return this._persistence_get_endTime();
    }


    public Day getDay() {
        return this._persistence_get_day();
    }

    public Performance getPerformance() {
        return this._persistence_get_performance();
    }

    /**
     * Each public setter delegates to its _persistence_set_ counterpart, which checks the fetch
     * group, fires a change event and then stores the value.
     */
    public void setPk(StandingsRowPK pk) {
        this._persistence_set_pk(pk);
    }

    /**
     * Hidden from JSON, matching the field, so a JSON payload cannot set remoteId through this
     * setter.
     */
    @JsonIgnore
    public void setRemoteId(Long remoteId) {
        this._persistence_set_remoteId(remoteId);
    }

    public void setTable(Integer table) {
        this._persistence_set_table(table);
    }

    public void setPosition(Integer position) {
        this._persistence_set_position(position);
    }

    public void setPoints(int points) {
        this._persistence_set_points(points);
    }

    @JsonIgnore
    public void setLastPointsUpdate(DateTime lastPointsUpdate) {
        this._persistence_set_lastPointsUpdate(lastPointsUpdate);
    }

    public void setAddOnCount(int addOnCount) {
        this._persistence_set_addOnCount(addOnCount);
    }

    public void setRebuyCount(int rebuyCount) {
        this._persistence_set_rebuyCount(rebuyCount);
    }

    public void setDoubleChanceCount(int doubleChanceCount) {
        this._persistence_set_doubleChanceCount(doubleChanceCount);
    }

    public void setKnockoutCount(int knockoutCount) {
        this._persistence_set_knockoutCount(knockoutCount);
    }

    public void setKnockoutToken(BigDecimal knockoutToken) {
        this._persistence_set_knockoutToken(knockoutToken);
    }

    public void setTimeliness(boolean timeliness) {
        this._persistence_set_timeliness(timeliness);
    }

    public void setReEntry(boolean reEntry) {
        this._persistence_set_reEntry(reEntry);
    }

    public void setEndLevel(Integer endLevel) {
        this._persistence_set_endLevel(endLevel);
    }

    public void setEndLevelSeconds(int endLevelSeconds) {
        this._persistence_set_endLevelSeconds(endLevelSeconds);
    }

    public void setEndTime(DateTime endTime) {
        this._persistence_set_endTime(endTime);
    }

 
    /**
     * Hidden from JSON; the link is replaced by going through the day value holder, not by writing
     * the field alone.
     */
    @JsonIgnore
    public void setDay(Day day) {
        this._persistence_set_day(day);
    }

    @JsonIgnore
    public void setPerformance(Performance performance) {
        this._persistence_set_performance(performance);
    }

    /**
     * No-argument constructor, needed by JPA and JAXB; it leaves every field at its Java default.
     */
    public StandingsRow() {
    }
    /**
     * Runs on a copy produced by _persistence_shallow_clone, which shares every reference with its
     * source.
     */
    public Object _persistence_post_clone() {
        // Clones both value holders so that changing a link on the copy does not alter the
        // source's holder.
        if(this._persistence_performance_vh != null) {
            this._persistence_performance_vh = ((WeavedAttributeValueHolderInterface)this._persistence_performance_vh.clone());
        }
        if(this._persistence_day_vh != null) {
            this._persistence_day_vh = ((WeavedAttributeValueHolderInterface)this._persistence_day_vh.clone());
        }
        // Drops the listener, fetch group, session and cached key, so the copy reports no changes
        // to, and claims no identity from, the source's tracking context.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }
    /**
     * Uses Object.clone, which works because the class implements Cloneable; the result shares all
     * field references until _persistence_post_clone is run on it.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            // Any failure is rethrown unchanged without being wrapped; the throw keyword here only
            // satisfies the compiler, because rethrow itself never returns.
            throw rethrow(e);
        }
    }
    /**
     * Returns the key cached by the provider in _persistence_primaryKey, which is separate from
     * the pk field and is cleared on clones.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }
    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }
    /**
     * Holds the provider's cache entry for this instance; nothing else in this class reads it.
     */
    public CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }
    public void _persistence_setCacheKey(CacheKey key) {
        this._persistence_cacheKey = key;
    }
    /**
     * Gives back a new instance through the one-argument constructor; the argument's fields are
     * not copied into it.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new StandingsRow(original);
    }
    public StandingsRow(PersistenceObject original) {

    }
    /**
     * Lazy holder for performance. It is kept out of the JPA mapping and XML and created on first
     * access by _persistence_initialize_performance_vh.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_performance_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_day_vh;
    /**
     * Receives the events from _persistence_propertyChange; while it is null, setters change
     * fields silently.
     */
    transient protected PropertyChangeListener _persistence_listener;
    /**
     * Null means every attribute counts as fetched (see _persistence_isAttributeFetched).
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    /**
     * Stored and returned as a flag only; this class itself never acts on it.
     */
    transient protected boolean _persistence_shouldRefreshFetchGroup;

    /**
     * This and the following transient fields are excluded from Java serialization and from the
     * JPA mapping; they hold per-instance provider state only.
     */
    transient protected Session _persistence_session;
    /**
     * Relationship info, link and item links are kept here for REST-style exposure and are only
     * read back through their accessors.
     */
    transient protected List _persistence_relationshipInfo;
    transient protected Link _persistence_href;
    transient protected ItemLinks _persistence_links;
    transient protected Object _persistence_primaryKey;
    transient protected CacheKey _persistence_cacheKey;
    /**
     * Reads an attribute by name without any fetch-group check or value-holder access, so day and
     * performance return whatever the field currently holds; an unknown name yields null, and
     * primitives come back boxed.
     */
    public Object _persistence_get(String attributeName) {
        if(attributeName == "knockoutCount"){
            return knockoutCount;
        }
        if(attributeName == "reEntry"){
            return reEntry;
        }
        if(attributeName == "rebuyCount"){
            return rebuyCount;
        }
        if(attributeName == "addOnCount"){
            return addOnCount;
        }
        if(attributeName == "doubleChanceCount"){
            return doubleChanceCount;
        }
        if(attributeName == "endLevel"){
            return endLevel;
        }
        if(attributeName == "remoteId"){
            return remoteId;
        }
        if(attributeName == "points"){
            return points;
        }
        if(attributeName == "performance"){
            return performance;
        }
        if(attributeName == "endLevelSeconds"){
            return endLevelSeconds;
        }
        if(attributeName == "timeliness"){
            return timeliness;
        }
        if(attributeName == "lastPointsUpdate"){
            return lastPointsUpdate;
        }
        if(attributeName == "pk"){
            return pk;
        }
        if(attributeName == "position"){
            return position;
        }
        if(attributeName == "knockoutToken"){
            return knockoutToken;
        }
        if(attributeName == "endTime"){
            return endTime;
        }
        if(attributeName == "day"){
            return day;
        }
        if(attributeName == "table"){
            return table;
        }
        return null;
    }
    /**
     * Writes an attribute by name straight into the field, with no fetch check and no change
     * event. Each value must match the field's type: an Integer for int fields, a Boolean for
     * booleans, and a null value for a primitive field fails on unboxing. An unknown name is
     * ignored.
     */
    public void _persistence_set(String attributeName, Object value) {
        if(attributeName == "knockoutCount") {
            knockoutCount = (Integer)value;
            return;
        }
        if(attributeName == "reEntry") {
            reEntry = (Boolean)value;
            return;
        }
        if(attributeName == "rebuyCount") {
            rebuyCount = (Integer)value;
            return;
        }
        if(attributeName == "addOnCount") {
            addOnCount = (Integer)value;
            return;
        }
        if(attributeName == "doubleChanceCount") {
            doubleChanceCount = (Integer)value;
            return;
        }
        if(attributeName == "endLevel") {
            endLevel = (Integer)value;
            return;
        }
        if(attributeName == "remoteId") {
            remoteId = (Long)value;
            return;
        }
        if(attributeName == "points") {
            points = (Integer)value;
            return;
        }
        if(attributeName == "performance") {
            performance = (Performance)value;
            return;
        }
        if(attributeName == "endLevelSeconds") {
            endLevelSeconds = (Integer)value;
            return;
        }
        if(attributeName == "timeliness") {
            timeliness = (Boolean)value;
            return;
        }
        if(attributeName == "lastPointsUpdate") {
            lastPointsUpdate = (DateTime)value;
            return;
        }
        if(attributeName == "pk") {
            pk = (StandingsRowPK)value;
            return;
        }
        if(attributeName == "position") {
            position = (Integer)value;
            return;
        }
        if(attributeName == "knockoutToken") {
            knockoutToken = (BigDecimal)value;
            return;
        }
        if(attributeName == "endTime") {
            endTime = (DateTime)value;
            return;
        }
        if(attributeName == "day") {
            day = (Day)value;
            return;
        }
        if(attributeName == "table") {
            table = (Integer)value;
            return;
        }
    }
    /**
     * Each scalar attribute from here down follows the same pattern: the getter checks that the
     * attribute is fetched, then returns the field; the setter checks that it is fetched for
     * writing, reports old and new values, and only then assigns.
     */
    public int _persistence_get_knockoutCount() {
        this._persistence_checkFetched("knockoutCount");
        return knockoutCount;
    }
    public void _persistence_set_knockoutCount(int knockoutCount) {
        this._persistence_checkFetchedForSet("knockoutCount");
        // Both values are boxed into new Integer objects, which are always distinct references, so
        // the inequality test in _persistence_propertyChange passes and an event fires even when
        // the count is unchanged.
        this._persistence_propertyChange("knockoutCount", new Integer(this.knockoutCount), new Integer(knockoutCount));
        this.knockoutCount = knockoutCount;
    }
    public boolean _persistence_get_reEntry() {
        this._persistence_checkFetched("reEntry");
        return reEntry;
    }
    public void _persistence_set_reEntry(boolean reEntry) {
        this._persistence_checkFetchedForSet("reEntry");
        this._persistence_propertyChange("reEntry", new Boolean(this.reEntry), new Boolean(reEntry));
        this.reEntry = reEntry;
    }
    public int _persistence_get_rebuyCount() {
        this._persistence_checkFetched("rebuyCount");
        return rebuyCount;
    }
    public void _persistence_set_rebuyCount(int rebuyCount) {
        this._persistence_checkFetchedForSet("rebuyCount");
        this._persistence_propertyChange("rebuyCount", new Integer(this.rebuyCount), new Integer(rebuyCount));
        this.rebuyCount = rebuyCount;
    }
    public int _persistence_get_addOnCount() {
        this._persistence_checkFetched("addOnCount");
        return addOnCount;
    }
    public void _persistence_set_addOnCount(int addOnCount) {
        this._persistence_checkFetchedForSet("addOnCount");
        this._persistence_propertyChange("addOnCount", new Integer(this.addOnCount), new Integer(addOnCount));
        this.addOnCount = addOnCount;
    }
    public int _persistence_get_doubleChanceCount() {
        this._persistence_checkFetched("doubleChanceCount");
        return doubleChanceCount;
    }
    public void _persistence_set_doubleChanceCount(int doubleChanceCount) {
        this._persistence_checkFetchedForSet("doubleChanceCount");
        this._persistence_propertyChange("doubleChanceCount", new Integer(this.doubleChanceCount), new Integer(doubleChanceCount));
        this.doubleChanceCount = doubleChanceCount;
    }
    public Integer _persistence_get_endLevel() {
        this._persistence_checkFetched("endLevel");
        return endLevel;
    }
    /**
     * Reference-typed setters pass the stored objects directly, so no event fires when the same
     * Integer instance is set again, including null being replaced by null.
     */
    public void _persistence_set_endLevel(Integer endLevel) {
        this._persistence_checkFetchedForSet("endLevel");
        this._persistence_propertyChange("endLevel", this.endLevel, endLevel);
        this.endLevel = endLevel;
    }
    public Long _persistence_get_remoteId() {
        this._persistence_checkFetched("remoteId");
        return remoteId;
    }
    public void _persistence_set_remoteId(Long remoteId) {
        this._persistence_checkFetchedForSet("remoteId");
        this._persistence_propertyChange("remoteId", this.remoteId, remoteId);
        this.remoteId = remoteId;
    }
    public int _persistence_get_points() {
        this._persistence_checkFetched("points");
        return points;
    }
    public void _persistence_set_points(int points) {
        this._persistence_checkFetchedForSet("points");
        this._persistence_propertyChange("points", new Integer(this.points), new Integer(points));
        this.points = points;
    }
    /**
     * Creates the holder lazily around the current field value and flags it as newly created,
     * which _persistence_get_performance_vh uses to decide whether to resynchronise.
     */
    protected void _persistence_initialize_performance_vh() {
        if(_persistence_performance_vh == null) {
            _persistence_performance_vh = new ValueHolder(performance);
                _persistence_performance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    /**
     * Returns the holder after making sure it exists. When the holder is coordinated with the
     * property, or newly created, the value read through the getter is pushed back into it if the
     * two references differ.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_performance_vh() {
        _persistence_initialize_performance_vh();
        if(_persistence_performance_vh.isCoordinatedWithProperty() || _persistence_performance_vh.isNewlyWeavedValueHolder()) {
            Performance  performance = this._persistence_get_performance();
            if(performance!= _persistence_performance_vh.getValue()) {
                this._persistence_set_performance(performance);
            }
        }
        return _persistence_performance_vh;
    }
    /**
     * Installs a holder supplied from outside. If the holder is already instantiated, its value is
     * copied into the field through the setter, so a change event fires; otherwise the field is
     * cleared so that the getter later reads through the holder.
     */
    public void _persistence_set_performance_vh(WeavedAttributeValueHolderInterface value) {
        this._persistence_performance_vh = value;
        if(value.isInstantiated()) {
            Performance  performance = this._persistence_get_performance();
            Object value2= value.getValue();
            if(performance!= value2) {
                this._persistence_set_performance(( Performance ) value2);
            }
        } else {
            // Clearing the field keeps the plain field from showing a stale Performance while the
            // holder has not loaded yet.
            this.performance = null;
        }
    }
    /**
     * The holder is the source of truth: each read asks it for the value, which may trigger the
     * lazy load, and overwrites the field with the result.
     */
    public Performance _persistence_get_performance() {
        this._persistence_checkFetched("performance");
        _persistence_initialize_performance_vh();
        this.performance = ( Performance ) this._persistence_performance_vh.getValue();
        return this.performance;
    }
    public void _persistence_set_performance( Performance performance) {
        this._persistence_checkFetchedForSet("performance");
        _persistence_initialize_performance_vh();
        // Refreshes the field from the holder before the event, so the old value that gets
        // reported is the loaded one and not a possibly stale field.
        this.performance = ( Performance ) this._persistence_performance_vh.getValue();
        this._persistence_propertyChange("performance", this.performance, performance);
        this.performance = performance;
        // The holder must be updated too, or the next get would read the old Performance back out
        // of it and overwrite this assignment.
        this._persistence_performance_vh.setValue(performance);
    }
    public int _persistence_get_endLevelSeconds() {
        this._persistence_checkFetched("endLevelSeconds");
        return endLevelSeconds;
    }
    public void _persistence_set_endLevelSeconds(int endLevelSeconds) {
        this._persistence_checkFetchedForSet("endLevelSeconds");
        this._persistence_propertyChange("endLevelSeconds", new Integer(this.endLevelSeconds), new Integer(endLevelSeconds));
        this.endLevelSeconds = endLevelSeconds;
    }
    public boolean _persistence_get_timeliness() {
        this._persistence_checkFetched("timeliness");
        return timeliness;
    }
    public void _persistence_set_timeliness(boolean timeliness) {
        this._persistence_checkFetchedForSet("timeliness");
        this._persistence_propertyChange("timeliness", new Boolean(this.timeliness), new Boolean(timeliness));
        this.timeliness = timeliness;
    }
    public DateTime _persistence_get_lastPointsUpdate() {
        this._persistence_checkFetched("lastPointsUpdate");
        return lastPointsUpdate;
    }
    public void _persistence_set_lastPointsUpdate(DateTime lastPointsUpdate) {
        this._persistence_checkFetchedForSet("lastPointsUpdate");
        this._persistence_propertyChange("lastPointsUpdate", this.lastPointsUpdate, lastPointsUpdate);
        this.lastPointsUpdate = lastPointsUpdate;
    }
    public StandingsRowPK _persistence_get_pk() {
        this._persistence_checkFetched("pk");
        return pk;
    }
    public void _persistence_set_pk(StandingsRowPK pk) {
        this._persistence_checkFetchedForSet("pk");
        this._persistence_propertyChange("pk", this.pk, pk);
        this.pk = pk;
    }
    public Integer _persistence_get_position() {
        this._persistence_checkFetched("position");
        return position;
    }
    public void _persistence_set_position(Integer position) {
        this._persistence_checkFetchedForSet("position");
        this._persistence_propertyChange("position", this.position, position);
        this.position = position;
    }
    public BigDecimal _persistence_get_knockoutToken() {
        this._persistence_checkFetched("knockoutToken");
        return knockoutToken;
    }
    public void _persistence_set_knockoutToken(BigDecimal knockoutToken) {
        this._persistence_checkFetchedForSet("knockoutToken");
        this._persistence_propertyChange("knockoutToken", this.knockoutToken, knockoutToken);
        this.knockoutToken = knockoutToken;
    }
    public DateTime _persistence_get_endTime() {
        this._persistence_checkFetched("endTime");
        return endTime;
    }
    public void _persistence_set_endTime(DateTime endTime) {
        this._persistence_checkFetchedForSet("endTime");
        this._persistence_propertyChange("endTime", this.endTime, endTime);
        this.endTime = endTime;
    }
    /**
     * Same lazy creation as for performance: it wraps the current day field and is marked as newly
     * created.
     */
    protected void _persistence_initialize_day_vh() {
        if(_persistence_day_vh == null) {
            _persistence_day_vh = new ValueHolder(day);
                _persistence_day_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    /**
     * Syncs the field and the holder as _persistence_get_performance_vh does, comparing references
     * and writing through the setter only when they differ.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_day_vh() {
        _persistence_initialize_day_vh();
        if(_persistence_day_vh.isCoordinatedWithProperty() || _persistence_day_vh.isNewlyWeavedValueHolder()) {
            Day  day = this._persistence_get_day();
            if(day!= _persistence_day_vh.getValue()) {
                this._persistence_set_day(day);
            }
        }
        return _persistence_day_vh;
    }
    /**
     * An uninstantiated holder leaves day null until the next read through _persistence_get_day
     * loads it.
     */
    public void _persistence_set_day_vh(WeavedAttributeValueHolderInterface value) {
        this._persistence_day_vh = value;
        if(value.isInstantiated()) {
            Day  day = this._persistence_get_day();
            Object value2= value.getValue();
            if(day!= value2) {
                this._persistence_set_day(( Day ) value2);
            }
        } else {
            this.day = null;
        }
    }
    /**
     * Always returns the holder's value and copies it into the field, so code that reads the day
     * field directly sees it only after this has run.
     */
    public Day _persistence_get_day() {
        this._persistence_checkFetched("day");
        _persistence_initialize_day_vh();
        this.day = ( Day ) this._persistence_day_vh.getValue();
        return this.day;
    }
    /**
     * Order matters: the fetch check runs first, then the old value is read from the holder for
     * the event, then the field and the holder are both set to the new Day.
     */
    public void _persistence_set_day( Day day) {
        this._persistence_checkFetchedForSet("day");
        _persistence_initialize_day_vh();
        this.day = ( Day ) this._persistence_day_vh.getValue();
        this._persistence_propertyChange("day", this.day, day);
        this.day = day;
        this._persistence_day_vh.setValue(day);
    }
    public Integer _persistence_get_table() {
        this._persistence_checkFetched("table");
        return table;
    }
    public void _persistence_set_table(Integer table) {
        this._persistence_checkFetchedForSet("table");
        this._persistence_propertyChange("table", this.table, table);
        this.table = table;
    }
    /**
     * The provider attaches its change-tracking listener here; null turns off event delivery.
     */
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }
    /**
     * Sends an event only when a listener is attached and the two arguments are different
     * references; equal but distinct objects still produce an event.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if (this._persistence_listener != null && oldValue != newValue){
         this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }
    /**
     * Session the instance is bound to; set by the provider and cleared on clones.
     */
    public Session _persistence_getSession() {
        return _persistence_session;
    }
    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }
    /**
     * A null fetch group means the entity is treated as fully loaded.
     */
    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }
    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }
    /**
     * Plain getter for the refresh flag; it does not reset it.
     */
    public boolean _persistence_shouldRefreshFetchGroup() {
            return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
            _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
    /**
     * Left empty, so the fetch group stays as set until _persistence_setFetchGroup replaces it.
     */
    public void _persistence_resetFetchGroup() {
    }

    /**
     * An attribute counts as fetched when there is no fetch group at all, or when the group's
     * internal attribute set contains the name.
     */
    public boolean _persistence_isAttributeFetched(String attribute){
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Called at the start of every _persistence_get_ method; for an attribute outside the fetch
     * group it passes the entity and the attribute name to EntityManagerImpl before the field is
     * read.
     */
    public void _persistence_checkFetched(String attribute){
        if (!_persistence_isAttributeFetched(attribute)){
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * The write-side counterpart, called at the start of every _persistence_set_ method before any
     * change event or assignment.
     */
    public void _persistence_checkFetchedForSet(String attribute){
        if (!_persistence_isAttributeFetched(attribute)){
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Returns the stored list as is (it may be null); the setter below replaces it.
     */
    public List _persistence_getRelationships(){
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        _persistence_relationshipInfo = relationships;
    }

    /**
     * Plain holders for the REST link and item links, set and read by the provider.
     */
    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link _persistence_href) {
        this._persistence_href = _persistence_href;
    }

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks _persistence_links) {
        this._persistence_links = _persistence_links;
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked exception be thrown from a method that declares
        // no checked exceptions; T is inferred as an unchecked type at the call site, so no
        // exception is actually caught or wrapped.
        throw (T) throwable;
    }
}
