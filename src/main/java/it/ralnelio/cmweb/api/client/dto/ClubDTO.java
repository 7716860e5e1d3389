/*
 * Carries a club's profile between client and server as a plain serializable bean with one getter
 * and setter per field, marked as an XML root element for the binding layer. Equality, hashing and
 * the string form rest on the code alone, so instances sharing a code collapse into one entry in a
 * set or map whatever their other fields hold. Changing the code of an instance already stored in
 * a hash-based collection leaves it under its old bucket.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

/**
 * Contains information about a Club. The club is identified by its code; expirationDate,
 * preExpirationValidityDays and mobileTrackerEnabled are set by the server.
 *
 */
@XmlRootElement
public class ClubDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private LanguageEnum language;
    private CurrencyEnum currency;
    private String phone;
    private String email;
    private String website;
    private String street;
    private String postalCode;
    private String location;
    private String province;
    /**
     * Two-letter country code.
     */
    private String country;
    private LocalDate expirationDate;
    /**
     * Primitive, so when a body omits it the value reads as 0 days rather than null.
     */
    private int preExpirationValidityDays;
    /**
     * Null when the server does not say; the client reads null as disabled.
     */
    private Boolean mobileTrackerEnabled;

    /**
     * Only code and name are set; every other object field starts null and
     * preExpirationValidityDays starts at 0.
     */
    public ClubDTO(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Gives mappers an empty instance for the setters to fill; code stays null until set, which
     * equals and hashCode both allow for.
     */
    public ClubDTO() {
        this(null, null);
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public LanguageEnum getLanguage() {
        return this.language;
    }

    public void setLanguage(final LanguageEnum language) {
        this.language = language;
    }

    public CurrencyEnum getCurrency() {
        return this.currency;
    }

    public void setCurrency(final CurrencyEnum currency) {
        this.currency = currency;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getWebsite() {
        return this.website;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(final String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvince(final String province) {
        this.province = province;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public LocalDate getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(final LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getPreExpirationValidityDays() {
        return this.preExpirationValidityDays;
    }

    public void setPreExpirationValidityDays(final int preExpirationValidityDays) {
        this.preExpirationValidityDays = preExpirationValidityDays;
    }

    public Boolean getMobileTrackerEnabled() {
        return this.mobileTrackerEnabled;
    }

    public void setMobileTrackerEnabled(final Boolean mobileTrackerEnabled) {
        this.mobileTrackerEnabled = mobileTrackerEnabled;
    }

    /**
     * Identity is the code alone.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof means a subclass instance is never equal
        // to a ClubDTO, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClubDTO that = (ClubDTO) o;

        // Two clubs whose codes are both null count as equal, e.g. two new ClubDTO() instances.
        return this.code != null ? this.code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null code hashes to 0, and equal codes give equal hashes.
        return this.code != null ? this.code.hashCode() : 0;
    }

    @Override
    public String toString() {
        // May return null, since the code is null until set.
        return this.code;
    }
}
