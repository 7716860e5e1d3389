/*
 * Links one purchasable item to one day as a row of ITEM_DAY, keyed by the pair of their ids held
 * in pk. Lombok supplies accessors, equality and toString, and both associations are left out of
 * JSON.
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
@Table(name = "ITEM_DAY")
@NoArgsConstructor
@XmlRootElement
public class PurchasableDay {

    @EmbeddedId
    protected PurchasableDayPK pk;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "ITEM", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Purchasable purchasable;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Day day;

    public PurchasableDay(long item, long day) {
        this.pk = new PurchasableDayPK(item, day);
    }

    public PurchasableDay(Purchasable purchasable, Day day) {
        this.pk = new PurchasableDayPK(purchasable.getId(), day.getId());
        this.purchasable = purchasable;
        this.day = day;
    }

}
