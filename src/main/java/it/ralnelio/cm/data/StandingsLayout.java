/*
 * JPA entity for the STANDINGS_LAYOUT table, also exposed as a JAXB root element, that stores a
 * display template for standings boards: its kind, name, whether it can be edited, flags that hide
 * single columns, four colours and optional header and footer background file names. Equality and
 * hashing use only id, and toString shows only name.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representa il template di layout dei tabelloni.
 *
 */
@Entity
@Table(name = "STANDINGS_LAYOUT")
@XmlRootElement
@lombok.EqualsAndHashCode(of = { "id" })
@lombok.ToString(of = { "name" })
public class StandingsLayout {

	static final long serialVersionUID = 234821047379012705L;
	
	// Stored by ordinal, so reordering or inserting constants before jackpot changes the meaning
	// of rows already saved.
	@XmlType(name = "StandingsLayoutType")
	public enum Type {
		none,
		base,
		cash,
		jackpot
	}

	// Filled by the database identity column; because equals and hashCode use only this field, two
	// layouts with the same id are equal whatever their other values.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
    @lombok.Getter @lombok.Setter
	private Long id;

	@NotNull
	@Basic(optional = false)
	@Enumerated(value = EnumType.ORDINAL)
    @lombok.Getter @lombok.Setter
	private Type type;

	@NotNull
	@Size(min = 3, max = 255)
	@Basic(optional = false)
	@lombok.Getter @lombok.Setter
	private String name;

	// A primitive boolean cannot be null, so NotNull on these flags always passes.
	@Basic(optional = false)
	@NotNull
	@lombok.Getter @lombok.Setter
	private boolean editable;
	
	@Basic(optional = false)
	@NotNull
	@Column(name = "HIDE_COUNTRY")
	@lombok.Getter @lombok.Setter
	private boolean hideCountry;

	@Basic(optional = false)
	@NotNull
	@Column(name = "HIDE_SEAT")
	@lombok.Getter @lombok.Setter
	private boolean hideSeat;
	
	@Basic(optional = false)
	@NotNull
	@Column(name = "HIDE_ADDON")
	@lombok.Getter @lombok.Setter
	private boolean hideAddon;

	@Basic(optional = false)
	@NotNull
	@Column(name = "HIDE_REWARDS")
	@lombok.Getter @lombok.Setter
	private boolean hideRewards;

	@Basic(optional = false)
	@NotNull
	@Column(name = "HIDE_RE")
	@lombok.Getter @lombok.Setter
	private boolean hideReEntries;

	// Colour strings must be 3 to 16 characters long; their format is not checked here.
	@Size(min = 3, max = 16)
	@Basic(optional = false)
	@NotNull
	@Column(name = "BG_COLOR")
	@lombok.Getter @lombok.Setter
	private String backColor;

	@Size(min = 3, max = 16)
	@Basic(optional = false)
	@NotNull
	@Column(name = "LABEL_COLOR")
	@lombok.Getter @lombok.Setter
	private String labelColor;

	@Size(min = 3, max = 16)
	@Basic(optional = false)
	@NotNull
	@Column(name = "TEXT_COLOR")
	@lombok.Getter @lombok.Setter
	private String textColor;

	@Size(min = 3, max = 16)
	@Basic(optional = false)
	@NotNull
	@Column(name = "TICKER_COLOR")
	@lombok.Getter @lombok.Setter
	private String tickerColor;
    
	// File names may be null or empty, since the minimum size is 0 and there is no NotNull.
	@Size(min = 0, max = 255)
	@Column(name = "HEADER_LEFT_BG_FILE")
	@lombok.Getter @lombok.Setter
	private String leftHeaderBg;

	@Size(min = 0, max = 255)
	@Column(name = "HEADER_RIGHT_BG_FILE")
	@lombok.Getter @lombok.Setter
	private String rightHeaderBg;

	@Size(min = 0, max = 255)
	@Column(name = "FOOTER_BG_FILE")
	@lombok.Getter @lombok.Setter
	private String footerBg;
	
	// A new layout starts editable with every column shown, and the ticker takes the text colour.
	public StandingsLayout(Long id, Type aType, String aName, String aBackColor, String aLabelColor, String aTextColor) {
		this.id = id;
		this.type = aType;
		this.name = aName;

		this.editable = true;
		this.hideCountry = false;
		this.hideSeat = false;
		this.hideAddon = false;
		this.hideRewards = false;
		this.hideReEntries = false;
		
		this.backColor = aBackColor;
		this.labelColor = aLabelColor;
		this.textColor = aTextColor;
		this.tickerColor = aTextColor;
	}

	// Name and colours stay null, so bean validation fails until they are set.
	public StandingsLayout(Long id) {
		this(id, Type.base, null, null, null, null);
	}

	// Uses id 0 rather than null, so all layouts built this way are equal to each other until an
	// id is assigned.
	public StandingsLayout() {
		this(0l, Type.base, null, null, null, null);
	}
	
}
