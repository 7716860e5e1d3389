package it.ralnelio.cm.event;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.joda.time.LocalDateTime;

/**
 * An application event: who did what and when, with its JSON payload. The time is set by the
 * store when the event is written.
 */
@Data
@AllArgsConstructor
public class AppEvent {

    private Long id;
    private LocalDateTime time;
    private String principal;
    private String source;
    private AppEventType type;
    private AppEventPayloadType payloadType;
    private JsonNode payloadData;
}
