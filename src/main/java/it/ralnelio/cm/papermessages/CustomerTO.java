/*
 * Holds one customer record as a serializable bean whose text setters map null to "", so every
 * text getter returns a non-null string and only birthTime may be null. updateWith copies a Player
 * in through the same setters, so player fields that are null also end up as "". The two location
 * fields are resolved by toLocationCode, which asks the LocationService for an exact code first
 * and falls back to a one-result name search. The caller sets id and idFoto separately.
 */
package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Location;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.platform.LocationService;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

/**
 * Customer Transfer Object for the PaperMessages service (a CLIENTI row). Text fields default to
 * "" rather than null; playerId is the local player id, without the "CM-" prefix the DAO adds.
 */
public class CustomerTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id and idFoto start at 0 and change only through their setters, so refilling an object with
     * updateWith keeps its row and photo keys.
     */
    private int id = 0;
    private String playerId = "";
    private String badge = "";
    private String lastName = "";
    private String firstName = "";
    private String gender = "";
    /**
     * The only field that starts null; updateWith always sets it, falling back to the default date
     * when the player has no birthday.
     */
    private Timestamp birthTime = null;
    private String birthLocation = "";
    private String taxCode = "";
    private String phone = "";
    private String mail = "";
    private String location = "";
    private String address = "";
    private String postalCode = "";
    private String notes = "";
    private int idFoto = 0;

    /**
     * Fills every field except id and idFoto from the given player. The badge is the club card; a
     * missing birthday is stored as 1900-01-01. The birth and home locations become location codes
     * (see toLocationCode).
     * @return this object
     */
    public CustomerTO updateWith(Player player, LocationService locationService) {
        // A null player fails here with a NullPointerException. A null locationService is allowed
        // and only leaves both location codes empty.
        Preconditions.checkNotNull(player);

        // The player id must be non-null, or toString throws; for example, an id of 42 is stored
        // as "42".
        setPlayerId(player.getId().toString());
        setBadge(player.getClubCard());
        setLastName(player.getLastName());
        setFirstName(player.getFirstName());
        // A null gender is passed on as null, which setGender turns into "". Otherwise the enum
        // constant's name is stored.
        setGender(player.getGender() != null ? player.getGender().name() : null);
        // The chosen date is converted with toDate() and then to epoch milliseconds to build the
        // Timestamp.
        setBirthTime(new Timestamp((player.getBirthday() != null ? player.getBirthday() : DAOFactory.DEFAULT_DATE)
                .toDate().getTime()));
        setBirthLocation(toLocationCode(player.getBirthLocation(), locationService));
        setTaxCode(player.getTaxCode());
        setPhone(player.getPhone());
        setMail(player.getEmail());
        setLocation(toLocationCode(player.getLocation(), locationService));
        setAddress(player.getStreet());
        setPostalCode(player.getPostalCode());
        setNotes(player.getNotes());

        // Returning this allows chaining, for example new CustomerTO().updateWith(player,
        // service).
        return this;
    }

    /**
     * The code of the given location: the text itself when it is a known code, else the code of
     * the best match by name, else "".
     */
    private static String toLocationCode(String location, LocationService locationService) {
        // A null or empty text, or no service, returns "" without any lookup.
        if (Strings.isNullOrEmpty(location) || locationService == null) {
            return "";
        }
        // The text is first tried as a code. Only on a miss is a name search made, capped at one
        // result, and a null or empty result list counts as no match. For example, a name that is
        // not a code returns the code of the first search hit.
        Location l = locationService.get(location);
        if (l == null) {
            List<Location> found = locationService.search(location, 1);
            l = found != null && !found.isEmpty() ? found.get(0) : null;
        }
        return l != null ? l.getCode() : "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        // Every text setter maps null to "", so the non-null rule still holds after updateWith
        // copies fields that may be null.
        this.playerId = Strings.nullToEmpty(playerId);
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = Strings.nullToEmpty(badge);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = Strings.nullToEmpty(lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = Strings.nullToEmpty(firstName);
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = Strings.nullToEmpty(gender);
    }

    public Timestamp getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(Timestamp birthTime) {
        // Unlike the text setters, this one stores null as is.
        this.birthTime = birthTime;
    }

    public String getBirthLocation() {
        return birthLocation;
    }

    public void setBirthLocation(String birthLocation) {
        this.birthLocation = Strings.nullToEmpty(birthLocation);
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = Strings.nullToEmpty(taxCode);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = Strings.nullToEmpty(phone);
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = Strings.nullToEmpty(mail);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = Strings.nullToEmpty(location);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = Strings.nullToEmpty(address);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = Strings.nullToEmpty(postalCode);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = Strings.nullToEmpty(notes);
    }

    public int getIdFoto() {
        return idFoto;
    }

    public void setIdFoto(int idFoto) {
        this.idFoto = idFoto;
    }

    @Override
    public String toString() {
        // Prints only keys and names. Tax code, phone, mail, address and birth data are left out.
        return "CustomerTO{" + "id=" + id + ", playerId='" + playerId + '\'' + ", badge='" + badge + '\''
                + ", lastName='" + lastName + '\'' + ", firstName='" + firstName + '\'' + ", idFoto=" + idFoto + '}';
    }
}
