/*
 * Maps one PLAYER_RANK row, keyed by an embedded composite of league, tournament and player ids.
 * The three lazy many-to-one links reuse those key columns. The id constructor builds the key from
 * raw ids, so a rank can be created without loading the related entities. Equality, hashing and
 * toString use only the key, so two ranks with the same ids are equal whatever their points.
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
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Points of a player in one tournament of a league.
 */
@Getter
@Setter
@Entity
@Table(name = "PLAYER_RANK")
@XmlRootElement
@NoArgsConstructor
@ToString(of = {"pk"})
@EqualsAndHashCode(of = {"pk"})
public class PlayerRank {
	@EmbeddedId
	protected PlayerRankPK pk;
	// Left out of JSON, so serialized ranks show points but not the update time.
	@NotNull
	@JsonIgnore
	@Column(name = "LAST_UPDATE")
	@Basic(optional = false)
	private DateTime lastUpdate;
	// The id constructor does not set this, so a new rank starts at 0 points.
	@NotNull
	@Basic(optional = false)
	private int points;
	// LEAGUE, TOURNAMENT and PLAYER are written through pk, so these mappings are read-only.
	@JoinColumn(name = "LEAGUE", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private League league;
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private Tournament tournament;
	@JoinColumn(name = "PLAYER", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JsonIgnore
	private Player player;

	// lastUpdate is stamped here because the column is not nullable.
	public PlayerRank(long league, long tournament, long player) {
		this.pk = new PlayerRankPK(league, tournament, player);
		this.lastUpdate = DateTime.now();
	}
}
