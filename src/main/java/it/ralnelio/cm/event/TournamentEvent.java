/*
 * Extends the shared application event with the tournament day it belongs to. A Lombok builder
 * covers all parent fields plus the day, and equality and hash code also include the parent's
 * fields.
 */
package it.ralnelio.cm.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.LocalDateTime;

@XmlRootElement
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class TournamentEvent extends AppEvent {

    /**
     * Left out of Jackson JSON; the repository stores it in the day_id column.
     */
    @JsonIgnore
    private Long day;

    @Builder
    public TournamentEvent(Long id,
                           LocalDateTime time,
                           String principal,
                           String source,
                           AppEventType type,
                           AppEventPayloadType payloadType,
                           JsonNode payloadData,
                           Long day) {
        super(id, time, principal, source, type, payloadType, payloadData);
        this.day = day;
    }
}
