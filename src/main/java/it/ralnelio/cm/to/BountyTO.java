/*
 * Flattens a Bounty entity into a serializable object of its number and amount; the no-argument
 * constructor and setters let a mapper build one from a request body.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Bounty;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A bounty of a tournament: its number and amount.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class BountyTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int number;
	private BigDecimal bounty;

	public BountyTO(Bounty b) {
		this.number = b.getPk().getNumber();
		this.bounty = b.getBounty();
	}
}
