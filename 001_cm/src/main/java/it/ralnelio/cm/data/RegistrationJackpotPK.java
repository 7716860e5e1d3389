/*
 * Holds the two-part composite key of a registration-jackpot link as two longs, embedded into the
 * owning entity. Public getters and setters go through the _persistence_get_ and _persistence_set_
 * helpers. Those helpers first test the fetch group via _persistence_checkFetched or
 * _persistence_checkFetchedForSet, and on set report the change to any registered
 * PropertyChangeListener before storing. Equality, hashing and toString all read through the
 * public getters, so they pass the same fetch checks. The remaining _persistence_ methods are
 * plain accessors for state EclipseLink attaches to the instance: listener, session, fetch group,
 * relationship info and REST links.
 */
package it.ralnelio.cm.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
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

/**
 * Has no table of its own: as an embeddable, its two fields become columns of the embedding
 * entity's table, named after the fields by JPA's default naming.
 */
@Embeddable
 public class RegistrationJackpotPK implements Serializable, Cloneable, PersistenceWeaved, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest
{
    private static final long serialVersionUID = -8578912872774687877L;
    /**
     * Both key parts are primitive and non-optional; an instance from the no-argument constructor
     * holds 0 in both until they are set.
     */
    @Basic(optional = false)
    private long registration;
    @Basic(optional = false)
    private long jackpot;
    /**
     * Receives a change event from each setter; while null, no events are fired at all.
     */
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * When non-null, limits which attributes count as loaded; null means every attribute is
     * treated as fetched.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;

    public long getRegistration()
    {
        return _persistence_get_registration();
    }

    public long getJackpot()
    {
        return _persistence_get_jackpot();
    }

    public void setRegistration(long registration)
    {
        _persistence_set_registration(registration);
    }

    public void setJackpot(long jackpot)
    {
        _persistence_set_jackpot(jackpot);
    }

    /**
     * Compares only the two longs, read through the getters so unfetched attributes are handled
     * before comparing. Asking the other object's canEqual lets a subclass that narrows canEqual
     * refuse equality in both directions, keeping equals symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RegistrationJackpotPK)) return false;
        RegistrationJackpotPK other = (RegistrationJackpotPK) o;
        if (!other.canEqual(this)) return false;
        if (this.getRegistration() != other.getRegistration()) return false;
        if (this.getJackpot() != other.getJackpot()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RegistrationJackpotPK;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR-ing its upper 32 bits into the lower ones, then
        // mixed with prime 59 from a start of 1. For registration 1 and jackpot 2: 1*59+1 = 60,
        // then 60*59+2 = 3542, so equal keys always give equal hashes.
        final int PRIME = 59;
        int result = 1;
        final long $registration = this.getRegistration();
        result = result * PRIME + (int) ($registration >>> 32 ^ $registration);
        final long $jackpot = this.getJackpot();
        result = result * PRIME + (int) ($jackpot >>> 32 ^ $jackpot);
        return result;
    }

    @Override
    public String toString()
    {
        return "RegistrationJackpotPK(registration=" + getRegistration() + ", jackpot=" + getJackpot() + ")";
    }

    public RegistrationJackpotPK()
    {
    }

    /**
     * Assigns the fields directly, with no fetch check and no change event; a freshly built key
     * has no listener or fetch group to notify anyway.
     */
    public RegistrationJackpotPK(long registration, long jackpot)
    {
        this.registration = registration;
        this.jackpot = jackpot;
    }

    /**
     * Called on a shallow copy: drops the listener, fetch group and session so the copy is not
     * tied to the original's tracking. Relationship info and link fields stay as copied.
     */
    public Object _persistence_post_clone()
    {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;

        this._persistence_session = null;

        return this;
    }

    public Object _persistence_shallow_clone()
    {
        try
        {
            // Since the class implements Cloneable, Object.clone succeeds here; any throwable that
            // still occurs is passed on unchanged through rethrow.
            return super.clone();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        // The cast to T is erased, so nothing is checked at run time and the original throwable
        // propagates as is. The RuntimeException return type only lets callers write throw
        // rethrow(...) so flow analysis sees the branch end.
        throw (T) thrown;
    }

    /**
     * Ignores its argument and returns a blank key with both parts 0.
     */
    public Object _persistence_new(PersistenceObject object)
    {
        return new RegistrationJackpotPK();
    }

    /**
     * Reads the raw fields by attribute name with no fetch check, boxing each long; any other name
     * yields null.
     */
    public Object _persistence_get(String name)
    {
        if (name == "jackpot") {
            return Long.valueOf(this.jackpot);
        }
        if (name == "registration") {
            return Long.valueOf(this.registration);
        }
        return null;
    }

    /**
     * Writes the raw fields with no fetch check or event. The value must be a Long: a null value
     * throws NullPointerException when unboxed, and an unknown name is silently ignored.
     */
    public void _persistence_set(String name, Object value)
    {
        if (name == "jackpot")
        {
            this.jackpot = ((Long)value).longValue();
            return;
        }
        if (name == "registration")
        {
            this.registration = ((Long)value).longValue();
            return;
        }
    }

    public long _persistence_get_jackpot()
    {
        _persistence_checkFetched("jackpot");
        return this.jackpot;
    }

    public void _persistence_set_jackpot(long jackpot)
    {
        // The fetch check runs before the old value is read. Both values are boxed anew, so the
        // identity test in _persistence_propertyChange sees them as different, and each call fires
        // an event while a listener is set, even when the value is unchanged.
        _persistence_checkFetchedForSet("jackpot");
        _persistence_propertyChange("jackpot", new Long(this.jackpot), new Long(jackpot));
        this.jackpot = jackpot;
    }

    public long _persistence_get_registration()
    {
        _persistence_checkFetched("registration");
        return this.registration;
    }

    public void _persistence_set_registration(long registration)
    {
        _persistence_checkFetchedForSet("registration");
        _persistence_propertyChange("registration", new Long(this.registration), new Long(registration));
        this.registration = registration;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener()
    {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)
    {
        this._persistence_listener = listener;
    }

    /**
     * Fires only when a listener is registered and the two references differ; equal but distinct
     * objects still count as a change.
     */
    public void _persistence_propertyChange(String name, Object oldValue, Object newValue)
    {
        if ((this._persistence_listener != null) && (oldValue != newValue)) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
        }
    }

    public Session _persistence_getSession()
    {
        return this._persistence_session;
    }

    public void _persistence_setSession(Session session)
    {
        this._persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup()
    {
        return this._persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup group)
    {
        this._persistence_fetchGroup = group;
    }

    public boolean _persistence_shouldRefreshFetchGroup()
    {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh)
    {
        this._persistence_shouldRefreshFetchGroup = shouldRefresh;
    }

    public void _persistence_resetFetchGroup() {}

    public boolean _persistence_isAttributeFetched(String name)
    {
        // A null fetch group means the whole object is loaded; otherwise the attribute must be
        // listed in the group.
        return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(name));
    }

    public void _persistence_checkFetched(String name)
    {
        // Only unfetched attributes are handed to EntityManagerImpl, before the getter reads the
        // field.
        if (!_persistence_isAttributeFetched(name)) {
            EntityManagerImpl.processUnfetchedAttribute(this, name);
        }
    }

    public void _persistence_checkFetchedForSet(String name)
    {
        // Same test as for reads, but uses the set variant so the attribute is dealt with before
        // the setter overwrites it.
        if (!_persistence_isAttributeFetched(name)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, name);
        }
    }

    public List _persistence_getRelationships()
    {
        return this._persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships)
    {
        this._persistence_relationshipInfo = relationships;
    }

    public Link _persistence_getHref()
    {
        return this._persistence_href;
    }

    public void _persistence_setHref(Link href)
    {
        this._persistence_href = href;
    }

    public ItemLinks _persistence_getLinks()
    {
        return this._persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links)
    {
        this._persistence_links = links;
    }
}
