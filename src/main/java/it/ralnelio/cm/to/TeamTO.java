/*
 * Converts a team and, optionally, its players into a transfer object with a PlayerTO list and the
 * captain's id. The id always starts at 0 and is not copied from the Team.
 */
package it.ralnelio.cm.to;

import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Team;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TeamTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private List<PlayerTO> players;
	private Long captain;
	
	public TeamTO() {
		super();
		this.id = 0L;
	}
	
	public TeamTO(Team t) {
		// With no player list, updateWith sets players to an empty list.
		this(t, null);
	}

	public TeamTO(Team t, List<Player> p) {
		this();
		this.name = t.getName();
		updateWith(p);
	}
	
	/**
	 * Replaces players with converted copies and skips null entries. If several players are marked
	 * as captain, the last one wins. A null list gives an immutable empty list, and captain is
	 * left unchanged whenever no player is marked as captain.
	 */
	public void updateWith(List<Player> p) {
		if(p != null) {
			this.players = Lists.newArrayListWithExpectedSize(p.size());
			for(Player pp : p) {
				if (pp != null) {
					this.players.add(new PlayerTO(pp));
					if(pp.isTeamCaptain()) {
						this.captain = pp.getId();
					}
				}
			}
		} else {
			this.players = Collections.emptyList();
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PlayerTO> getPlayers() {
		return players;
	}

	public void setPlayers(List<PlayerTO> players) {
		this.players = players;
	}

	public Long getCaptain() {
		return captain;
	}

	public void setCaptain(Long captain) {
		this.captain = captain;
	}
	
}
