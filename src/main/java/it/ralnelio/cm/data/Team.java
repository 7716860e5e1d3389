package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A team is only its name, which is the key that players and team ranks join on.
 */
@Entity
@Table(name = "TEAM")
@XmlRootElement
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Team {
	@Id
	@Size(max = 32)
	@Basic(optional = false)
	private String name;
}
