/*
 * Embeddable composite seat key of day, table and position; Lombok's @Data derives equals and
 * hashCode from all three, so keys match only when every part matches.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.Data;

@Data
@Embeddable
public class SeatPK implements Serializable 
{
	private static final long serialVersionUID = 2667360073436447236L;

	@Basic(optional=false)
	private long day;

	/**
	 * Bean validation rejects tables or positions below 1.
	 */
	@Min(1)
	@Basic(optional=false)
	@Column(name="SEAT_TABLE")
    private int table;
    
    @Min(1)
    @Basic(optional=false)
	@Column(name="SEAT_POS")
    private int position ;
    
    
    
    public SeatPK() {}


	public SeatPK(long day, int table, int position) {
		super();
		this.day = day;
		this.table = table;
		this.position = position;
	}
	
	
}
