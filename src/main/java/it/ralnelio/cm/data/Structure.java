/*
 * JPA entity for the STRUCTURE table, with an identifier the database generates on insert and a
 * required name checked by Bean Validation. Equality and hash code use only the id, while toString
 * prints only the name.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(of = "name")
@EqualsAndHashCode(of = "id")
@Entity
@AllArgsConstructor
@Table(name = "STRUCTURE")

@XmlRootElement

public class Structure {
	/**
	 * Identity generation leaves the value to the database, so the id given before persisting is
	 * replaced once the row is inserted.
	 */
	@Getter
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Getter
	@Basic(optional = false)
	@Size(min = 3, max = 255)
	@NotNull
	private String name;

	static final long serialVersionUID = -2850104375596029525L;

	/**
	 * The default name is empty and fails the 3 to 255 size check, so it must be set before
	 * validation. Two unsaved instances built here both hold id 0 and so compare equal.
	 */
	public Structure() {
		this(Long.valueOf(0L), "");
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
