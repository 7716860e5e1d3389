/*
 * Persists the display settings of a standings screen: its name, which columns are hidden, its
 * colours and optional background image files for header and footer. The constructors fill every
 * flag and copy the text colour into the ticker colour, so callers only pass colours that differ.
 * Equality rests on the generated id, and toString shows only the name.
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
@Table(name = "STANDINGS_LAYOUT")
@XmlRootElement
@Data
@ToString(of = "name")
@EqualsAndHashCode(of = "id")
public class StandingsLayout {
	
	public final static long DEFAULT_ID = 1L;
	/**
	 * Values for type; the one-argument and no-argument constructors both use DEFAULT_TYPE.
	 */
	public final static int DEFAULT_TYPE = 1;
	public final static int CASH_TYPE = 2;
	
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
	private Long id;
	
	@NotNull
	@Basic(optional = false)
	private int type;
	
	@NotNull 
	@Size(min = 3, max = 255) 
	@Basic(optional=false)
    private String name;

	@NotNull 
	@Basic(optional=false)
    private boolean editable;
	
	@NotNull 
	@Basic(optional=false)
	@Column(name = "HIDE_COUNTRY")
    private boolean hideCountry;
	
	@NotNull 
	@Basic(optional=false)
	@Column(name = "HIDE_SEAT")
    private boolean hideSeat;
	
	@NotNull 
	@Basic(optional=false)
	@Column(name = "HIDE_ADDON")
    private boolean hideAddon;
	
	@NotNull 
	@Basic(optional=false)
	@Column(name = "HIDE_REWARDS")
    private boolean hideRewards;

	@NotNull 
	@Basic(optional=false)
	@Column(name = "HIDE_RE")
    private boolean hideReEntries;
	
	@NotNull 
	@Size(min = 3, max = 16) 
	@Basic(optional=false)
	@Column(name = "BG_COLOR")
    private String backColor;
	
	@NotNull 
	@Size(min = 3, max = 16) 
	@Basic(optional=false)
	@Column(name = "LABEL_COLOR")
    private String labelColor;
	
	@NotNull 
	@Size(min = 3, max = 16) 
	@Basic(optional=false)
	@Column(name = "TEXT_COLOR")
    private String textColor;

	@NotNull 
	@Size(min = 3, max = 16) 
	@Basic(optional=false)
	@Column(name = "TICKER_COLOR")
    private String tickerColor;
	
	/**
	 * Background file names are optional and, unlike the colours, may stay null.
	 */
	@Size(max = 255)
	@Column(name = "HEADER_LEFT_BG_FILE")
	private String leftHeaderBg;

	@Size(max = 255)
	@Column(name = "HEADER_RIGHT_BG_FILE")
	private String rightHeaderBg;

	@Size(max = 255)
	@Column(name = "FOOTER_BG_FILE")
	private String footerBg;
	
	/**
	 * New layouts start editable with every column shown, and the ticker reuses the text colour
	 * until it is set separately.
	 */
	public StandingsLayout(Long id, int type, String name, String backColor, String labelColor, String textColor) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.editable = true;
		this.hideCountry = false;
		this.hideSeat = false;
		this.hideAddon = false;
		this.hideRewards = false; 
		this.hideReEntries = false;
		this.backColor = backColor;
		this.labelColor = labelColor;
		this.textColor = textColor;
		this.tickerColor = textColor;
	}

	public StandingsLayout(Long id) {
		this(id, DEFAULT_TYPE, null, null, null, null);
	}

	public StandingsLayout() {
		// Starts with id 0 rather than null, and leaves name and colours null, so they must be
		// filled in before the @NotNull and @Size checks pass.
		this(0L, DEFAULT_TYPE, null, null, null, null);
	}
	
}
