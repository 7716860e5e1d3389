/*
 * Persists one timestamped code entry per row of the DONGLE_HISTORY table, and is also an XML root
 * element; new entries come from the one-argument constructor, which stamps the current time.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Equality and toString leave out the generated id, so two entries with the same time and code
 * compare equal whether saved or not.
 */
@Entity
@Table(name = "DONGLE_HISTORY")
@XmlRootElement
@Getter @Setter @EqualsAndHashCode(exclude="id") @ToString(exclude="id") @NoArgsConstructor
public class DongleHistory {

	@NotNull
	@Basic(optional = false)
	@Column(name = "HISTORY_TIME")
	private DateTime time;

	@NotNull
	@Basic(optional = false)
    @Size(max = 16)
	private String code;
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	public DongleHistory(String code){
		id = 0L;
		time = DateTime.now();
		this.code=code;
	}

}
