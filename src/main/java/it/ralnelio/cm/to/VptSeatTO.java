package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One seat of the external table feed: the player id and last name with the chips, or an empty
 * seat with only its number.
 */
@XmlRootElement
@Getter
@Setter
@ToString
@NoArgsConstructor
public class VptSeatTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int num;
	private String name;
	private int chips;

	public VptSeatTO(int id, int num, String name, int chips) {
		this.id = id;
		this.num = num;
		this.name = name;
		this.chips = chips;
	}

	public VptSeatTO(int num) {
		this(0, num, "", 0);
	}
}
