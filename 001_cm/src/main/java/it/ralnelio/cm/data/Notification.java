/*
 * Persists a message with a severity type, a creation time, an optional link and a hidden/read
 * status that NotificationStatusConverter maps to a column. In JSON, hidden and read sit at the
 * top level of the object through @JsonUnwrapped. asStatusList turns two optional flags into the
 * status combinations they allow. update copies every field except id from another notification.
 * Accessors pass through _persistence_ methods that check the fetch group before reads and writes,
 * and setters report changes to a registered PropertyChangeListener. Equality and hashing use only
 * id.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.converter.NotificationStatusConverter;

import java.util.Collections;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.joda.time.DateTime;

@Entity
@XmlRootElement
public class Notification implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * The XML type name NotificationType keeps this nested enum from clashing with other types
     * named Type. Values are persisted by constant name, so renaming a constant changes what is
     * stored and read back.
     */
    @XmlType(name = "NotificationType")
    public static enum Type {
        info, success, warning, danger;
    }

    /**
     * Lombok supplies accessors, value-based equals and hashCode, and a constructor taking hidden
     * and then read. That order matters wherever new Status(a, b) is written.
     */
    @XmlType(name = "NotificationStatus")
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Status {
        private boolean hidden;
        private boolean read;
    }

    /**
     * The database assigns the key on insert through an identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    /**
     * Exposed in JSON as created_at and stored in CREATED_AT; the field holds a Joda DateTime.
     */
    @JsonProperty("created_at")
    @NotNull
    @Basic(optional = false)
    @Column(name = "CREATED_AT")
    private DateTime createdAt;

    /**
     * Stored as the constant's name, not its ordinal.
     */
    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private Type type;

    /**
     * Required and limited to 512 characters by validation.
     */
    @NotNull
    @Size(max = 512)
    @Basic(optional = false)
    private String message;

    /**
     * The only optional field, up to 255 characters; the typed constructor leaves it null.
     */
    @Size(max = 255)
    private String url;

    /**
     * Stored through the converter and flattened in JSON, so hidden and read appear beside message
     * rather than inside a nested status object.
     */
    @JsonUnwrapped
    @NotNull
    @Basic(optional = false)
    @Convert(converter = NotificationStatusConverter.class)
    private Status status;

    /**
     * Stamps the current time and starts the notification visible and unread. The id is set to 0L
     * directly, bypassing change tracking.
     */
    public Notification(Type type, String message) {
        this.id = 0L;
        this.createdAt = DateTime.now();
        this.type = type;
        this.message = message;
        this.status = new Status(false, false);
    }
    
    /**
     * Returns the statuses matching the given filters; a null flag means either value. For
     * example, hidden=true and read=null gives (true,false) and (true,true).
     */
    public static List<Status> asStatusList(Boolean hidden, Boolean read) {
        List<Status> statuses;
        // With both flags set, exactly one combination matches, returned as an immutable singleton
        // list.
        if (hidden != null && read != null) {
            statuses = Collections.singletonList(new Status(hidden, read));
        } else {
            // Capacity 2 matches the most entries the branches below can add.
            statuses = Lists.newArrayListWithExpectedSize(2); 
            // Only hidden is fixed, so both read values are listed.
            if (hidden != null) {
                statuses.add(new Status(hidden, false));
                statuses.add(new Status(hidden, true));
            } else if (read != null) {
                statuses.add(new Status(false, read));
                statuses.add(new Status(true, read));
            }
        }
        // When both flags are null, neither branch adds anything and the result is an empty,
        // mutable list. Callers get a mutable list except in the both-set case.
        return statuses;
    }

    /**
     * Each field is copied through the tracking setters, so fetch checks run and a listener sees
     * one event per changed field. id is not copied, so this keeps its identity. The Status
     * instance is shared with n rather than copied, so later flag changes on it show in both.
     */
    public void update(Notification n) {
        this._persistence_set_createdAt(n._persistence_get_createdAt());
        this._persistence_set_type(n._persistence_get_type());
        this._persistence_set_message(n._persistence_get_message());
        this._persistence_set_url(n._persistence_get_url());
        this._persistence_set_status(n._persistence_get_status());
    }

    /**
     * Every getter reads through its fetch-checking accessor.
     */
    public Long getId() {
        return this._persistence_get_id();
    }

    public DateTime getCreatedAt() {
        return this._persistence_get_createdAt();
    }

    public Type getType() {
        return this._persistence_get_type();
    }

    public String getMessage() {
        return this._persistence_get_message();
    }

    public String getUrl() {
        return this._persistence_get_url();
    }

    public Status getStatus() {
        return this._persistence_get_status();
    }

    public void setId(Long id) {
        this._persistence_set_id(id);
    }
    
    /**
     * Repeats the JSON name so deserialization routes created_at to this setter.
     */
    @JsonProperty("created_at")
    public void setCreatedAt(DateTime createdAt) {
        this._persistence_set_createdAt(createdAt);
    }

    public void setType(Type type) {
        this._persistence_set_type(type);
    }

    public void setMessage(String message) {
        this._persistence_set_message(message);
    }

    public void setUrl(String url) {
        this._persistence_set_url(url);
    }

    /**
     * Lets the flattened hidden and read properties be read back into a Status.
     */
    @JsonUnwrapped
    public void setStatus(Status status) {
        this._persistence_set_status(status);
    }

    /**
     * Leaves every field null, including id and status, unlike the typed constructor.
     */
    public Notification() {
    }

    /**
     * Prints only the message, so id, type and status are absent.
     */
    public String toString() {
        return "Notification(message=" + this.getMessage() + ")";
    }

    /**
     * Compares ids only. Two notifications from the typed constructor both hold id 0L and are
     * equal until the database assigns real ids; two with null ids are also equal.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Notification)) return false;
        final Notification other = (Notification)o;
        if (!other.canEqual((Object)this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Notification;
    }

    /**
     * A null id gives 1 * 59 + 43 = 102; an id of 0L gives 59 + 0 = 59. This matches equals, which
     * also looks only at id.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

    /**
     * Clears this object's tracking state on a fresh clone and returns the same object.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    /**
     * Relies on Object.clone to make a shallow copy, so the clone and this object share the same
     * Status and DateTime instances.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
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
     * The PersistenceObject constructor sets nothing, so the result starts with every field null.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
        return new Notification(original);
    }
    public Notification(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
    }

    /**
     * Returns raw field values without fetch checks. A name matches only when it is the same
     * String instance as the literal, and an unknown name gives null.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "createdAt") {
            return this.createdAt;
        }
        if (attribute == "id") {
            return this.id;
        }
        if (attribute == "type") {
            return this.type;
        }
        if (attribute == "message") {
            return this.message;
        }
        if (attribute == "url") {
            return this.url;
        }
        if (attribute == "status") {
            return this.status;
        }
        return null;
    }

    /**
     * Assigns after casting to the field's type, so a mismatched value throws ClassCastException.
     * No change event fires, and unknown names are ignored.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "createdAt") {
            this.createdAt = (org.joda.time.DateTime)value;
        }
        else {
            if (attribute == "id") {
                this.id = (java.lang.Long)value;
            }
            else {
                if (attribute == "type") {
                    this.type = (Type)value;
                }
                else {
                    if (attribute == "message") {
                        this.message = (java.lang.String)value;
                    }
                    else {
                        if (attribute == "url") {
                            this.url = (java.lang.String)value;
                        }
                        else {
                            if (attribute == "status") {
                                this.status = (Status)value;
                            }
                        }
                    }
                }
            }
        }
    }

    public DateTime _persistence_get_createdAt() {
        this._persistence_checkFetched("createdAt");
        return this.createdAt;
    }
    /**
     * The event is sent before assignment so it can still carry the previous timestamp.
     */
    public void _persistence_set_createdAt(DateTime createdAt){
        this._persistence_checkFetchedForSet("createdAt");
        this._persistence_propertyChange("createdAt", this.createdAt, createdAt);
        this.createdAt = createdAt;
    }
    public Long _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }
    public void _persistence_set_id(Long id){
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }
    public Type _persistence_get_type() {
        this._persistence_checkFetched("type");
        return this.type;
    }
    /**
     * Enum constants are singletons, so setting the same type again fires no event.
     */
    public void _persistence_set_type(Type type){
        this._persistence_checkFetchedForSet("type");
        this._persistence_propertyChange("type", this.type, type);
        this.type = type;
    }
    public String _persistence_get_message() {
        this._persistence_checkFetched("message");
        return this.message;
    }
    public void _persistence_set_message(String message){
        this._persistence_checkFetchedForSet("message");
        this._persistence_propertyChange("message", this.message, message);
        this.message = message;
    }
    public String _persistence_get_url() {
        this._persistence_checkFetched("url");
        return this.url;
    }
    public void _persistence_set_url(String url){
        this._persistence_checkFetchedForSet("url");
        this._persistence_propertyChange("url", this.url, url);
        this.url = url;
    }
    public Status _persistence_get_status() {
        this._persistence_checkFetched("status");
        return this.status;
    }
    /**
     * Change detection compares references, so replacing the status with a different Status
     * holding equal flags still fires an event.
     */
    public void _persistence_set_status(Status status){
        this._persistence_checkFetchedForSet("status");
        this._persistence_propertyChange("status", this.status, status);
        this.status = status;
    }
    public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }
    public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }
    /**
     * Does nothing without a listener, and fires no event when old and new are the same reference,
     * including when both are null.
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
    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
    /**
     * Has an empty body, so calling it leaves the current fetch group in place.
     */
    public void _persistence_resetFetchGroup() {
    }
    /**
     * Every attribute counts as fetched while no fetch group is set.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        org.eclipse.persistence.queries.FetchGroup localFetchGroup = _persistence_fetchGroup;
        return (localFetchGroup == null || localFetchGroup.containsAttributeInternal(attribute));
    }
    /**
     * An unfetched attribute is handed to EntityManagerImpl before the field is read.
     */
    public void _persistence_checkFetched(String attribute) {
        if ( !_persistence_isAttributeFetched(attribute)){ 
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }
    /**
     * The write path uses the set-specific provider call.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if ( !_persistence_isAttributeFetched(attribute)){ 
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }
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
    static final long serialVersionUID = -76542510847336560L;
    /**
     * Transient, so Java serialization skips this provider state.
     */
    transient protected Object _persistence_primaryKey;
    transient protected org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    transient protected java.beans.PropertyChangeListener _persistence_listener;
    /**
     * Excluded from JPA mapping and XML, but still part of Java serialization.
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
     * Lets the clone path rethrow any Throwable without declaring it, because T is inferred as
     * RuntimeException.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {throw (T) t;}

}
