/*
 * Persistent club record holding identity, contact data, points and credits formulas, mobile and
 * printing switches, dates, limits and custom labels. Bean-validation annotations bound each
 * field, and regular expressions restrict the phone, e-mail, website and formula text. The
 * three-argument constructor stamps both timestamps in UTC and fills every required setting with a
 * default. The no-argument constructor delegates to it, so either way a new instance starts with
 * the same defaults.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Data
@Entity
@XmlRootElement
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "code"))
@ToString(of = {"name"})
@EqualsAndHashCode(of = {"id"})
public class Club {
	// Built only from tokens that the formula pattern below accepts.
	private static final String DEFAULT_POINTS_FORMULA = "num+re-pos+1";
	private static final String DEFAULT_CREDITS_FORMULA = "0";
	private static final int DEFAULT_EARLY_RENEWALS = 14;
	private static final int DEFAULT_PRE_EXPIRE_VALIDITY = 60;
	private static final int DEFAULT_TABLE_BALANCING_LIMIT = 2;
	// Database-generated identity; equality uses only this field, so two instances with the same
	// id compare equal whatever their other fields hold.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;
	// Creation time in UTC; this and the update time are both set by the constructor and kept out
	// of JSON output.
	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	@Column(name = "CLUB_TIME")
	private LocalDateTime timeUtc;
	@JsonIgnore
	@NotNull
	@Basic(optional = false)
	@Column(name = "LAST_UPDATE")
	private LocalDateTime lastUpdateUtc;
	// Uniqueness is declared twice, by the column and by the table-level constraint.
	@NotNull
	@Basic(optional = false)
	@Column(unique = true)
	@Size(max = 16)
	private String code;
	@NotNull
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private Language language;
	// Stored by constant name, so the symbol returned by Currency.toString never reaches the
	// column.
	@NotNull
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private Currency currency;
	@NotNull
	@Basic(optional = false)
	@Size(min = 3, max = 255)
	private String name;
	@Size(max = 255)
	private String logo;
	// Accepts an optional prefix of + or 00 with digits, then digits, spaces, dots, dashes,
	// slashes or parentheses.
	@Pattern(regexp = "^(((\\+|00)[0-9]+)?[0-9 .\\-/()]+)$")
	@Size(max = 255)
	private String phone;
	// Local part, then @ and either a bracketed three-octet prefix or dot-terminated labels,
	// ending in 2 to 4 letters or 1 to 3 digits with an optional closing bracket.
	@Pattern(regexp = "^([a-zA-Z0-9_\\-.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(]?)$")
	@Size(max = 254)
	private String email;
	// The http or https scheme is optional, at least two dot-separated name parts are required,
	// and any path must not end in a dot, comma or colon.
	@Pattern(regexp = "^((https?://)*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-.,@?^=%&amp;:/~+#]*[\\w\\-@?^=%&amp;/~+#])?)$")
	@Size(max = 255)
	private String website;
	@Size(max = 255)
	private String street;
	@Size(max = 10)
	@Column(name = "POSTAL_CODE")
	private String postalCode;
	@Size(max = 255)
	private String location;
	@Size(max = 32)
	private String province;
	@ManyToOne
	@JoinColumn(name = "COUNTRY", referencedColumnName = "UN2")
	private Country country;
	@Size(max = 255)
	private String manager;
	@Pattern(regexp = "^(((\\+|00)[0-9]+)?[0-9 .\\-/()]+)$")
	@Size(max = 255)
	@Column(name = "MANAGER_PHONE")
	private String managerPhone;
	// Each match of the repeated group is either one character from the digit and operator set or
	// a whole listed name, so any other word fails validation.
	@NotNull
	@Basic(optional = false)
	@Size(max = 1024)
	@Pattern(regexp = "^([0-9.()+\\-*^/%<>=!&|, \\t]|if|abs|acos|asin|atan|cbrt|ceil|cos|cosh|exp|floor|log|log10|log2|sin|sinh|sqrt|tan|tanh|ao|aof|aon|bb|bnt|buy|cash|cpt|dc|dcf|dcn|ent|fee|itm|num|pos|prz|rb|rbf|rbn|re|sb|time|tln|top|xbuy|xfee|xpt|xao|xaof|xaop|xdc|xdcf|xdcp|xrb|xrbf|xrbp)+$")
	@Column(name = "PT_FORMULA")
	private String pointsFormula;
	// Same token rules as the points formula; the constructor sets it to a constant zero.
	@NotNull
	@Basic(optional = false)
	@Size(max = 1024)
	@Pattern(regexp = "^([0-9.()+\\-*^/%<>=!&|, \\t]|if|abs|acos|asin|atan|cbrt|ceil|cos|cosh|exp|floor|log|log10|log2|sin|sinh|sqrt|tan|tanh|ao|aof|aon|bb|bnt|buy|cash|cpt|dc|dcf|dcn|ent|fee|itm|num|pos|prz|rb|rbf|rbn|re|sb|time|tln|top|xbuy|xfee|xpt|xao|xaof|xaop|xdc|xdcf|xdcp|xrb|xrbf|xrbp)+$")
	@Column(name = "CR_FORMULA")
	private String creditsFormula;
	@Min(1)
	@Column(name = "MAX_TABLES")
	private Integer maxTables;
	@Size(max = 8)
	@Column(name = "NETCARD_FMT")
	private String networkCardFormat;
	// The constructor turns all mobile switches off except knockout, which it turns on.
	@Column(name = "MOBILE_AO")
	private boolean mobileAddOn;
	@Column(name = "MOBILE_RB")
	private boolean mobileRebuy;
	@Column(name = "MOBILE_DC")
	private boolean mobileDoubleChance;
	@Column(name = "MOBILE_KO")
	private boolean mobileKnockout;
	@Column(name = "PRINT_COPY")
	private boolean printReceiptCopy;
	@Column(name = "PRINT_BUFFET")
	private boolean printBuffetReceipt;
	@Column(name = "MT_EN")
	private boolean mobileTrackerEnabled;
	@NotNull
	@Basic(optional = false)
	@Min(0)
	@Column(name = "TAX_VALUE", precision = 10, scale = 2)
	private BigDecimal taxValue;
	@Column(name = "EXPIRATION_DATE")
	private LocalDate expirationDate;
	@NotNull
	@Basic(optional = false)
	@Min(0)
	@Column(name = "EARLY_RENEWALS")
	private int earlyRenewalsDays;
	@NotNull
	@Basic(optional = false)
	@Min(0)
	@Column(name = "PRE_EXP_VALID")
	private int preExpirationValidityDays;
	@NotNull
	@Basic(optional = false)
	@Min(0)
	@Column(name = "TABLE_BAL")
	private int tableBalancingLimit;
	@Size(max = 512)
	@Column(name = "TKT_FOOTER")
	private String ticketFooter;
	// Status points thresholds of the VIP system (V2_5_1); null when unset.
	@Min(1)
	@Column(name = "PT_TH1")
	private Integer pointsThreshold1;
	@Min(1)
	@Column(name = "PT_TH2")
	private Integer pointsThreshold2;
	// The club's own names for the purchasable types (V2_8_0); null keeps the default label.
	@Size(max = 8)
	@Column(name = "LABEL_RE")
	private String reEntryLabel;
	@Size(max = 8)
	@Column(name = "LABEL_AO")
	private String addOnLabel;
	@Size(max = 8)
	@Column(name = "LABEL_RB")
	private String rebuyLabel;
	@Size(max = 8)
	@Column(name = "LABEL_DC")
	private String doubleChanceLabel;

	// Also sets English (GB), euro, the default formulas, day counts and table limit, and zero
	// tax; fields not assigned here stay null.
	public Club(final Long id, final String code, final String name) {
		this.id = id;
		this.timeUtc = new LocalDateTime(DateTimeZone.UTC);
		this.lastUpdateUtc = new LocalDateTime(DateTimeZone.UTC);
		this.code = code;
		this.language = Language.en_GB;
		this.currency = Currency.EUR;
		this.name = name;
		this.pointsFormula = DEFAULT_POINTS_FORMULA;
		this.creditsFormula = DEFAULT_CREDITS_FORMULA;
		this.mobileAddOn = false;
		this.mobileRebuy = false;
		this.mobileDoubleChance = false;
		this.mobileKnockout = true;
		this.printReceiptCopy = true;
		this.printBuffetReceipt = true;
		this.mobileTrackerEnabled = false;
		this.taxValue = BigDecimal.ZERO;
		this.earlyRenewalsDays = DEFAULT_EARLY_RENEWALS;
		this.preExpirationValidityDays = DEFAULT_PRE_EXPIRE_VALIDITY;
		this.tableBalancingLimit = DEFAULT_TABLE_BALANCING_LIMIT;
	}

	// Passes id 0 and a null name, so instances built by JPA or deserialisers get every default
	// above.
	public Club() {
		this(0L, "", null);
	}
}
