/*
 * Composite primary key that pairs a day id with a performance id; Lombok derives equals and
 * hashCode from both fields, which JPA needs to compare embedded keys.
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
public class StandingsRowPK implements Serializable {

  private static final long serialVersionUID = -5663818706869019577L;

  @Basic(optional = false)
  private long day;

  @Basic(optional = false)
  private long performance;

  public StandingsRowPK(long day, long performance) {
    this.day = day;
    this.performance = performance;
  }

}
