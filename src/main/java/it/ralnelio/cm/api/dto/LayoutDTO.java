/*
 * Data carrier for a display layout: id, type and name, an editable flag, header toggles, colour
 * strings and image or audio references. Lombok generates getters, setters and toString, and
 * @XmlRootElement marks it for JAXB. LightTimerDTO passes it through unchanged from TimerDTO.
 */
package it.ralnelio.cm.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Layout DTO
 * 
 */
@Getter
@Setter
@ToString
@XmlRootElement
public class LayoutDTO {

    private long id;
    private String type;
    private String name;

    private boolean editable;

    // header
    private boolean hidePrizePool;
    private boolean hidePurchases;
    private boolean hideBuyins;
    private boolean hideBorder;
    private boolean hideEntries;
    private boolean separateReEntries;
    private boolean hideRegisterUntil;

    // colors
    private String backColor;
    /**
     * Colours are free-form strings; nothing here checks their format.
     */
    private String labelColor;
    private String textColor;
    private String clockColor;
    private String pauseColor;
    private String tickerColor;
    private String borderColor;

    // background images
    private String leftHeaderBg;
    private String rightHeaderBg;
    private String footerBg;
    private String mainBg;
    /**
     * Although listed under background images, levelAudio is just another string reference with no
     * special handling here.
     */
    private String levelAudio;
}
