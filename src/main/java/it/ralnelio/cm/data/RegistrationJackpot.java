/*
 * Maps one row of REGISTRATION_JACKPOT, linking one Registration to one Jackpot and identified by
 * the embedded two-long key pk. The same REGISTRATION and JACKPOT columns also back two lazy
 * many-to-one references, registration1 and jackpot1. Both are read-only in the mapping, so the
 * stored link comes from pk alone. Each reference sits behind a value holder: getters refresh the
 * field from the holder, setters fire a change event and write both field and holder, and the _vh
 * accessors reconcile the two when a holder is replaced. Equality and hashing depend only on pk.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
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

@Table(name = "REGISTRATION_JACKPOT", uniqueConstraints = {})
@Entity
@XmlRootElement
 public class RegistrationJackpot implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest
{

    // Composite primary key; its registration and jackpot parts are the column values actually
    // written for this row.
    @EmbeddedId
    protected RegistrationJackpotPK pk;

    // Marked insertable and updatable false, so this reference never writes REGISTRATION; keeping
    // it in agreement with pk.registration is left to the caller. JsonIgnore keeps it out of JSON
    // output.
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "REGISTRATION", insertable = false, updatable = false, referencedColumnName = "ID")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private Registration registration1;

    // Also read-only in the mapping, so setting it leaves the JACKPOT column, taken from pk,
    // unchanged; unlike registration1 it is included in JSON.
    @NotNull
    @JoinColumn(name = "JACKPOT", insertable = false, updatable = false, referencedColumnName = "ID")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private Jackpot jackpot1;
    static final long serialVersionUID = 3971038610299629769L;
    // Id value EclipseLink stores on the instance; reset to null on clone.
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;
    // Holder behind registration1; null until first touched, then created around whatever the
    // field holds at that moment.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_registration1_vh;
    // Holder behind jackpot1, managed the same way as the registration1 holder.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_jackpot1_vh;
    // Target of change events from the setters; nothing is fired while it is null.
    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    // Builds only the key; both references stay null until set or loaded.
    public RegistrationJackpot(long registration, long jackpot)
    {
        this.pk = new RegistrationJackpotPK(registration, jackpot);
    }

    // Takes both ids from the given objects, so neither argument may be null. The references go
    // straight into the fields with no event; the first getter call wraps each in a new value
    // holder, so they are kept from then on.
    public RegistrationJackpot(Registration registration, Jackpot jackpot)
    {
        this(registration.getId(), jackpot.getId());
        this.registration1 = registration;
        this.jackpot1 = jackpot;
    }

    public RegistrationJackpotPK getPk()
    {
        return _persistence_get_pk();
    }

    public Registration getRegistration1()
    {
        return _persistence_get_registration1();
    }

    public Jackpot getJackpot1()
    {
        return _persistence_get_jackpot1();
    }

    public void setPk(RegistrationJackpotPK pk)
    {
        _persistence_set_pk(pk);
    }

    // Jackson will not populate registration1 from JSON either.
    @JsonIgnore
    public void setRegistration1(Registration registration1)
    {
        _persistence_set_registration1(registration1);
    }

    public void setJackpot1(Jackpot jackpot1)
    {
        _persistence_set_jackpot1(jackpot1);
    }
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;

    @Override
    public String toString()
    {
        // Prints only the key, so the lazy references are not read.
        return "RegistrationJackpot(pk=" + getPk() + ")";
    }

    // Clones each existing value holder so copy and original never share one, since a setValue on
    // a shared holder would change both. Listener, fetch group, cache key, session and cached id
    // are dropped so the copy starts untracked.
    public Object _persistence_post_clone()
    {
        if (this._persistence_registration1_vh != null) {
            this._persistence_registration1_vh = ((WeavedAttributeValueHolderInterface)this._persistence_registration1_vh.clone());
        }
        if (this._persistence_jackpot1_vh != null) {
            this._persistence_jackpot1_vh = ((WeavedAttributeValueHolderInterface)this._persistence_jackpot1_vh.clone());
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_cacheKey = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone()
    {
        try
        {
            // Object.clone succeeds because the class implements Cloneable; any other throwable
            // passes unchanged through rethrow.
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
        // The erased cast performs no check, so the original throwable escapes undeclared; the
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // Returns the cached id, which is null after a clone until set again.
    public Object _persistence_getId()
    {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id)
    {
        this._persistence_primaryKey = id;
    }

    public CacheKey _persistence_getCacheKey()
    {
        return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey key)
    {
        this._persistence_cacheKey = key;
    }

    public Object _persistence_new(PersistenceObject object)
    {
        // Uses the PersistenceObject constructor, which ignores its argument and leaves pk and
        // both references null.
        return new RegistrationJackpot(object);
    }

    public RegistrationJackpot()
    {
    }

    public RegistrationJackpot(PersistenceObject object)
    {
    }

    // Raw field access by attribute name, with no fetch check, holder sync or event; any other
    // name yields null.
    public Object _persistence_get(String name)
    {
        if (name == "registration1") {
            return this.registration1;
        }
        if (name == "jackpot1") {
            return this.jackpot1;
        }
        if (name == "pk") {
            return this.pk;
        }
        return null;
    }

    // Raw write with a cast, so a value of the wrong type throws ClassCastException; an unknown
    // name is ignored. Holders are not updated, so if one exists the next getter overwrites the
    // field with the holder's value.
    public void _persistence_set(String name, Object value)
    {
        if (name == "registration1")
        {
            this.registration1 = ((Registration)value);
            return;
        }
        if (name == "jackpot1")
        {
            this.jackpot1 = ((Jackpot)value);
            return;
        }
        if (name == "pk")
        {
            this.pk = ((RegistrationJackpotPK)value);
            return;
        }
    }

    // Wraps the current field value, so a reference assigned directly, as in the two-argument
    // constructor, is not lost. The newly-created mark makes _persistence_get_registration1_vh
    // reconcile the holder on its next call.
    protected void _persistence_initialize_registration1_vh()
    {
        if (this._persistence_registration1_vh == null)
        {
            this._persistence_registration1_vh = new ValueHolder(this.registration1);
            this._persistence_registration1_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_registration1_vh()
    {
        _persistence_initialize_registration1_vh();
        // Only coordinated or freshly created holders are reconciled: the reference is read
        // through the getter and pushed back through the setter when it differs from what the
        // holder returns.
        if ((this._persistence_registration1_vh.isCoordinatedWithProperty()) || (this._persistence_registration1_vh.isNewlyWeavedValueHolder()))
        {
            Registration registration = _persistence_get_registration1();
            if (registration != this._persistence_registration1_vh.getValue()) {
                _persistence_set_registration1(registration);
            }
        }
        return this._persistence_registration1_vh;
    }

    // Installs a holder supplied from outside. If it is instantiated, the getter's result is
    // compared with the holder's value and the setter runs only when they differ. Otherwise the
    // field is set to null so it cannot disagree with the unloaded holder.
    public void _persistence_set_registration1_vh(WeavedAttributeValueHolderInterface valueHolder)
    {
        this._persistence_registration1_vh = valueHolder;
        if (this._persistence_registration1_vh.isInstantiated())
        {
            Registration current = _persistence_get_registration1();
            Registration value = (Registration)valueHolder.getValue();
            if (current != value) {
                _persistence_set_registration1(value);
            }
        }
        else
        {
            this.registration1 = null;
        }
    }

    public Registration _persistence_get_registration1()
    {
        _persistence_checkFetched("registration1");
        _persistence_initialize_registration1_vh();
        // The holder is the source of truth: every read, after the fetch check, overwrites the
        // field with the holder's value.
        this.registration1 = ((Registration)this._persistence_registration1_vh.getValue());
        return this.registration1;
    }

    public void _persistence_set_registration1(Registration registration1)
    {
        _persistence_checkFetchedForSet("registration1");
        _persistence_initialize_registration1_vh();
        // The old value is taken from the holder rather than the possibly stale field, so the
        // event reports what was actually held. Field and holder are then both written to stay in
        // step; pk is not touched.
        this.registration1 = ((Registration)this._persistence_registration1_vh.getValue());
        _persistence_propertyChange("registration1", this.registration1, registration1);
        this.registration1 = registration1;
        this._persistence_registration1_vh.setValue(registration1);
    }

    protected void _persistence_initialize_jackpot1_vh()
    {
        // Same lazy creation as for registration1, so a jackpot assigned in the constructor
        // survives the first access.
        if (this._persistence_jackpot1_vh == null)
        {
            this._persistence_jackpot1_vh = new ValueHolder(this.jackpot1);
            this._persistence_jackpot1_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_jackpot1_vh()
    {
        _persistence_initialize_jackpot1_vh();
        // Same reconciliation as for registration1: a differing reference is written back through
        // the setter.
        if ((this._persistence_jackpot1_vh.isCoordinatedWithProperty()) || (this._persistence_jackpot1_vh.isNewlyWeavedValueHolder()))
        {
            Jackpot jackpot = _persistence_get_jackpot1();
            if (jackpot != this._persistence_jackpot1_vh.getValue()) {
                _persistence_set_jackpot1(jackpot);
            }
        }
        return this._persistence_jackpot1_vh;
    }

    public void _persistence_set_jackpot1_vh(WeavedAttributeValueHolderInterface valueHolder)
    {
        this._persistence_jackpot1_vh = valueHolder;
        // An uninstantiated holder clears the field; an instantiated one is synced through the
        // setter only when its value differs from the getter's.
        if (this._persistence_jackpot1_vh.isInstantiated())
        {
            Jackpot current = _persistence_get_jackpot1();
            Jackpot value = (Jackpot)valueHolder.getValue();
            if (current != value) {
                _persistence_set_jackpot1(value);
            }
        }
        else
        {
            this.jackpot1 = null;
        }
    }

    public Jackpot _persistence_get_jackpot1()
    {
        _persistence_checkFetched("jackpot1");
        _persistence_initialize_jackpot1_vh();
        // Each read refreshes the field from the holder after the fetch check.
        this.jackpot1 = ((Jackpot)this._persistence_jackpot1_vh.getValue());
        return this.jackpot1;
    }

    public void _persistence_set_jackpot1(Jackpot jackpot1)
    {
        _persistence_checkFetchedForSet("jackpot1");
        _persistence_initialize_jackpot1_vh();
        // Reads the old value from the holder for the event, then writes field and holder
        // together; the JACKPOT key part in pk stays as it was.
        this.jackpot1 = ((Jackpot)this._persistence_jackpot1_vh.getValue());
        _persistence_propertyChange("jackpot1", this.jackpot1, jackpot1);
        this.jackpot1 = jackpot1;
        this._persistence_jackpot1_vh.setValue(jackpot1);
    }

    public RegistrationJackpotPK _persistence_get_pk()
    {
        _persistence_checkFetched("pk");
        return this.pk;
    }

    public void _persistence_set_pk(RegistrationJackpotPK pk)
    {
        // Replacing the key fires an event with the old and new key objects, compared by identity;
        // the references are not updated to match.
        _persistence_checkFetchedForSet("pk");
        _persistence_propertyChange("pk", this.pk, pk);
        this.pk = pk;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener()
    {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)
    {
        this._persistence_listener = listener;
    }

    public void _persistence_propertyChange(String name, Object oldValue, Object newValue)
    {
        // Fires only with a listener registered and differing references; equal but distinct
        // objects still count as a change.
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
        // A null fetch group means every attribute counts as fetched.
        return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(name));
    }

    public void _persistence_checkFetched(String name)
    {
        // Unfetched attributes are handed to EntityManagerImpl before a getter reads the field.
        if (!_persistence_isAttributeFetched(name)) {
            EntityManagerImpl.processUnfetchedAttribute(this, name);
        }
    }

    public void _persistence_checkFetchedForSet(String name)
    {
        // Same test, but routed to the set variant before a setter writes.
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
    @Override
    public boolean equals(Object o) {
        // Two entries are equal when their keys are equal, or when both keys are null; the
        // references are ignored. getPk applies the fetch check first, and canEqual keeps the
        // comparison symmetric for subclasses.
        if (o == this) return true;
        if (!(o instanceof RegistrationJackpot)) return false;
        RegistrationJackpot other = (RegistrationJackpot) o;
        if (!other.canEqual(this)) return false;
        Object this$pk = this.getPk();
        Object other$pk = other.getPk();
        if (this$pk == null ? other$pk != null : !this$pk.equals(other$pk)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RegistrationJackpot;
    }

    @Override
    public int hashCode() {
        // Hashes only the key. A null pk gives 59 + 43 = 102; key (1, 2) gives 59 + 3542 = 3601,
        // consistent with equals.
        final int PRIME = 59;
        int result = 1;
        final Object $pk = this.getPk();
        result = result * PRIME + ($pk == null ? 43 : $pk.hashCode());
        return result;
    }
}
