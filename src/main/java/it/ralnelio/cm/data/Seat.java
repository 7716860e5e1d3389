package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A seat at a table of a day. An empty seat has no performance.
 */
@Entity
@Table(name = "SEAT")
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
public class Seat {
	@EmbeddedId
	protected SeatPK pk;
	// DAY is written through pk.day, so this mapping only reads it.
	@JsonIgnore
	@JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private Day day;
	// This side owns the link; Performance.seat is its inverse.
	@JsonIgnore
	@JoinColumn(name = "PERFORMANCE", referencedColumnName = "ID")
	@OneToOne
	private Performance performance;

	public Seat(long day, int table, int position) {
		this.pk = new SeatPK(day, table, position);
	}
}
