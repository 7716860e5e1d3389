/*
 * Holds the two Purchasable ids that together key an ITEM_CONSTRAINT row, embedded as the pk of
 * PurchasableConstraint. As in that entity, the public accessors route through _persistence_get_x
 * and _persistence_set_x, which check the fetch group and fire change events. The remaining
 * _persistence_ members carry EclipseLink state and name-based field access.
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

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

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
 * Equality, hashing and toString depend only on the two ids, so two keys with the same pair match,
 * as JPA expects of composite keys.
 */
@EqualsAndHashCode(of = {"constrainer", "constrained"})
@ToString(of = {"constrainer", "constrained"})
@Embeddable
@RequiredArgsConstructor
public class PurchasableConstraintPK implements Serializable, Cloneable, PersistenceWeaved, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
        PersistenceWeavedRest {

	private static final long serialVersionUID = -4750355033052177235L;
	// Primitive longs, so an unset id reads as 0, never null.
	@Basic(optional = false)
  private long constrainer;
	@Basic(optional = false)
  private long constrained;

  // EclipseLink weaving state
  protected transient PropertyChangeListener _persistence_listener;
  // Skipped by JPA and JAXB through annotations, not the transient keyword.
  @Transient
  @XmlTransient
  protected FetchGroup _persistence_fetchGroup;
  protected transient boolean _persistence_shouldRefreshFetchGroup;
  protected transient Session _persistence_session;
  protected transient List _persistence_relationshipInfo;
  protected transient Link _persistence_href;
  protected transient ItemLinks _persistence_links;
	
	 // For callers building a key directly; the no-argument constructor from
	 // @RequiredArgsConstructor serves _persistence_new.
	 public PurchasableConstraintPK(long constrainer, long constrained) {
	    this.constrainer = constrainer;
	    this.constrained = constrained;
	}

   public long getConstrained() {
      return _persistence_get_constrained();
    }
  public void setConstrained(long value) {
	  _persistence_set_constrained(value);
  }
   public long getConstrainer() {
      return _persistence_get_constrainer();
    }
  public void setConstrainer(long value) {
	  _persistence_set_constrainer(value);
  }

  // Clears listener, fetch group and session on a clone; the ids and link fields stay as copied.
  public Object _persistence_post_clone() {
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    return this;
  }

  @SneakyThrows
  public Object _persistence_shallow_clone() {
    return super.clone();
  }

  // Ignores its argument and returns a key with both ids at 0.
  public Object _persistence_new(PersistenceObject object) {
    return new PurchasableConstraintPK();
  }

  // attribute names are interned, so they are compared by identity
  public Object _persistence_get(String attribute)
  {
    if (attribute == "constrained")
    {
      // The primitive is returned boxed as a Long.
      return this.constrained;
    }
    if (attribute == "constrainer")
    {
      return this.constrainer;
    }
    return null;
  }

  // Only Long values are accepted: null throws NullPointerException on unboxing and an Integer
  // throws ClassCastException; unknown names are ignored.
  public void _persistence_set(String attribute, Object value)
  {
    if (attribute == "constrained")
    {
      this.constrained = ((Long)value).longValue();
      return;
    }
    if (attribute == "constrainer")
    {
      this.constrainer = ((Long)value).longValue();
      return;
    }
  }

public long _persistence_get_constrained()
{
  _persistence_checkFetched("constrained");
  return this.constrained;
}

public void _persistence_set_constrained(long constrained)
{
  _persistence_checkFetchedForSet("constrained");
  // new Long makes old and new distinct references every time, so with a listener set an event
  // fires even when the value is unchanged, as when setting 7 over 7.
  _persistence_propertyChange("constrained", new Long(this.constrained), new Long(constrained));
  this.constrained = constrained;
}

public long _persistence_get_constrainer()
{
  _persistence_checkFetched("constrainer");
  return this.constrainer;
}

public void _persistence_set_constrainer(long constrainer)
{
  _persistence_checkFetchedForSet("constrainer");
  // The old id is boxed before the field is overwritten so the event reports it.
  _persistence_propertyChange("constrainer", new Long(this.constrainer), new Long(constrainer));
  this.constrainer = constrainer;
}

public PropertyChangeListener _persistence_getPropertyChangeListener()
{
  return this._persistence_listener;
}

public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)
{
  this._persistence_listener = listener;
}

public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue)
{
  if (this._persistence_listener != null && oldValue != newValue)
  {
    this._persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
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

// Empty, leaving the fetch group unchanged.
public void _persistence_resetFetchGroup()
{
}

public boolean _persistence_isAttributeFetched(String attribute)
{
  // A null fetch group counts every attribute as fetched.
  return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
}

public void _persistence_checkFetched(String attribute)
{
  if (!_persistence_isAttributeFetched(attribute))
  {
    EntityManagerImpl.processUnfetchedAttribute(this, attribute);
  }
}

public void _persistence_checkFetchedForSet(String attribute)
{
  if (!_persistence_isAttributeFetched(attribute))
  {
    // Writing an unloaded id is passed to EntityManagerImpl before the field changes.
    EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
  }
}

public List _persistence_getRelationships()
{
  return this._persistence_relationshipInfo;
}

public void _persistence_setRelationships(List list)
{
  this._persistence_relationshipInfo = list;
}

public Link _persistence_getHref()
{
  return this._persistence_href;
}

public void _persistence_setHref(Link link)
{
  this._persistence_href = link;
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
