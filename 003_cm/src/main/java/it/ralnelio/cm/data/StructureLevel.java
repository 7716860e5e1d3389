/*
 * Blind level that belongs to one Structure. It is stored as a NewLevel variant tagged STRCT and
 * linked through the STRUCTURE column to the structure's ID.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 *
 * A {@see Structure} level.
 */
@Entity
@DiscriminatorValue("STRCT")
@Data
@ToString(callSuper = true)
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class StructureLevel extends NewLevel {

  /**
   * Required owner, left out of JSON so that serializing a level does not also serialize its
   * structure.
   */
  @NotNull
  @JsonIgnore
  @ManyToOne(optional = false)
  @JoinColumn(name = "STRUCTURE", referencedColumnName = "ID")
  private Structure structure;

  /**
   * Hands the blind values to NewLevel, then attaches the owning structure.
   */
  public StructureLevel(int number, int ante, int smallBlind, int bigBlind, Structure structure) {
    super(number, ante, smallBlind, bigBlind);
    this.structure = structure;
  }
}
