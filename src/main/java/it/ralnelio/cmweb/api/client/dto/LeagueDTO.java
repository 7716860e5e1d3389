/*
 * Carries a league's settings between the REST client and the server: name, visibility, date span,
 * provision options, points formula, display flags, team rules and the included tournaments. The
 * full constructor gives every non-Boolean setting a neutral default, and the no-argument
 * constructor delegates to it with a null name and null dates. Identity rests only on id, which
 * starts at 0 and is set to 0 when setId receives null, so equals and hashCode can compare it
 * directly. The points formula is stored lower-cased.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

/**
 * Contains information about a League.
 *
 */
@XmlRootElement
@SuppressWarnings("MagicNumber")
public class LeagueDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Applied by the constructor; it is already lower case, which matches what setPointsFormula
     * would store.
     */
    private static final String DEFAULT_FORMULA = "num+re-pos+1";

    /**
     * Starts at 0 rather than null so that equals and hashCode work on unsaved objects; as a
     * result, two unsaved leagues, both with id 0, compare equal.
     */
    private Long id = 0L;
    private String name;
    private boolean hidden;
    private LocalDate startDate, endDate;
    /**
     * These Boolean provision flags get no constructor default and stay null until set, unlike the
     * BigDecimal amounts, which start at zero.
     */
    private Boolean provision;
    private Boolean provisionFromAddOn;
    private Boolean provisionFromDoubleChance;
    private Boolean provisionFromRebuy;
    private BigDecimal provisionValue;
    private BigDecimal provisionPercent;
    private String pointsFormula;
    private boolean hideNames;
    private boolean hideCountry;
    private int topResults;
    private boolean teamEnabled;
    private int teamMinSize;
    private List<LeagueTournamentDTO> leagueTournaments;

    /**
     * Sets neutral defaults: zero provision amounts, the default formula, nothing hidden, teams
     * off, and an empty mutable tournament list.
     */
    public LeagueDTO(final String name,
                     final LocalDate startDate,
                     final LocalDate endDate) {
        this.name = name;
        this.hidden = false;
        this.startDate = startDate;
        this.endDate = endDate;
        this.provisionValue = BigDecimal.ZERO;
        this.provisionPercent = BigDecimal.ZERO;
        this.pointsFormula = DEFAULT_FORMULA;
        this.hideNames = false;
        this.hideCountry = false;
        this.topResults = 0;
        this.teamEnabled = false;
        this.teamMinSize = 0;
        this.leagueTournaments = new ArrayList<>();
    }

    public LeagueDTO() {
        // Passes nulls, so only the name and dates are left unset; all other defaults still apply.
        this(null, null, null);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        // A null id becomes 0, matching the field's initial value so equals and hashCode keep a
        // value to compare.
        this.id = id == null ? 0L : id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Whether the league is hidden.
     *
     * @return true if hidden
     */
    public boolean getHidden() {
        return this.hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public LocalDate getStartDate() {
        return this.startDate;
    }

    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return this.endDate;
    }

    public void setEndDate(final LocalDate endDate) {
        this.endDate = endDate;
    }

    public Boolean getProvision() {
        return this.provision;
    }

    public void setProvision(final Boolean provision) {
        this.provision = provision;
    }

    public Boolean getProvisionFromAddOn() {
        return this.provisionFromAddOn;
    }

    public void setProvisionFromAddOn(final Boolean provisionFromAddOn) {
        this.provisionFromAddOn = provisionFromAddOn;
    }

    public Boolean getProvisionFromDoubleChance() {
        return this.provisionFromDoubleChance;
    }

    public void setProvisionFromDoubleChance(final Boolean provisionFromDoubleChance) {
        this.provisionFromDoubleChance = provisionFromDoubleChance;
    }

    public Boolean getProvisionFromRebuy() {
        return this.provisionFromRebuy;
    }

    public void setProvisionFromRebuy(final Boolean provisionFromRebuy) {
        this.provisionFromRebuy = provisionFromRebuy;
    }

    public BigDecimal getProvisionValue() {
        return this.provisionValue;
    }

    public void setProvisionValue(final BigDecimal provisionValue) {
        this.provisionValue = provisionValue;
    }

    public BigDecimal getProvisionPercent() {
        return this.provisionPercent;
    }

    public void setProvisionPercent(final BigDecimal provisionPercent) {
        this.provisionPercent = provisionPercent;
    }

    public String getPointsFormula() {
        return this.pointsFormula;
    }

    public void setPointsFormula(final String pointsFormula) {
        // Lower-cases with the default locale, so "NUM+RE" is stored as "num+re"; null stays null.
        this.pointsFormula = pointsFormula != null ? pointsFormula.toLowerCase() : null;
    }

    public boolean isHideNames() {
        return this.hideNames;
    }

    public void setHideNames(final boolean hideNames) {
        this.hideNames = hideNames;
    }

    public boolean isHideCountry() {
        return this.hideCountry;
    }

    public void setHideCountry(final boolean hideCountry) {
        this.hideCountry = hideCountry;
    }

    public int getTopResults() {
        return this.topResults;
    }

    public void setTopResults(final int topResults) {
        this.topResults = topResults;
    }

    public boolean isTeamEnabled() {
        return this.teamEnabled;
    }

    public void setTeamEnabled(final boolean teamEnabled) {
        this.teamEnabled = teamEnabled;
    }

    public int getTeamMinSize() {
        return this.teamMinSize;
    }

    public void setTeamMinSize(final int teamMinSize) {
        this.teamMinSize = teamMinSize;
    }

    public List<LeagueTournamentDTO> getLeagueTournaments() {
        // Returns the live list, so changes made by the caller alter this DTO directly.
        return this.leagueTournaments;
    }

    public void setLeagueTournaments(final List<LeagueTournamentDTO> leagueTournaments) {
        // Stores the given reference as it is; a null argument replaces the empty default list.
        this.leagueTournaments = leagueTournaments;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        LeagueDTO league = (LeagueDTO) o;

        // Only ids are compared, so two leagues with different names but the same id are equal.
        return this.id.equals(league.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return this.name;
    }
}
