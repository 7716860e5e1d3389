/*
 * Composite primary key of a league id and a team string; Lombok's equals and hashCode cover both
 * fields so that JPA can compare keys.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class TeamRankPK implements Serializable {

  private static final long serialVersionUID = -2293997487197863851L;

  @Basic(optional = false)
  private long league;

  @Basic(optional = false)
  private String team;

  public TeamRankPK(long league, String team) {
    this.league = league;
    this.team = team;
  }

}
