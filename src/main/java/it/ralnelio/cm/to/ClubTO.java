/*
 * Carries a club's settings between the Club entity and callers that need a flat, serializable
 * object with getters and setters. Data comes in either field by field through the setters after
 * the no-arg constructor, or all at once from a Club through the second constructor. That
 * constructor also parses two layout ids given as strings and builds network data from the remote
 * base address. toEntity goes the other way and produces a new Club from the current field values,
 * while the layout ids and network data stay on this object only.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Country;
import it.ralnelio.cm.data.Currency;
import it.ralnelio.cm.data.Language;
import it.ralnelio.cm.platform.AppContext;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

/**
 * The JAXB root annotation lets an instance be marshalled as a document of its own, and
 * Serializable lets it also go through Java object serialization.
 */
@XmlRootElement
public class ClubTO implements Serializable {
    /**
     * Keep this value fixed, because Java serialization rejects streams written with a different
     * id for this class.
     */
    private static final long serialVersionUID = -3531279412433903369L;

    /**
     * Boxed, so it can be null, but the no-arg constructor sets 0 instead; toEntity hands
     * whichever value is present to the Club unchanged.
     */
    private Long id;
    private String code;
    private Language language;
    private Currency currency;
    private String name;
    private String logo;
    private String phone;
    private String email;
    private String website;
    private String street;
    private String postalCode;
    private String location;
    private String province;
    private Country country;
    private String manager;
    private String managerPhone;
    private String creditsFormula;
    private String pointsFormula;
    /**
     * These are nullable Integers, unlike the primitive day counts further down, so an absent
     * value stays null through both constructors and toEntity instead of turning into 0.
     */
    private Integer pointsThreshold1;
    private Integer pointsThreshold2;
    private Integer maxTables;
    private String networkCardFormat;
    private String reEntryLabel;
    private String addOnLabel;
    private String rebuyLabel;
    private String doubleChanceLabel;
    /**
     * Primitive flags default to false, so input that omits one yields false, and toEntity writes
     * that false onto the Club.
     */
    private boolean mobileAddOn;
    private boolean mobileRebuy;
    private boolean mobileDoubleChance;
    private boolean mobileKnockout;
    private boolean printReceiptCopy;
    private boolean printBuffetReceipt;
    private boolean mobileTrackerEnabled;
    private BigDecimal taxValue;
    /**
     * These two ids live only on this object. The Club constructor takes them as separate string
     * arguments rather than from the Club, and toEntity does not set them on the entity, so any
     * code saving them must read them from the getters.
     */
    private Long cashLayoutId;
    private Long jackpotLayoutId;
    private LocalDate expirationDate;
    /**
     * Primitive ints, so input that leaves them out gives 0 rather than null, and toEntity copies
     * that 0 onto the Club.
     */
    private int earlyRenewalsDays;
    private int preExpirationValidityDays;
    private int tableBalancingLimit;
    private String ticketFooter;


    /**
     * Not a Club property: the Club constructor derives it from the club code and the remote base
     * address, the no-arg constructor leaves it null, and toEntity ignores it.
     */
    private NetworkDataTO networkData;

    /**
     * Used when the object is built empty, for example by a deserializer; id starts at 0 and every
     * other field keeps its Java default (null, false or 0) until a setter runs.
     */
    public ClubTO() {
        id = 0L;
    }

    /**
     * Copies each Club property one to one, then fills the two things the Club does not supply:
     * the layout ids come from the string arguments, and networkData is built from the club code.
     * The club must be non-null and AppContext must already report a remote URL, because both are
     * dereferenced.
     */
    public ClubTO(Club club, String cashLayoutId, String jackpotLayoutId) {
        id = club.getId();
        code = club.getCode();
        language = club.getLanguage();
        currency = club.getCurrency();
        name = club.getName();
        logo = club.getLogo();
        phone = club.getPhone();
        email = club.getEmail();
        website = club.getWebsite();
        street = club.getStreet();
        postalCode = club.getPostalCode();
        location = club.getLocation();
        province = club.getProvince();
        country = club.getCountry();
        manager = club.getManager();
        managerPhone = club.getManagerPhone();
        creditsFormula = club.getCreditsFormula();
        pointsFormula = club.getPointsFormula();
        pointsThreshold1 = club.getPointsThreshold1();
        pointsThreshold2 = club.getPointsThreshold2();
        maxTables = club.getMaxTables();
        networkCardFormat = club.getNetworkCardFormat();
        reEntryLabel = club.getReEntryLabel();
        addOnLabel = club.getAddOnLabel();
        rebuyLabel = club.getRebuyLabel();
        doubleChanceLabel = club.getDoubleChanceLabel();
        mobileAddOn = club.isMobileAddOn();
        mobileRebuy = club.isMobileRebuy();
        mobileDoubleChance = club.isMobileDoubleChance();
        mobileKnockout = club.isMobileKnockout();
        printReceiptCopy = club.isPrintReceiptCopy();
        printBuffetReceipt = club.isPrintBuffetReceipt();
        mobileTrackerEnabled = club.isMobileTrackerEnabled();
        taxValue = club.getTaxValue();
        // A null or empty string gives a null id, and anything else goes through Long.parseLong.
        // For example, "42" becomes 42L, while a non-numeric value such as "abc" throws
        // NumberFormatException and no TO is created.
        this.cashLayoutId = !Strings.isNullOrEmpty(cashLayoutId) ? Long.parseLong(cashLayoutId) : null;
        this.jackpotLayoutId = !Strings.isNullOrEmpty(jackpotLayoutId) ? Long.parseLong(jackpotLayoutId) : null;
        expirationDate = club.getExpirationDate();
        earlyRenewalsDays = club.getEarlyRenewalsDays();
        preExpirationValidityDays = club.getPreExpirationValidityDays();
        tableBalancingLimit = club.getTableBalancingLimit();
        ticketFooter = club.getTicketFooter();
        // The URL is the remote schema and host with "/clubs/" and the club code appended, so a
        // club with code C1 gets the path /clubs/C1 on that host. A null code would put the text
        // null into the path.
        String url = AppContext.getRemoteURL().getSchemaAndHost() + String.format("/clubs/%s", club.getCode());
        // The third constructor argument is null here, whereas DayTO passes a last-upload time in
        // that position.
        networkData = new NetworkDataTO(club.getCode(), url, null);
    }

    /**
     * Builds a new Club from the current field values on every call, so setting fields on the
     * returned Club does not change this TO. The annotation tells Jackson to ignore the method.
     * cashLayoutId, jackpotLayoutId and networkData are not carried over.
     */
    @JsonIgnore
    public Club toEntity() {
        Club c = new Club();
        // A TO from the no-arg constructor passes id 0 here, not null, so the Club receives 0
        // unless setId was called.
        c.setId(id);
        c.setCode(code);
        c.setLanguage(language);
        c.setCurrency(currency);
        c.setName(name);
        c.setLogo(logo);
        c.setPhone(phone);
        c.setEmail(email);
        c.setWebsite(website);
        c.setStreet(street);
        c.setPostalCode(postalCode);
        c.setLocation(location);
        c.setProvince(province);
        c.setCountry(country);
        c.setManager(manager);
        c.setManagerPhone(managerPhone);
        c.setCreditsFormula(creditsFormula);
        c.setPointsFormula(pointsFormula);
        c.setPointsThreshold1(pointsThreshold1);
        c.setPointsThreshold2(pointsThreshold2);
        c.setMaxTables(maxTables);
        c.setNetworkCardFormat(networkCardFormat);
        c.setReEntryLabel(reEntryLabel);
        c.setAddOnLabel(addOnLabel);
        c.setRebuyLabel(rebuyLabel);
        c.setDoubleChanceLabel(doubleChanceLabel);
        c.setMobileAddOn(mobileAddOn);
        c.setMobileRebuy(mobileRebuy);
        c.setMobileDoubleChance(mobileDoubleChance);
        c.setMobileKnockout(mobileKnockout);
        c.setPrintReceiptCopy(printReceiptCopy);
        c.setPrintBuffetReceipt(printBuffetReceipt);
        c.setMobileTrackerEnabled(mobileTrackerEnabled);
        c.setTaxValue(taxValue);
        c.setExpirationDate(expirationDate);
        c.setEarlyRenewalsDays(earlyRenewalsDays);
        c.setPreExpirationValidityDays(preExpirationValidityDays);
        c.setTableBalancingLimit(tableBalancingLimit);
        c.setTicketFooter(ticketFooter);
        return c;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Language getLanguage() {
        return language;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLocation() {
        return location;
    }

    public String getProvince() {
        return province;
    }

    public Country getCountry() {
        return country;
    }

    public String getManager() {
        return manager;
    }

    public String getManagerPhone() {
        return managerPhone;
    }

    public String getCreditsFormula() {
        return creditsFormula;
    }

    public String getPointsFormula() {
        return pointsFormula;
    }

    public Integer getPointsThreshold1() {
        return pointsThreshold1;
    }

    public Integer getPointsThreshold2() {
        return pointsThreshold2;
    }

    public Integer getMaxTables() {
        return maxTables;
    }

    public String getNetworkCardFormat() {
        return networkCardFormat;
    }

    public String getReEntryLabel() {
        return reEntryLabel;
    }

    public String getAddOnLabel() {
        return addOnLabel;
    }

    public String getRebuyLabel() {
        return rebuyLabel;
    }

    public String getDoubleChanceLabel() {
        return doubleChanceLabel;
    }

    public boolean isMobileAddOn() {
        return mobileAddOn;
    }

    public boolean isMobileRebuy() {
        return mobileRebuy;
    }

    public boolean isMobileDoubleChance() {
        return mobileDoubleChance;
    }

    public boolean isMobileKnockout() {
        return mobileKnockout;
    }

    public boolean isPrintReceiptCopy() {
        return printReceiptCopy;
    }

    public boolean isPrintBuffetReceipt() {
        return printBuffetReceipt;
    }

    public boolean isMobileTrackerEnabled() {
        return mobileTrackerEnabled;
    }

    public BigDecimal getTaxValue() {
        return taxValue;
    }

    /**
     * Null when the constructor received a null or empty string, or when neither the constructor
     * nor setCashLayoutId supplied a value.
     */
    public Long getCashLayoutId() {
        return cashLayoutId;
    }

    public Long getJackpotLayoutId() {
        return jackpotLayoutId;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public int getEarlyRenewalsDays() {
        return earlyRenewalsDays;
    }

    public int getPreExpirationValidityDays() {
        return preExpirationValidityDays;
    }

    public int getTableBalancingLimit() {
        return tableBalancingLimit;
    }

    public String getTicketFooter() {
        return ticketFooter;
    }

    /**
     * Filled only by the Club constructor or by setNetworkData, so after the no-arg constructor it
     * is null.
     */
    public NetworkDataTO getNetworkData() {
        return networkData;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setManagerPhone(String managerPhone) {
        this.managerPhone = managerPhone;
    }

    public void setCreditsFormula(String creditsFormula) {
        this.creditsFormula = creditsFormula;
    }

    public void setPointsFormula(String pointsFormula) {
        this.pointsFormula = pointsFormula;
    }

    public void setPointsThreshold1(Integer pointsThreshold1) {
        this.pointsThreshold1 = pointsThreshold1;
    }

    public void setPointsThreshold2(Integer pointsThreshold2) {
        this.pointsThreshold2 = pointsThreshold2;
    }

    public void setMaxTables(Integer maxTables) {
        this.maxTables = maxTables;
    }

    public void setNetworkCardFormat(String networkCardFormat) {
        this.networkCardFormat = networkCardFormat;
    }

    public void setReEntryLabel(String reEntryLabel) {
        this.reEntryLabel = reEntryLabel;
    }

    public void setAddOnLabel(String addOnLabel) {
        this.addOnLabel = addOnLabel;
    }

    public void setRebuyLabel(String rebuyLabel) {
        this.rebuyLabel = rebuyLabel;
    }

    public void setDoubleChanceLabel(String doubleChanceLabel) {
        this.doubleChanceLabel = doubleChanceLabel;
    }

    public void setMobileAddOn(boolean mobileAddOn) {
        this.mobileAddOn = mobileAddOn;
    }

    public void setMobileRebuy(boolean mobileRebuy) {
        this.mobileRebuy = mobileRebuy;
    }

    public void setMobileDoubleChance(boolean mobileDoubleChance) {
        this.mobileDoubleChance = mobileDoubleChance;
    }

    public void setMobileKnockout(boolean mobileKnockout) {
        this.mobileKnockout = mobileKnockout;
    }

    public void setPrintReceiptCopy(boolean printReceiptCopy) {
        this.printReceiptCopy = printReceiptCopy;
    }

    public void setPrintBuffetReceipt(boolean printBuffetReceipt) {
        this.printBuffetReceipt = printBuffetReceipt;
    }

    public void setMobileTrackerEnabled(boolean mobileTrackerEnabled) {
        this.mobileTrackerEnabled = mobileTrackerEnabled;
    }

    public void setTaxValue(BigDecimal taxValue) {
        this.taxValue = taxValue;
    }

    /**
     * Takes a ready Long, so unlike the Club constructor it does no parsing and accepts null
     * directly.
     */
    public void setCashLayoutId(Long cashLayoutId) {
        this.cashLayoutId = cashLayoutId;
    }

    public void setJackpotLayoutId(Long jackpotLayoutId) {
        this.jackpotLayoutId = jackpotLayoutId;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setEarlyRenewalsDays(int earlyRenewalsDays) {
        this.earlyRenewalsDays = earlyRenewalsDays;
    }

    public void setPreExpirationValidityDays(int preExpirationValidityDays) {

        this.preExpirationValidityDays = preExpirationValidityDays;
    }

    public void setTableBalancingLimit(int tableBalancingLimit) {

        this.tableBalancingLimit = tableBalancingLimit;
    }

    public void setTicketFooter(String ticketFooter) {
        this.ticketFooter = ticketFooter;
    }

    /**
     * Replaces the object built by the Club constructor; toEntity ignores this field either way.
     */
    public void setNetworkData(NetworkDataTO networkData) {
        this.networkData = networkData;
    }
}
