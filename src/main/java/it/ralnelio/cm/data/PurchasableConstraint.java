/*
 * Records a directed link between two purchasable items, one constraining the other, as a row of
 * ITEM_CONSTRAINT keyed by both ids in pk. Neither association is serialized to JSON, and neither
 * one writes its own column.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Table(name = "ITEM_CONSTRAINT")
@NoArgsConstructor
@XmlRootElement
public class PurchasableConstraint {

    @EmbeddedId
    protected PurchasableConstraintPK pk;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "CONSTRAINER", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Purchasable constrainer;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "CONSTRAINED", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Purchasable constrained;

    /**
     * Sets only the key, so constrainer and constrained stay null until loaded; the order of the
     * two ids decides which item constrains which.
     */
    public PurchasableConstraint(long constrainer, long constrained) {
        this.pk = new PurchasableConstraintPK(constrainer, constrained);
    }

    public PurchasableConstraint(Purchasable constrainer, Purchasable constrained) {
        this.pk = new PurchasableConstraintPK(constrainer.getId(), constrained.getId());
        this.constrainer = constrainer;
        this.constrained = constrained;
    }

}
