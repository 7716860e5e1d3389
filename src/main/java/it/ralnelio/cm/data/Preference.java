/*
 * Maps a PREFERENCE row holding one string value under a string key; Lombok @Data gives accessors
 * and equality over both fields.
 */
package it.ralnelio.cm.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored setting: a value under a key.
 */
@Entity
@Table(name = "PREFERENCE")
@XmlRootElement
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Preference {
	/**
	 * As the primary key, each key holds at most one stored value.
	 */
	@Id
	@Column(name = "PARAM_KEY")
	private String key;
	@Column(name = "PARAM_VAL")
	private String value;
}
