/*
 * Level entity that adds a required link to a Structure on top of the four blind values kept by
 * NewLevel. Its rows are told apart from other NewLevel rows by the discriminator value STRCT.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@Entity
@ToString(callSuper = true)
@DiscriminatorValue(value = "STRCT")
@XmlRootElement
public class StructureLevel extends NewLevel {

    static final long serialVersionUID = 9097284230453011785L;

    /**
     * Each level points to exactly one Structure through the STRUCTURE foreign key column on ID.
     * JsonIgnore on the field and setter keeps it out of JSON in both directions.
     */
    @Getter
    @JsonIgnore
    @ManyToOne(optional = false)
    @JoinColumn(name = "STRUCTURE", referencedColumnName = "ID")
    @NotNull
    private Structure structure;

    @JsonIgnore
    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    /**
     * The four ints are handed to NewLevel in this order, so swapping arguments silently stores
     * the wrong blind.
     */
    public StructureLevel(int number, int ante, int smallBlind, int bigBlind, Structure structure) {
        super(number, ante, smallBlind, bigBlind);
        this.structure = structure;
    }

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public StructureLevel() {
	super();
    }
}
