/*
 * Carries one level's number, ante, blinds, minutes and pause flag as a JAXB root element. Lombok
 * generates the accessors, the toString and the no-argument constructor JAXB needs.
 */
package it.ralnelio.cm.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO object holding level data.
 */
@NoArgsConstructor
@XmlRootElement
public @Getter @Setter @ToString class LevelDTO {

    private long id;
    private int number;
    private int ante;
    private int smallBlind;
    private int bigBlind;
    private int minutes;
    private boolean pause;

    /**
     * Null input returns null. Otherwise all seven fields are primitives, so the copy shares no
     * state with its source.
     */
    static LevelDTO copyOf(LevelDTO t) {
        if (t == null) {
            return null;
        }
        LevelDTO other = new LevelDTO();
        other.id = t.id;
        other.number = t.number;
        other.ante = t.ante;
        other.smallBlind = t.smallBlind;
        other.bigBlind = t.bigBlind;
        other.minutes = t.minutes;
        other.pause = t.pause;
        return other;
    }

}
