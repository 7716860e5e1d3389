/*
 * Models a notification that is persisted and mapped to XML and JSON, holding a creation time, a
 * type, a message, an optional link and a hidden/read status. The status is stored through
 * NotificationStatusConverter and unwrapped into the enclosing JSON object, so hidden and read
 * appear beside the other fields. asStatusList turns two optional filter flags into the exact
 * status combinations they match. update overwrites an existing entity's content from another
 * instance while keeping its own id.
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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@XmlRootElement
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "message")
@NoArgsConstructor
public class Notification {
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @XmlType(name = "NotificationStatus")
    public static class Status {
        private boolean hidden;
        private boolean read;
        
    }
    
    @XmlType(name = "NotificationType")
    public static enum Type {
        info, success, warning, danger;
    }
    
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;
    

    @Column(name = "CREATED_AT")
    @JsonProperty("created_at")
    @NotNull
    @Basic(optional = false)
    private DateTime createdAt;
    
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @NotNull
    private Type type;
    
    @Size(max = 512)
    @NotNull
    @Basic(optional = false)
    private String message;
    
    @Size(max = 255)
    private String url;

    @Convert(converter = NotificationStatusConverter.class)
    @NotNull
    @Basic(optional = false)
    @JsonUnwrapped
    private Status status;
    
    /**
     * Starts with id 0, the current time, no url, and a status that is neither hidden nor read.
     */
    public Notification(Type type, String message) {
        this.id = 0L;
        this.createdAt = DateTime.now();
        this.type = type;
        this.message = message;
        this.status = new Status(false, false);
    }
    
    /**
     * A null flag accepts either value of that flag; for example hidden=true and read=null give
     * [(true,false),(true,true)].
     */
    public static List<Status> asStatusList(Boolean hidden, Boolean read) {
        List<Status> statuses;
        if (hidden != null && read != null) statuses = Collections.singletonList(new Status(hidden, read));
        else {
            statuses = Lists.newArrayListWithExpectedSize(2);
            if (hidden != null) {
                statuses.add(new Status(hidden, false));
                statuses.add(new Status(hidden, true));
            }
            else if (read != null) {
                statuses.add(new Status(false, read));
                statuses.add(new Status(true, read));
            }
        }
        // When both flags are null, no branch adds anything and the returned list is empty.
        return statuses;
    }
    
    /**
     * Copies every field except id; status is assigned by reference, so both objects then share
     * one Status instance.
     */
    public void update(Notification n) {
        this.createdAt = n.createdAt;
        this.type = n.type;
        this.message = n.message;
        this.url = n.url;
        this.status = n.status;        
    }
    
}
