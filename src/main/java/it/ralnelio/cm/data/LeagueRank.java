/*
 * Maps one row of LEAGUE_RANK, a player's standing in a league, keyed by a composite
 * league-plus-player key. The league and player links are read-only mappings over the same
 * columns, so those foreign keys are written only through the key. Lombok builds accessors, and
 * equality and toString use only the key.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "LEAGUE_RANK")
@XmlRootElement
@Data
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
public class LeagueRank {
    @EmbeddedId
    protected LeagueRankPK pk;
    @JsonIgnore
    @NotNull
    @Basic(optional = false)
    @Column(name="LAST_UPDATE")
    private DateTime lastUpdate;
    @Min(0)
    @NotNull
    @Basic(optional = false)
    private int points;
    /**
     * Must start with a letter, then up to 31 allowed characters (1 to 32 in all); null passes.
     */
    @Size(max = 32)
    @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9 .^$*+?)(\\]\\[\\-\\\\|/_=\u00b0'!,:;&%@\u20ac\u00a3]{0,31}$")
    private String team;
    @Basic(optional = false)
    @Column(name="TEAM_CAPTAIN")
    private boolean teamCaptain;
    /**
     * Setting this changes no stored column; set the key instead. Loaded lazily.
     */
    @JsonIgnore
    @JoinColumn(name = "LEAGUE", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch=FetchType.LAZY)
    private League league;
    @JsonIgnore
    @JoinColumn(name = "PLAYER", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch=FetchType.LAZY)
    private Player player;

    /**
     * Starts at zero points, not captain, stamped now.
     */
    public LeagueRank(long league, long player) {
        this.pk = new LeagueRankPK(league, player);
        this.lastUpdate = DateTime.now();
        this.points = 0;
        this.teamCaptain = false;
    }
    /**
     * Leaves the key null until set.
     */
    public LeagueRank() {
    }
}
