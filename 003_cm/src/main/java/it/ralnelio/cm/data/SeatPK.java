/*
 * Identifies a seat by day id, table number and position at that table, for use as an embedded
 * composite id. Lombok bases equals and hashCode on all three fields, so seat 3 of table 2 on one
 * day differs from seat 3 of table 2 on another day. Table and position start from 1.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 
 * Composite key of a seat: the day, the table and the position at the table.
 *
 */
@Embeddable
@EqualsAndHashCode
@ToString
public class SeatPK implements Serializable {
	
	private static final long serialVersionUID = 2667360073436447236L;

	@Basic(optional = false)
    private long day;
	
	@Min(1)
	@Basic(optional = false)
	@Column(name = "SEAT_TABLE")
    private int table;
	
	@Min(1)
	@Basic(optional = false)
    @Column(name = "SEAT_POS")
    private int position;

	/**
	 * No-argument constructor needed by JPA to instantiate the key.
	 */
	public SeatPK() {}
	
	public SeatPK(long day, int table, int position) {
		super();
		this.day = day;
		this.table = table;
		this.position = position;
	}
	
	public long getDay() {
		return day;
	}
	
	public int getTable() {
		return table;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setDay(long day) {
		this.day = day;
	}
	
	public void setTable(int table) {
		this.table = table;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

}
