/*
 * Persists a named display layout in VIEWER_LAYOUT: which informative fields to hide, the colors
 * of each screen element, optional background image files and a level audio file. Equality and
 * hash code rest on id alone, and toString shows only the name. The full constructor starts every
 * hide flag false and the layout editable, and the shorter constructors delegate to it with a null
 * name and null colors.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name="VIEWER_LAYOUT")
@XmlRootElement
@Data
@EqualsAndHashCode(of="id")
@ToString(of="name")
public class ViewerLayout {

	public static final long DEFAULT_ID=1;
	private static final int DEFAULT_TYPE = 1;
	
	/**
	 * Equality uses only this field, so two layouts with the same id compare equal whatever their
	 * other settings.
	 */
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	@Basic(optional=false)
	private Long id;
	
	@NotNull
	@Basic(optional=false)
	private int type;
	@Size(min=3, max=255)
	@NotNull
	@Basic(optional=false)
	private String name;
	@NotNull
	@Basic(optional=false)
	private boolean editable;
	//Informative fields visibility -- T = hide
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_PRIZE_POOL")
	private boolean hidePrizePool;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_ADDON")
	private boolean hideAddon;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_BORDER")
	private boolean hideBorder;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_PLAYERS")
	private boolean hidePlayers;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_LATE")
	private boolean hideRegisterUntil;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_ENTRIES")
	private boolean hideEntries;
	@NotNull
	@Basic(optional=false)
	@Column(name="HIDE_RE")
	private boolean hideReEntries;
	@NotNull
	@Basic(optional=false)
	@Column(name="SEPARATE_RE")
	private boolean separateReEntries;
	
	//Coloring
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="BG_COLOR")
	private String backColor;
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="LABEL_COLOR")
	private String labelColor;
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="TEXT_COLOR")
	private String textColor;
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="CLOCK_COLOR")
	private String clockColor;
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="PAUSE_COLOR")
	private String pauseColor;
	@Size(min=3, max=16)
	@NotNull
	@Basic(optional=false)
    @Column(name="TICKER_COLOR")
	private String tickerColor;
	/**
	 * The only color without NotNull, so it may stay null, and no constructor sets it.
	 */
	@Size(min=3, max=16)
    @Column(name="BORDER_COLOR")
	private String borderColor;
	
	/**
	 * The file columns have only a maximum size and no NotNull, so they stay null unless set after
	 * construction.
	 */
	@Size(max=255)
    @Column(name="HEADER_LEFT_BG_FILE")
	private String leftHeaderBg;
	@Size(max=255)
    @Column(name="HEADER_RIGHT_BG_FILE")
	private String rightHeaderBg;
	@Size(max=255)
	@Column(name="FOOTER_BG_FILE")
	private String footerBg;
	@Size(max=255)
	@Column(name="MAIN_BG_FILE")
	private String mainBg;
	@Size(max=255)
	@Column(name="LEVEL_AUDIO_FILE")
	private String levelAudio;
	
	
	
	/**
	 * Pause color copies the clock color and ticker color copies the text color, so passing four
	 * colors fills all six required colors.
	 */
	public ViewerLayout(Long id, int type, String name, String backColor, String labelColor, String textColor, String clockColor) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.editable = true;
	
		this.hidePrizePool = false;
		this.hideAddon = false;
		this.hideBorder = false;
		this.hidePlayers = false;
		this.hideRegisterUntil = false;
		this.hideEntries = false;
		this.hideReEntries = false;
		this.separateReEntries = false;
	
		this.backColor = backColor;
		this.labelColor = labelColor;
		this.textColor = textColor;
		this.clockColor = clockColor;
		this.pauseColor = clockColor;
		this.tickerColor = textColor;
	}
	
	public ViewerLayout(Long id) {
		// Passes null for the name and colors, so the result fails the NotNull and Size checks
		// until those are set; the no-argument constructor does the same with id 0.
		this(id, DEFAULT_TYPE, null, null, null, null, null);
	}
	
	public ViewerLayout() {
		this(0L, DEFAULT_TYPE, null, null, null, null, null);
	}
}
