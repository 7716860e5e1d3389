/*
 * Holds a network player's card data, personal details, team link and lists of play levels and
 * played games as a serializable bean for the client API. Two ids live side by side: id is the
 * server's and drives equals and hashCode, while localId is the client's and takes part in
 * neither. The field default and setId keep id non-null, while the level and game lists start
 * empty but can be replaced, nulls included, through their setters.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Contains information about a Player of the network, identified by the network card.
 *
 */
@XmlRootElement
public class PlayerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 rather than null because equals and hashCode call methods on it.
     */
    private Long id = 0L;
    private DateTime lastUpdate;
    /**
     * Printed by toString; equality ignores it, so two objects with the same card but different
     * ids are not equal.
     */
    private String networkCard;
    /**
     * Validity of the card; any of them may be null.
     */
    private LocalDate startDate, expirationDate, renewDate;
    private String firstName;
    private String lastName;
    private String nickname;
    private LocalDate birthday;
    private GenderEnum gender;
    /**
     * Two-letter country codes.
     */
    private String nation;
    private String country;
    private String location;
    private String email;
    private String phone;
    /**
     * Names of the sponsor and of the team.
     */
    private String sponsor;
    private String team;
    /**
     * Primitive, so it reads false when not set.
     */
    private boolean teamCaptain;
    /**
     * The getters return these lists as they are, so a caller that adds to a returned list changes
     * this object.
     */
    private List<PlayLevelEnum> playLevels;
    private List<PlayedGameEnum> playedGames;

    // Client-side ID of the player.
    private Long localId;

    /**
     * The level and game lists start empty.
     */
    public PlayerDTO(final String networkCard,
                     final String firstName,
                     final String lastName) {
        // Card and names may be null, as the no-argument constructor passes; the lists are created
        // fresh for each instance so no two players share one.
        this.networkCard = networkCard;
        this.firstName = firstName;
        this.lastName = lastName;
        this.playLevels = new ArrayList<>();
        this.playedGames = new ArrayList<>();
    }

    /**
     * Gives mappers an empty instance for the setters to fill; id keeps its 0 default and localId
     * stays null.
     */
    public PlayerDTO() {
        this(null, null, null);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        // Null becomes 0 so equals and hashCode never meet a null id; a player whose id was never
        // set has id 0.
        this.id = id == null ? 0L : id;
    }

    public DateTime getLastUpdate() {
        return this.lastUpdate;
    }

    public void setLastUpdate(final DateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getNetworkCard() {
        return this.networkCard;
    }

    public void setNetworkCard(final String networkCard) {
        this.networkCard = networkCard;
    }

    public LocalDate getStartDate() {
        return this.startDate;
    }

    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(final LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDate getRenewDate() {
        return this.renewDate;
    }

    public void setRenewDate(final LocalDate renewDate) {
        this.renewDate = renewDate;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public LocalDate getBirthday() {
        return this.birthday;
    }

    public void setBirthday(final LocalDate birthday) {
        this.birthday = birthday;
    }

    public GenderEnum getGender() {
        return this.gender;
    }

    public void setGender(final GenderEnum gender) {
        this.gender = gender;
    }

    public String getNation() {
        return this.nation;
    }

    public void setNation(final String nation) {
        this.nation = nation;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getSponsor() {
        return this.sponsor;
    }

    public void setSponsor(final String sponsor) {
        this.sponsor = sponsor;
    }

    public String getTeam() {
        return this.team;
    }

    public void setTeam(final String team) {
        this.team = team;
    }

    public boolean isTeamCaptain() {
        return this.teamCaptain;
    }

    public void setTeamCaptain(final boolean teamCaptain) {
        this.teamCaptain = teamCaptain;
    }

    public List<PlayLevelEnum> getPlayLevels() {
        return this.playLevels;
    }

    /**
     * Stores the caller's list itself, without copying; passing null makes getPlayLevels return
     * null.
     */
    public void setPlayLevels(final List<PlayLevelEnum> playLevels) {
        this.playLevels = playLevels;
    }

    public List<PlayedGameEnum> getPlayedGames() {
        return this.playedGames;
    }

    /**
     * As with setPlayLevels, the caller's list is kept and a null is stored as given.
     */
    public void setPlayedGames(final List<PlayedGameEnum> playedGames) {
        this.playedGames = playedGames;
    }

    public Long getLocalId() {
        return this.localId;
    }

    /**
     * Changing localId never affects equality or hashing.
     */
    public void setLocalId(final Long localId) {
        this.localId = localId;
    }

    /**
     * Identity is the server id alone; localId and every other field are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlayerDTO that = (PlayerDTO) o;

        // Because of the id rule, any two players whose id is 0 are equal, e.g. two players built
        // from different cards before an id is set; a HashSet holding both keeps only one.
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a Long hashes as its value folded to 32 bits, so id 42 gives 42.
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        // The network card, e.g. "N0001234".
        return this.networkCard;
    }
}
