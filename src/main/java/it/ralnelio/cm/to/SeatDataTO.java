/*
 * Flattens a seat, with its optional performance and other seats, into a transferable record of
 * table, position, player, points and where else the player sits. Equality, hash code and string
 * form use only table and position, so two records for the same seat compare equal whatever their
 * player or points.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@XmlRootElement
@Data
@NoArgsConstructor
@ToString(of={"table","position"})
@EqualsAndHashCode(of={"table","position"})
public class SeatDataTO
{
	@Id
	@Basic(optional=false)
	private Long id;
	private int table;
	private int position;
	private Integer otherTable;
	private Integer otherPosition;
	private Boolean hasSeatInAnotherDay;
	private int points;
	private PlayerTO player;

	/**
	 * Player and points come from the first registration of the performance;
	 * the other table and position come from the first of the other seats.
	 */
	public SeatDataTO(Seat seat,Performance performance,List<Seat> otherSeats,Boolean hasSeatInAnotherDay)
	{
		super();
		// The id is left null; it is never derived from the seat.
		this.id = null;
		this.table = seat.getPk().getTable();
		this.position = seat.getPk().getPosition();
		// Without a performance, points stay 0 and player stays null.
		if(performance != null)
		{
			this.points = performance.getPoints();
			if(!performance.getRegistrations().isEmpty())
			{
				final Registration r = performance.getRegistrations().get(0);
				if(r != null)
				{
					this.player = r.getPlayer() != null ? new PlayerTO(r.getPlayer()) : null;
				}
			}
		}
		// Other table and position stay null when no other seat is given or the first one is null.
		if(otherSeats != null && !otherSeats.isEmpty())
		{
			final Seat other = otherSeats.get(0);
			if(other != null)
			{
				this.otherTable = other.getPk().getTable();
				this.otherPosition = other.getPk().getPosition();
			}
		}
		this.hasSeatInAnotherDay = hasSeatInAnotherDay;
	}

	public SeatDataTO(Seat seat)
	{
		this(seat,null,null,null);
	}
}
