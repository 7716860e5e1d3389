package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A place by code. Names are stored upper-case, as the searches expect.
 */
@Entity
@Table(name = "LOCATION")
@XmlRootElement
@Data
@NoArgsConstructor
public class Location {
	@Id
	@Basic(optional = false)
	private String code;
	@Basic(optional = false)
	private String name;
}
