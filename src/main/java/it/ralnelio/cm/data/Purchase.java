/*
 * Purchase is a persisted entity that records when and how something was paid for: the time, the
 * payment kind, amount, fee, points, and links to a Day, a Purchasable and a Performance. Every
 * public getter and setter goes through a matching _persistence_get_ or _persistence_set_
 * accessor. The accessor first asks the shared fetch group whether the attribute is loaded;
 * setters then report the old and new value to the registered PropertyChangeListener before
 * storing it. The purchasable and performance links are also mirrored in value holders so they
 * load on demand. Name-based access and a clone hook let the persistence layer copy instances and
 * read or fill fields without those checks.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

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
 * Equality and hash code use only id, so two purchases with the same id are equal whatever their
 * other fields hold; toString prints just day, purchasable and performance.
 */
@Entity
@NoArgsConstructor
@ToString(of = {"day", "purchasable", "performance"})
@EqualsAndHashCode(of = {"id"})
@XmlRootElement
public class Purchase implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	// The database identity column supplies the key on insert, so the value held before the row is
	// written is only a placeholder.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;
	@NotNull
	@Basic(optional = false)
	@Column(name = "PC_TIME")
	private DateTime time;
	// Kept out of JSON in both directions; the setter below carries the same annotation.
	@JsonIgnore
	@Column(name = "LAST_UPDATE")
	private DateTime lastUpdate;
	// Stored by constant name, so reordering the enum's constants does not change stored rows, but
	// renaming a constant does.
	@NotNull
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private Payment payment;
	// Ten digits in total with two after the point, so the largest value is 99999999.99; the same
	// holds for fee.
	@Column(precision = 10, scale = 2)
	private BigDecimal amount;
	@Column(precision = 10, scale = 2)
	private BigDecimal fee;
	// Validation rejects negative numbers; a null value passes, since the constraint only checks
	// non-null values.
	@Min(0)
	private Integer points;
	// A one-to-one link with the default eager fetch, so it has no value holder and is read
	// straight from its field.
	@NotNull
	@JoinColumn(name = "DAY", referencedColumnName = "ID")
	@OneToOne
	@JsonIgnore
	private Day day;
	// Loaded on first access through _persistence_purchasable_vh rather than with the purchase
	// row.
	@NotNull
	@JoinColumn(name = "ITEM", referencedColumnName = "ID")
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private Purchasable purchasable;
	// Loaded on demand through _persistence_performance_vh, the same way as purchasable.
	@NotNull
	@JoinColumn(name = "PERFORMANCE", referencedColumnName = "ID")
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private Performance performance;
	
	/**
	 * Construct a new simple purchase
	 * 
	 * @param day day owner
	 * @param purchasable item
	 * @param performance performance
	 * @param time time of the purchase, now if null
	 * @param payment payment type
	 */
	public Purchase(Day day, Purchasable purchasable,
			Performance performance, DateTime time, Payment payment) {
		// Fields are written directly here, not through setters, so no change event fires and no
		// value holder is created yet; holders are built from these fields on first access.
		this.id = 0L;
		// A null time falls back to the current instant.
		this.time = time != null ? time : DateTime.now();
		this.payment = payment;
		this.day = day;
		this.purchasable = purchasable;
		this.performance = performance;
	}
	
	/**
	 * Construct a new simple purchase
	 * 
	 * @param day day owner
	 * @param purchasable item
	 * @param performance performance
	 * @param payment payment type
	 */
	public Purchase(Day day, Purchasable purchasable, Performance performance,
			Payment payment) {
		// Passes the current instant explicitly, so the null fallback in the main constructor
		// never applies on this path.
		this(day, purchasable, performance, DateTime.now(), payment);
	}

	/**
	 * Constructor used by the weaved factory method.
	 */
	public Purchase(PersistenceObject object) {
	}

	// Each public getter delegates to its _persistence_get_ accessor, so an attribute outside the
	// current fetch group is handed to EntityManagerImpl before its value is returned.
	public Long getId() {
		return _persistence_get_id();
	}

	public DateTime getTime() {
		return _persistence_get_time();
	}

	public DateTime getLastUpdate() {
		return _persistence_get_lastUpdate();
	}

	public Payment getPayment() {
		return _persistence_get_payment();
	}

	public BigDecimal getAmount() {
		return _persistence_get_amount();
	}

	public BigDecimal getFee() {
		return _persistence_get_fee();
	}

	public Integer getPoints() {
		return _persistence_get_points();
	}

	public Day getDay() {
		return _persistence_get_day();
	}

	public Purchasable getPurchasable() {
		return _persistence_get_purchasable();
	}

	public Performance getPerformance() {
		return _persistence_get_performance();
	}

	// Each public setter delegates to its _persistence_set_ accessor, so the change listener sees
	// the old and new value.
	public void setId(Long id) {
		_persistence_set_id(id);
	}

	public void setTime(DateTime time) {
		_persistence_set_time(time);
	}

	// Hidden from JSON together with the field, so incoming JSON cannot set lastUpdate.
	@JsonIgnore
	public void setLastUpdate(DateTime lastUpdate) {
		_persistence_set_lastUpdate(lastUpdate);
	}

	public void setPayment(Payment payment) {
		_persistence_set_payment(payment);
	}

	public void setAmount(BigDecimal amount) {
		_persistence_set_amount(amount);
	}

	public void setFee(BigDecimal fee) {
		_persistence_set_fee(fee);
	}

	public void setPoints(Integer points) {
		_persistence_set_points(points);
	}

	// The three relationship setters are hidden from JSON, so links are set only in code and never
	// from request bodies.
	@JsonIgnore
	public void setDay(Day day) {
		_persistence_set_day(day);
	}

	@JsonIgnore
	public void setPurchasable(Purchasable purchasable) {
		_persistence_set_purchasable(purchasable);
	}

	@JsonIgnore
	public void setPerformance(Performance performance) {
		_persistence_set_performance(performance);
	}


	// A shallow clone shares the original's value-holder objects; cloning them gives the copy its
	// own holders, so setting a link on one object no longer changes the other.
	public Object _persistence_post_clone() {
		if (_persistence_purchasable_vh != null) {
			_persistence_purchasable_vh = (WeavedAttributeValueHolderInterface)_persistence_purchasable_vh.clone();
		}
		if (_persistence_performance_vh != null) {
			_persistence_performance_vh = (WeavedAttributeValueHolderInterface)_persistence_performance_vh.clone();
		}
		// Clearing listener, fetch group, session and cached key detaches the copy, so its changes
		// are not reported to the original's tracker.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	
	@Override
	public Object _persistence_shallow_clone() {
		try {
			// Object.clone copies each field by reference; Purchase implements Cloneable, so the
			// catch only rethrows unchecked whatever still escapes.
			return super.clone();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	@Override
	public Object _persistence_getId() {
		// This is the key cached by the persistence layer and is separate from the id field; it
		// starts null and post-clone resets it to null.
		return _persistence_primaryKey;
	}
	
	@Override
	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}
	
	@Override
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}
	
	@Override
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	@Override
	public Object _persistence_new(PersistenceObject object) {
		// Builds an empty instance through the PersistenceObject constructor, which sets nothing,
		// so every field starts as null.
		return new Purchase(object);
	}

	// attribute names are compared by identity, as passed in by the persistence layer
	@Override
	public Object _persistence_get(String attribute) {
		if (attribute == "amount") {
			return amount;
		}
		if (attribute == "purchasable") {
			return purchasable;
		}
		if (attribute == "performance") {
			return performance;
		}
		if (attribute == "lastUpdate") {
			return lastUpdate;
		}
		if (attribute == "fee") {
			return fee;
		}
		if (attribute == "payment") {
			return payment;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "time") {
			return time;
		}
		if (attribute == "day") {
			return day;
		}
		if (attribute == "points") {
			return points;
		}
		return null;
	}

	@Override
	public void _persistence_set(String attribute, Object value) {
		// Writes fields directly, so no change event fires; a value of the wrong type throws
		// ClassCastException, and an unrecognised name is ignored.
		if (attribute == "amount") {
			this.amount = (BigDecimal) value;
			return;
		}
		if (attribute == "purchasable") {
			this.purchasable = (Purchasable) value;
			return;
		}
		if (attribute == "performance") {
			this.performance = (Performance) value;
			return;
		}
		if (attribute == "lastUpdate") {
			this.lastUpdate = (DateTime) value;
			return;
		}
		if (attribute == "fee") {
			this.fee = (BigDecimal) value;
			return;
		}
		if (attribute == "payment") {
			this.payment = (Payment) value;
			return;
		}
		if (attribute == "id") {
			this.id = (Long) value;
			return;
		}
		if (attribute == "time") {
			this.time = (DateTime) value;
			return;
		}
		if (attribute == "day") {
			this.day = (Day) value;
			return;
		}
		if (attribute == "points") {
			this.points = (Integer) value;
			return;
		}
	}

	/**
	 * PersistenceWeavedFetchGroups fetch group.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * PersistenceWeavedFetchGroups setter which should only be called by the weaved code or CopyGroup.
	 */
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * PersistenceWeavedFetchGroups getter which should only be called by the weaved code or CopyGroup.
	 */
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * PersistenceWeavedFetchGroups boolean to force the refresh of a fetchgroup.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * PersistenceWeavedFetchGroups boolean to force the refresh of a fetchgroup.
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * PersistenceWeavedFetchGroups setter to force the refresh of a fetchgroup.
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * PersistenceWeavedFetchGroups method to detect if an attribute has been fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		// A null fetch group means the object was fully loaded. For example, with a group holding
		// only id and time, checking "amount" returns false and the caller hands it to
		// EntityManagerImpl.
		FetchGroup fetchGroup = _persistence_getFetchGroup();
		return fetchGroup == null || fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * PersistenceWeavedFetchGroups method to check for the existence of a fetchgroup and then if the specific attribute has been fetched.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)){
			// Gives the entity manager a chance to deal with an attribute that was not loaded
			// before its field is read.
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * PersistenceWeavedFetchGroups method to reset all attributes to unfetched in the fetchgroup.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * PersistenceWeavedFetchGroups method to determine if we must check the fetch group for object.  
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)){
			// Same test as for reads, but the unfetched attribute is passed to the entity
			// manager's handler for writes.
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public BigDecimal _persistence_get_amount() {
		// The scalar accessors below all follow this pattern: fetch check, then the plain field.
		_persistence_checkFetched("amount");
		return this.amount;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_amount(BigDecimal amount) {
		_persistence_checkFetchedForSet("amount");
		// The event is raised before assignment so the listener sees the value being replaced.
		_persistence_propertyChange("amount", this.amount, amount);
		this.amount = amount;
	}

	/**
	 * PersistenceWeavedLazy ValueHolder attribute.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_purchasable_vh;
	/**
	 * PersistenceWeavedLazy initialization method.
	 */
	protected void _persistence_initialize_purchasable_vh() {
		// The holder is built from whatever the field holds and flagged as newly created, which
		// makes _persistence_get_purchasable_vh sync it with the field on first use.
		if (_persistence_purchasable_vh == null) {
			_persistence_purchasable_vh = new ValueHolder(this.purchasable);
			_persistence_purchasable_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * PersistenceWeavedLazy change tracking callback.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_purchasable_vh() {
		_persistence_initialize_purchasable_vh();
		// When the holder is coordinated with the field or newly created, the current reference is
		// read through the accessor and written back through the setter if it differs from the
		// holder's value.
		if (_persistence_purchasable_vh.isCoordinatedWithProperty() || _persistence_purchasable_vh.isNewlyWeavedValueHolder()) {
			Purchasable purchasable = _persistence_get_purchasable();
			if (purchasable != _persistence_purchasable_vh.getValue()) {
				_persistence_set_purchasable(purchasable);
			}
		}
		return _persistence_purchasable_vh;
	}

	/**
	 * PersistenceWeavedLazy change tracking callback.
	 */
	public void _persistence_set_purchasable_vh(WeavedAttributeValueHolderInterface wavhi) {
		this._persistence_purchasable_vh = wavhi;
		// If the incoming holder is already loaded, the field is brought in line with it through
		// the setter, which also fires a change event.
		if (_persistence_purchasable_vh.isInstantiated()) {
			Purchasable purchasable = _persistence_get_purchasable();
			Object reference = _persistence_purchasable_vh.getValue();
			if (purchasable != reference) {
				_persistence_set_purchasable((Purchasable)reference);
			}
		} else {
			// If the holder is not loaded yet, the field is cleared so the next read goes through
			// the holder instead of a stale reference.
			this.purchasable = null;
		}
	}

	/**
	 * PersistenceWeavedLazy ValueHolder accessor.
	 */
	public Purchasable _persistence_get_purchasable() {
		_persistence_checkFetched("purchasable");
		_persistence_initialize_purchasable_vh();
		// getValue may load the referenced object; the result is cached in the plain field so
		// name-based reads see it.
		this.purchasable = (Purchasable)_persistence_purchasable_vh.getValue();
		return this.purchasable;
	}

	/**
	 * PersistenceWeavedLazy ValueHolder setter.
	 */
	public void _persistence_set_purchasable(Purchasable purchasable) {
		_persistence_checkFetchedForSet("purchasable");
		_persistence_initialize_purchasable_vh();
		// The field is refreshed from the holder first so the event below reports the value
		// actually held as the old value, not a stale field.
		this.purchasable = (Purchasable) _persistence_purchasable_vh.getValue();
		_persistence_propertyChange("purchasable", this.purchasable, purchasable);
		this.purchasable = purchasable;
		// The holder is updated last so the field and holder end up with the same reference.
		_persistence_purchasable_vh.setValue(purchasable);
	}

	/**
	 * PersistenceWeavedLazy ValueHolder attribute.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_performance_vh;
	/**
	 * PersistenceWeavedLazy initialization method.
	 */
	protected void _persistence_initialize_performance_vh() {
		// Same scheme as the purchasable holder: built from the current field and flagged as new
		// so the first holder read syncs it.
		if (_persistence_performance_vh == null) {
			_persistence_performance_vh = new ValueHolder(this.performance);
			_persistence_performance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * PersistenceWeavedLazy change tracking callback.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_performance_vh() {
		_persistence_initialize_performance_vh();
		// Syncs the holder with the field when it is coordinated or new, mirroring the purchasable
		// case.
		if (_persistence_performance_vh.isCoordinatedWithProperty() || _persistence_performance_vh.isNewlyWeavedValueHolder()) {
			Performance performance = _persistence_get_performance();
			if (performance != _persistence_performance_vh.getValue()) {
				_persistence_set_performance(performance);
			}
		}
		return _persistence_performance_vh;
	}

	/**
	 * PersistenceWeavedLazy change tracking callback.
	 */
	public void _persistence_set_performance_vh(WeavedAttributeValueHolderInterface wavhi) {
		// Installs the given holder; a loaded one drives the field through the setter, while an
		// unloaded one clears the field.
		this._persistence_performance_vh = wavhi;
		if (_persistence_performance_vh.isInstantiated()) {
			Performance performance = _persistence_get_performance();
			Object reference = _persistence_performance_vh.getValue();
			if (performance != reference) {
				_persistence_set_performance((Performance)reference);
			}
		} else {
			this.performance = null;
		}
	}

	/**
	 * PersistenceWeavedLazy ValueHolder accessor.
	 */
	public Performance _persistence_get_performance() {
		_persistence_checkFetched("performance");
		_persistence_initialize_performance_vh();
		// Reading the holder may load the performance; the field keeps the result for name-based
		// access.
		this.performance = (Performance)_persistence_performance_vh.getValue();
		return this.performance;
	}

	/**
	 * PersistenceWeavedLazy ValueHolder setter.
	 */
	public void _persistence_set_performance(Performance performance) {
		_persistence_checkFetchedForSet("performance");
		_persistence_initialize_performance_vh();
		// Refreshed from the holder so the change event's old value matches what the holder really
		// held.
		this.performance = (Performance) _persistence_performance_vh.getValue();
		_persistence_propertyChange("performance", this.performance, performance);
		this.performance = performance;
		// Field and holder are both updated so later reads through either one agree.
		_persistence_performance_vh.setValue(performance);
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public DateTime _persistence_get_lastUpdate() {
		_persistence_checkFetched("lastUpdate");
		return this.lastUpdate;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_lastUpdate(DateTime lastUpdate) {
		// Setters fire the change event only when a listener is attached; otherwise they just
		// store the value.
		_persistence_checkFetchedForSet("lastUpdate");
		_persistence_propertyChange("lastUpdate", this.lastUpdate, lastUpdate);
		this.lastUpdate = lastUpdate;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public BigDecimal _persistence_get_fee() {
		_persistence_checkFetched("fee");
		return this.fee;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_fee(BigDecimal fee) {
		_persistence_checkFetchedForSet("fee");
		_persistence_propertyChange("fee", this.fee, fee);
		this.fee = fee;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public Payment _persistence_get_payment() {
		_persistence_checkFetched("payment");
		return this.payment;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_payment(Payment payment) {
		_persistence_checkFetchedForSet("payment");
		_persistence_propertyChange("payment", this.payment, payment);
		this.payment = payment;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_id(Long id) {
		// Changing id this way is reported to the listener like any other attribute.
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public DateTime _persistence_get_time() {
		_persistence_checkFetched("time");
		return this.time;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_time(DateTime time) {
		_persistence_checkFetchedForSet("time");
		_persistence_propertyChange("time", this.time, time);
		this.time = time;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public Day _persistence_get_day() {
		// Day has no value holder, so its accessor reads the field after the fetch check.
		_persistence_checkFetched("day");
		return this.day;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_day(Day day) {
		_persistence_checkFetchedForSet("day");
		_persistence_propertyChange("day", this.day, day);
		this.day = day;
	}

	/**
	 * PersistenceWeavedFetchGroups accessor.
	 */
	public Integer _persistence_get_points() {
		_persistence_checkFetched("points");
		return this.points;
	}

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_set_points(Integer points) {
		_persistence_checkFetchedForSet("points");
		_persistence_propertyChange("points", this.points, points);
		this.points = points;
	}

	/**
	 * PersistenceWeavedChangeTracking attribute.
	 */
	transient protected PropertyChangeListener _persistence_listener;

	/**
	 * PersistenceWeavedChangeTracking setter.
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * PersistenceWeavedChangeTracking getter.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * PersistenceWeavedChangeTracking method to track changes.
	 */
	public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
		// With no listener attached, changes are not reported at all; post-clone leaves copies in
		// this state.
		if (this._persistence_listener != null){
			// References are compared by identity, so two distinct but equal values, such as new
			// BigDecimal("1.00") twice, still raise an event, while passing the same object again
			// raises none.
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
			}
		}
	}

	/**
	 * PersistenceWeavedRest item links.
	 */
	protected transient ItemLinks _persistence_links;

	/**
	 * PersistenceWeavedRest setter.
	 */
	@Override
	public void _persistence_setLinks(ItemLinks links) {
		// Links and href are held for the REST layer and are transient, so Java serialization does
		// not keep them.
		this._persistence_links = links;
	}

	/**
	 * PersistenceWeavedRest getter.
	 */
	@Override
	public ItemLinks _persistence_getLinks() {
		return _persistence_links;
	}

	/**
	 * PersistenceWeavedRest href link.
	 */
	protected transient Link _persistence_href;

	/**
	 * PersistenceWeavedRest setter.
	 */
	@Override
	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}

	/**
	 * PersistenceWeavedRest getter.
	 */
	@Override
	public Link _persistence_getHref() {
		return _persistence_href;
	}

	/**
	 * PersistenceWeavedRest relationship information of an object.
	 */
	protected transient List _persistence_relationshipInfo;

	/**
	 * PersistenceWeavedRest setter.
	 */
	@Override
	public void _persistence_setRelationships(List relationshipInfo) {
		this._persistence_relationshipInfo = relationshipInfo;
	}

	/**
	 * PersistenceWeavedRest getter.
	 */
	@Override
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	/**
	 * PersistenceObject primaryKey.
	 */
	protected transient Object _persistence_primaryKey;
	/**
	 * PersistenceObject cacheKey.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * PersistenceObject session.
	 */
	transient protected Session _persistence_session;

	/**
	 * PersistenceObject session setter.
	 */
	@Override
	public void _persistence_setSession(Session session) {
		// The session is transient and post-clone clears it, so a serialized or cloned purchase
		// carries no session.
		this._persistence_session = session;
	}

	/**
	 * PersistenceObject session getter.
	 */
	@Override
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	// Fixed so that serialized purchases still deserialize after this class changes; changing it
	// makes earlier serialized instances unreadable.
	static final long serialVersionUID = -3651114633907918918L;

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable, checked or not,
		// propagates unchanged; the declared return type only lets callers write throw
		// rethrow(ex).
		throw (T) thrown;
	}

}
