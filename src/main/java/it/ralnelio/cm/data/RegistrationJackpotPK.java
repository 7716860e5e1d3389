/*
 * Composite key of a registration-jackpot row, made of the two ids; Serializable as JPA requires
 * for embedded keys, with Lombok equality over both.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class RegistrationJackpotPK implements Serializable {

    private static final long serialVersionUID = -8578912872774687877L;

    @Basic(optional = false)
    private long registration;

    @Basic(optional = false)
    private long jackpot;

}
