/*
 * League standing of one team, stored in TEAM_RANK2 and keyed by a composite of league id and team
 * name. The league and team associations read the same columns but are neither inserted nor
 * updated through them, so only pk decides which rows are linked. Both load lazily and are left
 * out of JSON. The two-argument constructor builds the key and stamps lastUpdate with the current
 * time.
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
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@Table(name="TEAM_RANK2")
@XmlRootElement
@NoArgsConstructor
@ToString(of = {"pk"})
@EqualsAndHashCode(of = {"pk"})
public class TeamRank {
	@EmbeddedId
	protected TeamRankPK pk;
	@NotNull 
	@JsonIgnore
	@Column(name="LAST_UPDATE")
	@Basic(optional = false)
	private DateTime lastUpdate;
	// Validated to be zero or more; the constructor leaves it at 0.
	@Min(0L) @NotNull @Basic(optional = false)
	private int points;
	@JoinColumn(name = "LEAGUE", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private League league;
	@JoinColumn(name = "TEAM", referencedColumnName = "NAME", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private Team team;
	public TeamRank(long league, String team) {
		this.pk = new TeamRankPK(league, team);
		lastUpdate = DateTime.now();
	}

}
