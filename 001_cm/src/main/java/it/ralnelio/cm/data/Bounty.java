/*
 * Persists a JPA entity holding a non-negative money amount, keyed by an embedded BountyPK and
 * linked read-only to its Tournament. Public getters and setters never touch fields directly. They
 * go through _persistence_get_* and _persistence_set_* methods, which first check the attribute
 * against the current fetch group. The setters then report the old and new value to any registered
 * PropertyChangeListener before assigning. The other _persistence_* members hold EclipseLink's
 * per-instance state (primary key, cache key, session, fetch group, REST links) and give access to
 * it by name and through cloning. Equality and hash code depend only on pk.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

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

@Entity
@XmlRootElement
public class Bounty implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	@EmbeddedId
	protected BountyPK pk;

	/**
	 * Validation requires a value of at least zero, and the column keeps 10 digits with 2 after
	 * the point, so the largest amount it holds is 99999999.99.
	 */
	@NotNull
	@Min(0L)
	@Basic(optional = false)
	@Column(precision = 10, scale = 2)
	private BigDecimal bounty;

	/**
	 * Not insertable or updatable, so the TOURNAMENT column is written only through the key; this
	 * reference must name the same tournament as pk to stay consistent. Jackson leaves it out of
	 * JSON.
	 */
	@JsonIgnore
	@NotNull
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private Tournament tournament1;

	  static final long serialVersionUID = 4092377202462430691L;
	  /**
	   * Primary key object and cache entry kept for EclipseLink; _persistence_post_clone resets
	   * the key on a copy but keeps the cache key.
	   */
	  protected transient Object _persistence_primaryKey;
	  protected transient CacheKey _persistence_cacheKey;
	  protected transient PropertyChangeListener _persistence_listener;
	  @Transient
	  @XmlTransient
	  protected FetchGroup _persistence_fetchGroup;
	  protected transient boolean _persistence_shouldRefreshFetchGroup;
	  protected transient Session _persistence_session;
	  protected transient List _persistence_relationshipInfo;
	  protected transient Link _persistence_href;
	  protected transient ItemLinks _persistence_links;

	public Bounty() {
	}

	/**
	 * Builds pk and tournament1 from the same tournament so they agree. A null tournament puts id
	 * 0 in the key: (null, 3, x) yields BountyPK(0, 3) with no Tournament. Fields are assigned
	 * directly, so no change event fires.
	 */
	public Bounty(Tournament tournament, int number, BigDecimal bounty) {
		this.pk = new BountyPK(tournament!=null ? tournament.getId():0,number);
		this.bounty = bounty;
		this.tournament1 = tournament;
	}

	/**
	 * Each public accessor delegates to its _persistence_ counterpart, so a read may trigger
	 * unfetched-attribute handling and a write notifies the change listener.
	 */
	public BountyPK getPk() {
		return this._persistence_get_pk();
	}

	public BigDecimal getBounty() {
		return this._persistence_get_bounty();
	}

	public Tournament getTournament1() {
		return this._persistence_get_tournament1();
	}

	public void setPk(BountyPK pk) {
		this._persistence_set_pk(pk);
	}

	public void setBounty(BigDecimal bounty) {
		this._persistence_set_bounty(bounty);
	}

	@JsonIgnore
	public void setTournament1(Tournament tournament1) {
		this._persistence_set_tournament1(tournament1);
	}

	@Override
	public String toString() {
		// Prints only the amount, for example Bounty(bounty=12.50); key and tournament are left
		// out.
		return "Bounty(" +
				"bounty=" + getBounty() +
				")";
	}

	/**
	 * Two bounties are equal when their keys are equal, or when both keys are null. Calling
	 * canEqual on the other object lets a subclass refuse equality in both directions.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Bounty)) return false;
		Bounty other = (Bounty) o;
		if (!other.canEqual((Object) this)) return false;
		Object this$pk = this.getPk();
		Object other$pk = other.getPk();
		if (this$pk == null ? other$pk != null : !this$pk.equals(other$pk)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof Bounty;
	}

	@Override
	public int hashCode() {
		// Hashes only pk, to match equals: 59 + pk.hashCode(), or 59 + 43 = 102 when pk is null.
		int PRIME = 59;
		int result = 1;
		Object $pk = this.getPk();
		result = result * PRIME + ($pk == null ? 43 : $pk.hashCode());
		return result;
	}

	/**
	 * Detaches a fresh copy from the original's listener, fetch group, session and primary key;
	 * cacheKey, relationship info and links stay as copied.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Copies field by field through Object.clone. Any throwable is rethrown unchanged by
	 * sneakyThrow, and the throw keyword in front only satisfies Java's flow rules, since that
	 * call never returns.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	/**
	 * Returns an empty instance through the parent constructor, which sets no fields.
	 */
	public Object _persistence_new(PersistenceObject parent) {
		return new Bounty(parent);
	}

	public Bounty(PersistenceObject parent) {
	}

	// Attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attribute) {
		// Only the three mapped names match. Any other name, or an equal string that is not the
		// interned constant, returns null.
		if (attribute == "tournament1") {
			return this.tournament1;
		}
		if (attribute == "bounty") {
			return this.bounty;
		}
		if (attribute == "pk") {
			return this.pk;
		}
		return null;
	}

	/**
	 * Unknown names are ignored, and a value of the wrong type throws ClassCastException. Unlike
	 * the typed setters, this does no fetch check and sends no change event.
	 */
	public void _persistence_set(String attribute, Object object) {
		if (attribute == "tournament1") {
			this.tournament1 = ((Tournament) object);
			return;
		}
		if (attribute == "bounty") {
			this.bounty = ((BigDecimal) object);
			return;
		}
		if (attribute == "pk") {
			this.pk = ((BountyPK) object);
			return;
		}
	}

	public Tournament _persistence_get_tournament1() {
		this._persistence_checkFetched("tournament1");
		return this.tournament1;
	}

	/**
	 * The event is sent before the assignment so the listener receives the previous value. An
	 * attribute outside the fetch group is handed to EclipseLink first.
	 */
	public void _persistence_set_tournament1(Tournament newValue) {
		this._persistence_checkFetchedForSet("tournament1");
		this._persistence_propertyChange("tournament1", this.tournament1, newValue);
		this.tournament1 = newValue;
	}

	public BigDecimal _persistence_get_bounty() {
		this._persistence_checkFetched("bounty");
		return this.bounty;
	}

	public void _persistence_set_bounty(BigDecimal newValue) {
		this._persistence_checkFetchedForSet("bounty");
		this._persistence_propertyChange("bounty", this.bounty, newValue);
		this.bounty = newValue;
	}

	public BountyPK _persistence_get_pk() {
		this._persistence_checkFetched("pk");
		return this.pk;
	}

	public void _persistence_set_pk(BountyPK newValue) {
		this._persistence_checkFetchedForSet("pk");
		this._persistence_propertyChange("pk", this.pk, newValue);
		this.pk = newValue;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * No event fires without a listener or when old and new are the same reference. Distinct but
	 * equal objects, such as two separate BigDecimal 5.00 values, still fire one.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * Has no body; in this class the fetch group changes only through _persistence_setFetchGroup
	 * or _persistence_post_clone.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole object is loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	/**
	 * Hands an unfetched attribute to EntityManagerImpl before the caller reads the field; the set
	 * variant below does the same before a write.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}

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

	public void _persistence_setLinks(ItemLinks link) {
		this._persistence_links = link;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to a type variable is erased, so nothing is checked at run time and the
		// original throwable propagates. The RuntimeException return type exists only so that
		// callers can write throw sneakyThrow(...).
		throw (T) t;
	}
}
