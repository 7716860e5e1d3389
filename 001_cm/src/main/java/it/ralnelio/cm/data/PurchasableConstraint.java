/*
 * Models one ITEM_CONSTRAINT row, which links two Purchasable items, one constraining the other,
 * keyed by a composite PurchasableConstraintPK of both ids. Public getters and setters pass
 * through the _persistence_get_x and _persistence_set_x pairs. Those first ask the fetch group
 * whether the attribute was loaded, and a setter reports the old and new value to any registered
 * PropertyChangeListener before assigning. The other _persistence_ members hold per-instance
 * EclipseLink state (session, cache key, fetch group, REST links) and provide name-based field
 * access and cloning.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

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

@EqualsAndHashCode(of = {"pk", "constrainer", "constrained"})
@ToString(of = {"pk", "constrainer", "constrained"})
@Entity
@Table(name = "ITEM_CONSTRAINT")
@XmlRootElement
@RequiredArgsConstructor
public class PurchasableConstraint implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
        PersistenceWeavedRest {

	static final long serialVersionUID = -6465032868053940266L;
// Composite key whose two id columns are the only writable copy of CONSTRAINER and CONSTRAINED,
// because both relation mappings below are insertable=false, updatable=false.
@EmbeddedId
  protected PurchasableConstraintPK pk;

	// Read-only mapping of the CONSTRAINER column: assigning this field alone leaves the stored
	// foreign key as pk says. @JsonIgnore keeps the whole Purchasable out of JSON.
	@NotNull
  @JoinColumn(name = "CONSTRAINER", referencedColumnName = "ID",
          insertable = false, updatable = false)
  @ManyToOne(optional = false)
	@JsonIgnore
  private Purchasable constrainer;
	
	// Same arrangement as constrainer, for the CONSTRAINED column.
	@NotNull
  @JoinColumn(name = "CONSTRAINED", referencedColumnName = "ID",
          insertable = false, updatable = false)
  @ManyToOne(optional = false)
	@JsonIgnore
  private Purchasable constrained;

  // EclipseLink weaving state
  protected transient Object _persistence_primaryKey;
  protected transient CacheKey _persistence_cacheKey;
  protected transient PropertyChangeListener _persistence_listener;
  // Kept out of persistence and XML by annotation rather than by the transient keyword.
  @Transient
  @XmlTransient
  protected FetchGroup _persistence_fetchGroup;
  protected transient boolean _persistence_shouldRefreshFetchGroup;
  protected transient Session _persistence_session;
  protected transient List _persistence_relationshipInfo;
  protected transient Link _persistence_href;
  protected transient ItemLinks _persistence_links;
	
	
	 // Builds only the key from raw ids; both relation fields stay null.
	 public PurchasableConstraint(long constrainer, long constrained) {
		    this.pk = new PurchasableConstraintPK(constrainer, constrained);
	 }

   // Takes the key ids from the two items so key and relations agree; a null argument throws
   // NullPointerException from getId().
   public PurchasableConstraint(Purchasable constrainer, Purchasable constrained) {
    this.pk = new PurchasableConstraintPK(constrainer.getId(),constrained.getId());
    this.constrainer = constrainer;
    this.constrained = constrained;
  }

   // Leaves every field null; _persistence_new uses it to make blank instances, ignoring the
   // argument.
   public PurchasableConstraint(PersistenceObject object) {
   }
   
   public Purchasable getConstrained() {
	   return _persistence_get_constrained();
   }
   @JsonIgnore
   public void setConstrained(Purchasable value) {
	    _persistence_set_constrained(value);
   }
   public Purchasable getConstrainer() {
	   return _persistence_get_constrainer();
   } 
   // Replaces only the relation; pk keeps its old ids, and those decide the stored CONSTRAINER
   // column.
   @JsonIgnore
   public void setConstrainer(Purchasable value) {
	   _persistence_set_constrainer(value);
  } 
   public PurchasableConstraintPK getPk() {
	      return _persistence_get_pk();
   }
  public void setPk(PurchasableConstraintPK value) {
		  _persistence_set_pk(value);
  }

  // Applied to a fresh clone: drops listener, fetch group, session and cached id so the copy is
  // detached from the source's tracking, while cache key, links and relationship list stay shared.
  public Object _persistence_post_clone() {
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;
    return this;
  }

  // Object.clone copies every field by reference; @SneakyThrows lets CloneNotSupportedException
  // pass undeclared.
  @SneakyThrows
  public Object _persistence_shallow_clone() {
    return super.clone();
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

  public void _persistence_setCacheKey(CacheKey key) {
    this._persistence_cacheKey = key;
  }

  public Object _persistence_new(PersistenceObject object) {
    return new PurchasableConstraint(object);
  }

  // attribute names are interned, so they are compared by identity
  public Object _persistence_get(String attribute) {
    if (attribute == "pk")
    {
      return this.pk;
    }
    if (attribute == "constrained")
    {
      return this.constrained;
    }
    if (attribute == "constrainer")
    {
      return this.constrainer;
    }
    // Any other name, including an equal string that is not interned, yields null.
    return null;
  }

  // Unknown names are ignored, a wrong value type throws ClassCastException, and no fetch check or
  // change event happens here.
  public void _persistence_set(String attribute, Object value)
  {
    if (attribute == "pk")
    {
      this.pk = ((PurchasableConstraintPK)value);
      return;
    }
    if (attribute == "constrained")
    {
      this.constrained = ((Purchasable)value);
      return;
    }
    if (attribute == "constrainer")
    {
      this.constrainer = ((Purchasable)value);
      return;
    }
  }

public PurchasableConstraintPK _persistence_get_pk()
{
  _persistence_checkFetched("pk");
  return this.pk;
}

public void _persistence_set_pk(PurchasableConstraintPK pk)
{
  _persistence_checkFetchedForSet("pk");
  // The old value is read before assignment so the event can carry it.
  _persistence_propertyChange("pk", this.pk, pk);
  this.pk = pk;
}

public Purchasable _persistence_get_constrained()
{
  _persistence_checkFetched("constrained");
  return this.constrained;
}

public void _persistence_set_constrained(Purchasable constrained)
{
  _persistence_checkFetchedForSet("constrained");
  _persistence_propertyChange("constrained", this.constrained, constrained);
  this.constrained = constrained;
}

public Purchasable _persistence_get_constrainer()
{
  _persistence_checkFetched("constrainer");
  return this.constrainer;
}

public void _persistence_set_constrainer(Purchasable constrainer)
{
  _persistence_checkFetchedForSet("constrainer");
  _persistence_propertyChange("constrainer", this.constrainer, constrainer);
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
  // No event without a listener or when old and new are the same reference; equal but distinct
  // objects still produce one.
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

public void _persistence_resetFetchGroup()
{
}

public boolean _persistence_isAttributeFetched(String attribute)
{
  // A null fetch group means the whole object was loaded, so every attribute counts as fetched;
  // with a group holding only pk, constrainer fails this test.
  return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
}

public void _persistence_checkFetched(String attribute)
{
  if (!_persistence_isAttributeFetched(attribute))
  {
    // Hands the unloaded attribute to EntityManagerImpl before the field is read.
    EntityManagerImpl.processUnfetchedAttribute(this, attribute);
  }
}

public void _persistence_checkFetchedForSet(String attribute)
{
  if (!_persistence_isAttributeFetched(attribute))
  {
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
