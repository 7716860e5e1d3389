/*
 * Holds a numbered level with non-negative ante, small blind and big blind values, mapped through
 * JPA to table LEVEL3 with single-table inheritance and a four-character TYPE discriminator. Each
 * public getter and setter delegates to a matching _persistence_ accessor. That accessor first
 * checks whether the attribute belongs to the current fetch group and passes unfetched ones to
 * EntityManagerImpl. Setters then report the old and new value to any registered
 * PropertyChangeListener before storing. The remaining transient fields hold session, cache key,
 * primary key, fetch group and REST link state that the persistence provider sets through the
 * interface methods. Equality and hashing depend on number alone.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * Under SINGLE_TABLE any subclass entity shares LEVEL3, and rows are told apart by the TYPE string
 * column, which holds at most 4 characters.
 */
@Entity
@Table(name = "LEVEL3")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 4)
@XmlRootElement
public class NewLevel implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * With IDENTITY generation the database assigns the key when the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    protected Long id;

    /**
     * Must be at least 0 under Bean Validation; this is the only field that equals and hashCode
     * compare.
     */
    @Min(value = 0)
    @NotNull
    @Basic(optional = false)
    protected int number;
    
    @Min(value = 0)
    @NotNull
    @Basic(optional = false)
    protected int ante;
    
    /**
     * Persisted in the SMALL_BLIND column instead of the default column name.
     */
    @Min(value = 0)
    @NotNull
    @Basic(optional = false)
    @Column(name = "SMALL_BLIND")
    protected int smallBlind;

    /**
     * Persisted in the BIG_BLIND column; like the other amounts, negative values fail validation.
     */
    @Min(value = 0)
    @NotNull
    @Basic(optional = false)
    @Column(name = "BIG_BLIND")
    protected int bigBlind;

    static final long serialVersionUID = -8788381733365053453L;

    /**
     * Assigns fields directly rather than through the setters, so construction fires no change
     * events and runs no fetch checks.
     */
    public NewLevel(int number, int ante, int smallBlind, int bigBlind) {
        super();
        this.id = 0L;
        this.number = number;
        this.ante = ante;
        this.smallBlind = smallBlind;
        this.bigBlind = bigBlind;
    }
    
    /**
     * All-zero level with id 0L, for frameworks such as JPA and JAXB that need a no-argument
     * constructor.
     */
    public NewLevel() {
        this(0, 0, 0, 0);
    }
    
    /**
     * Reads go through the fetch-checking accessor, so reading an attribute outside the fetch
     * group hands it to the persistence provider first.
     */
    public Long getId() {
        return this._persistence_get_id();
    }

    public int getNumber() {
        return this._persistence_get_number();
    }

    public int getAnte() {
        return this._persistence_get_ante();
    }

    public int getSmallBlind() {
        return this._persistence_get_smallBlind();
    }

    public int getBigBlind() {
        return this._persistence_get_bigBlind();
    }

    /**
     * Writes go through the tracking setter, so a registered listener sees the old and new id.
     */
    public void setId(Long id) {
        this._persistence_set_id(id);
    }

    public void setNumber(int number) {
        this._persistence_set_number(number);
    }

    public void setAnte(int ante) {
        this._persistence_set_ante(ante);
    }

    public void setSmallBlind(int smallBlind) {
        this._persistence_set_smallBlind(smallBlind);
    }

    public void setBigBlind(int bigBlind) {
        this._persistence_set_bigBlind(bigBlind);
    }

    /**
     * Leaves id out, so two rows with equal values print the same.
     */
    public String toString() {
        return "NewLevel(number=" + this.getNumber() + ", ante=" + this.getAnte() + ", smallBlind=" + this.getSmallBlind() + ", bigBlind=" + this.getBigBlind() + ")";
    }

    /**
     * Two levels with the same number are equal even if their ids or blinds differ. canEqual is
     * asked of the other object so that a subclass can refuse equality and keep the check
     * symmetric.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NewLevel)) return false;
        final NewLevel other = (NewLevel)o;
        if (!other.canEqual((Object)this)) return false;
        if (this.getNumber() != other.getNumber()) return false;
        return true;
    }

    /**
     * Subclasses may override this to limit equality to their own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof NewLevel;
    }

    /**
     * Computes 1 * 59 + number; for number 3 the result is 62. It stays consistent with equals
     * because both use only number.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getNumber();
        return result;
    }

    /**
     * Clears listener, fetch group, session and provider primary key on a freshly cloned copy so
     * it does not carry this object's tracking state, and returns the copy for chaining.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    /**
     * Relies on Object.clone, which the Cloneable declaration permits, to copy every field
     * shallowly, including the transient ones.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            // Any Throwable leaves unchanged and unwrapped through rethrow.
            throw rethrow(e);
        }
    }
    /**
     * Returns the provider's cached primary key object, which is kept apart from the id field.
     */
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }
    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }
    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }
    /**
     * Builds the new instance with the PersistenceObject constructor. Its body is empty, so id
     * stays null and every amount stays 0, unlike the no-arg constructor, which sets id to 0L.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
        return new NewLevel(original);
    }
    public NewLevel(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
    }
    /**
     * Reads fields directly, with no fetch check and no change event, boxing ints on the way out.
     * Names are compared with ==, so a name matches only when it is the same String instance as
     * the literal. Unknown names give null.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "number") {
            return this.number;
        }
        if (attribute == "ante") {
            return this.ante;
        }
        if (attribute == "smallBlind") {
            return this.smallBlind;
        }
        if (attribute == "id") {
            return this.id;
        }
        if (attribute == "bigBlind") {
            return this.bigBlind;
        }
        return null;
    }
    /**
     * Writes fields directly without events. The value is cast to the field's wrapper type, so a
     * null for an int attribute fails on unboxing and a wrong type throws ClassCastException.
     * Unknown names are ignored.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "number") {
            this.number = (java.lang.Integer)value;
        }
        else {
            if (attribute == "ante") {
                this.ante = (java.lang.Integer)value;
            }
            else {
                if (attribute == "smallBlind") {
                    this.smallBlind = (java.lang.Integer)value;
                }
                else {
                    if (attribute == "id") {
                        this.id = (java.lang.Long)value;
                    }
                    else {
                        if (attribute == "bigBlind") {
                            this.bigBlind = (java.lang.Integer)value;
                        }
                    }
                }
            }
        }
    }
    /**
     * The fetch check comes before the read so an unloaded number can be resolved before it is
     * returned.
     */
    public int _persistence_get_number() {
        this._persistence_checkFetched("number");
        return this.number;
    }
    /**
     * The change event is sent before the assignment because it needs the old value, which the
     * assignment would overwrite.
     */
    public void _persistence_set_number(int number){
        this._persistence_checkFetchedForSet("number");
        this._persistence_propertyChange("number", new Integer(this.number), new Integer(number));
        this.number = number;
    }
    public int _persistence_get_ante() {
        this._persistence_checkFetched("ante");
        return this.ante;
    }
    public void _persistence_set_ante(int ante){
        this._persistence_checkFetchedForSet("ante");
        this._persistence_propertyChange("ante", new Integer(this.ante), new Integer(ante));
        this.ante = ante;
    }
    public int _persistence_get_smallBlind() {
        this._persistence_checkFetched("smallBlind");
        return this.smallBlind;
    }
    public void _persistence_set_smallBlind(int smallBlind){
        this._persistence_checkFetchedForSet("smallBlind");
        this._persistence_propertyChange("smallBlind", new Integer(this.smallBlind), new Integer(smallBlind));
        this.smallBlind = smallBlind;
    }
    public Long _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }
    /**
     * Passes the Long values straight to the event without boxing.
     */
    public void _persistence_set_id(Long id){
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }
    public int _persistence_get_bigBlind() {
        this._persistence_checkFetched("bigBlind");
        return this.bigBlind;
    }
    public void _persistence_set_bigBlind(int bigBlind){
        this._persistence_checkFetchedForSet("bigBlind");
        this._persistence_propertyChange("bigBlind", new Integer(this.bigBlind), new Integer(bigBlind));
        this.bigBlind = bigBlind;
    }
    public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }
    public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }
    /**
     * Does nothing without a listener. Otherwise it fires only when old and new are different
     * object references.
     */
    public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
        java.beans.PropertyChangeListener listener = _persistence_getPropertyChangeListener();
        if (listener != null) {
            if (oldValue != newValue) {
                listener.propertyChange(new java.beans.PropertyChangeEvent(this, attribute, oldValue, newValue));
            }
        }
    }
    public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return this._persistence_session;
    }
    public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        this._persistence_session = session;
    }
    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }
    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }
    /**
     * Only stores and returns the flag; nothing in this class reads it.
     */
    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
    /**
     * Has an empty body, so calling it leaves the fetch group as it was.
     */
    public void _persistence_resetFetchGroup() {
    }
    /**
     * A null fetch group means the object is fully loaded, so every attribute counts as fetched.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        org.eclipse.persistence.queries.FetchGroup localFetchGroup = _persistence_fetchGroup;
        return (localFetchGroup == null || localFetchGroup.containsAttributeInternal(attribute));
    }
    /**
     * An unfetched attribute is passed with this object to
     * EntityManagerImpl.processUnfetchedAttribute before the caller reads the field.
     */
    public void _persistence_checkFetched(String attribute) {
        if ( !_persistence_isAttributeFetched(attribute)){ 
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }
    /**
     * The write path calls the set-specific variant so the provider can prepare the attribute
     * before it is overwritten.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if ( !_persistence_isAttributeFetched(attribute)){ 
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }
    /**
     * Relationship and link data for the REST interfaces are stored and returned as given, without
     * checks.
     */
    public java.util.List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }
    public void _persistence_setRelationships(java.util.List value) {
        this._persistence_relationshipInfo = value;
    }
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
        return this._persistence_href;
    }
    public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link link) {
        this._persistence_href = link;
    }
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_getLinks() {
        return this._persistence_links;
    }
    public void _persistence_setLinks(org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks link) {
        this._persistence_links = link;
    }
    /**
     * Marked transient so Java serialization skips this provider state.
     */
    transient protected Object _persistence_primaryKey;
    transient protected org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    transient protected java.beans.PropertyChangeListener _persistence_listener;
    /**
     * Uses JPA and JAXB transience instead of the transient keyword, so it is neither persisted
     * nor written to XML but does still take part in Java serialization.
     */
    @javax.persistence.Transient
    @javax.xml.bind.annotation.XmlTransient
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
    transient protected boolean _persistence_shouldRefreshFetchGroup;
    transient protected org.eclipse.persistence.sessions.Session _persistence_session;
    transient protected java.util.List _persistence_relationshipInfo;
    transient protected org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;
    transient protected org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_links;
    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable passes through
     * undeclared. The declared return type lets callers write throw rethrow(e), although the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {throw (T) t;}

    
}
