/*
 * Forms Bounty's composite key from a tournament id and a number that validation requires to be at
 * least 1. As in Bounty, getters and setters go through _persistence_ methods that check the fetch
 * group and report changes to a PropertyChangeListener. Here the primitive values are boxed for
 * the change event. Equality, hash code and text form all use both fields, read through the
 * getters. Being embeddable, it keeps no primary key or cache key of its own.
 */
package it.ralnelio.cm.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.validation.constraints.Min;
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

@Embeddable
public class BountyPK implements Serializable, Cloneable, PersistenceWeaved, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -6665340539596438238L;

	/**
	 * Primitive, so an unset key reads as 0, the same id Bounty stores when built without a
	 * tournament.
	 */
	@Basic(optional = false)
	private long tournament;

	/**
	 * Validation rejects 0 and negatives, yet the no-argument constructor leaves this at 0, so a
	 * key needs its number set before it is validated.
	 */
	@Min(1L)
	@Basic(optional = false)
	private int number;

	  protected transient PropertyChangeListener _persistence_listener;
	  @Transient
	  @XmlTransient
	  protected FetchGroup _persistence_fetchGroup;
	  protected transient boolean _persistence_shouldRefreshFetchGroup;
	  protected transient Session _persistence_session;
	  protected transient List _persistence_relationshipInfo;
	  protected transient Link _persistence_href;
	  protected transient ItemLinks _persistence_links;

	public long getTournament() {
		return this._persistence_get_tournament();
	}

	public int getNumber() {
		return this._persistence_get_number();
	}

	public void setTournament(long tournament) {
		this._persistence_set_tournament(tournament);
	}

	public void setNumber(int number) {
		this._persistence_set_number(number);
	}

	/**
	 * Compares both fields as primitives. Calling canEqual on the other object lets a subclass
	 * refuse equality in both directions.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof BountyPK)) return false;
		BountyPK other = (BountyPK) o;
		if (!other.canEqual((Object) this)) return false;
		if (this.getTournament() != other.getTournament()) return false;
		if (this.getNumber() != other.getNumber()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof BountyPK;
	}

	@Override
	public int hashCode() {
		// Folds the long id into an int by XOR of its high and low halves, then mixes in number.
		// For tournament 5 and number 3 this gives 59 + 5 = 64, then 64 * 59 + 3 = 3779.
		int PRIME = 59;
		int result = 1;
		final long $tournament = this.getTournament();
		result = result * PRIME + (int) ($tournament >>> 32 ^ $tournament);
		result = result * PRIME + this.getNumber();
		return result;
	}

	@Override
	public String toString() {
		// Produces for example BountyPK(tournament=5, number=3).
		return "BountyPK(" +
				"tournament=" + getTournament() +
				", number=" + getNumber() +
				')';
	}

	public BountyPK() {
	}

	/**
	 * Assigns fields directly, so no fetch check or change event takes place.
	 */
	public BountyPK(long tournament, int number) {
		this.tournament = tournament;
		this.number = number;
	}

	/**
	 * Clears listener, fetch group and session on the copy; relationship info and links stay as
	 * copied.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		return this;
	}

	/**
	 * Same copy-and-rethrow pattern as in Bounty: Object.clone, with any throwable passed on
	 * unchanged by sneakyThrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Ignores parent and returns a key with both fields zero.
	 */
	public Object _persistence_new(PersistenceObject parent) {
		return new BountyPK();
	}

	// Attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attribute) {
		// Returns the fields boxed as Integer and Long; any other name gives null.
		if (attribute == "number") {
			return this.number;
		}
		if (attribute == "tournament") {
			return this.tournament;
		}
		return null;
	}

	/**
	 * Unboxes the value. Null throws NullPointerException, and a type other than Integer for
	 * number or Long for tournament throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object object) {
		if (attribute == "number") {
			this.number = ((Integer) object);
			return;
		}
		if (attribute == "tournament") {
			this.tournament = ((Long) object);
			return;
		}
	}

	public int _persistence_get_number() {
		this._persistence_checkFetched("number");
		return this.number;
	}

	/**
	 * Both values are boxed into new objects, so the identity test in _persistence_propertyChange
	 * always sees distinct references. With a listener set, an event fires even when the number is
	 * unchanged.
	 */
	public void _persistence_set_number(int newValue) {
		this._persistence_checkFetchedForSet("number");
		this._persistence_propertyChange("number", new Integer(this.number), new Integer(newValue));
		this.number = newValue;
	}

	public long _persistence_get_tournament() {
		this._persistence_checkFetched("tournament");
		return this.tournament;
	}

	/**
	 * Same order as for number: fetch check, then the event carrying the old value, then the
	 * assignment.
	 */
	public void _persistence_set_tournament(long newValue) {
		this._persistence_checkFetchedForSet("tournament");
		this._persistence_propertyChange("tournament", new Long(this.tournament), new Long(newValue));
		this.tournament = newValue;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Skips the event only when no listener is registered or the two references are identical.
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

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group marks every attribute as fetched; otherwise an attribute counts only if
	 * the group contains it.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}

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
		// As in Bounty, the erased cast lets the throwable propagate unchecked, and the return
		// type only lets callers write throw.
		throw (T) t;
	}
}
