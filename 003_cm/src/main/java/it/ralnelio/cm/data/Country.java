/*
 * JPA and XML-bound country entity keyed by a two-letter code, with an optional three-letter code;
 * equality, hashing and toString use only the two-letter key.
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

@Data
@Entity
@XmlRootElement
@NoArgsConstructor
@ToString(of = {"un2"})
@EqualsAndHashCode(of = {"un2"})
public class Country {
	@Id
	@Basic(optional = false)
	@Size(max = 2)
	private String un2;
	@Size(max = 3)
	private String un3;

	public Country(final String un2) {
		this.un2 = un2;
	}
}
