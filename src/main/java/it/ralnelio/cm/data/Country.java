/*
 * JPA entity keyed by a code of at most two characters, with an optional code of at most three;
 * Lombok generates accessors, and equality, hashing and toString use only the key.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Entity
@XmlRootElement
@Data
@NoArgsConstructor
@Accessors(prefix = "")
@ToString(of = "un2")
@EqualsAndHashCode(of = "un2")
public class Country {

    /**
     * Instances with equal keys are equal whatever un3 holds.
     */
    @Id
    @Size(max = 2)
    @Basic(optional = false)
    private String un2;

    @Size(max = 3)
    private String un3;

    /**
     * Sets only the key, so un3 stays null.
     */
    public Country(String un2) {
        this.un2 = un2;
    }

}
