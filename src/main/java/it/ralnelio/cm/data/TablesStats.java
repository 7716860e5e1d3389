package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.SqlResultSetMapping;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.transaction.annotation.Transactional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The subquery counts only seats with a performance, so high and low are the most and fewest
 * seated players per table, not table sizes. Tables with nobody seated drop out, so tables seating
 * 5, 3 and 0 give high 5 and low 3.
 */
@NamedNativeQueries({
		@NamedNativeQuery(
				name = "TablesStats.getByDayId",
				query = "SELECT ?1 AS day, "  // Utilizza il parametro per la query
						+ "MAX(subq.size)::int AS high, "  // Trova il numero massimo di size
						+ "MIN(subq.size)::int AS low "  // Trova il numero minimo di size
						+ "FROM ( "
						+ "    SELECT s.seat_table, "
						+ "COUNT(s.seat_pos) AS size "  // Conta il numero di seat_pos per ogni table
						+ "    FROM seat s "
						+ "    WHERE s.day = ?1 AND s.performance IS NOT NULL "  // Filtra per day, solo posti assegnati
						+ "    GROUP BY s.seat_table "  // Raggruppa per seat_table
						+ ") AS subq",  // Tabella derivata che calcola il size per ciascun seat_table
				resultSetMapping = "tablesStatsMapping"
		)
})
@SqlResultSetMapping(
		name = "tablesStatsMapping",
		entities = @EntityResult(
				entityClass = TablesStats.class,
				fields = {
						@FieldResult(name = "day", column = "day"),
						@FieldResult(name = "high", column = "high"),
						@FieldResult(name = "low", column = "low")
				}
		)
)
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode(of = "day")
@ToString(includeFieldNames = true, of = "day")
@XmlRootElement
@Transactional(readOnly = true)
public class TablesStats {

	// day echoes the query parameter. When no seat matches, the outer aggregate still returns one
	// row with this day and null high and low.
	@Basic(optional = false)
	@Id
	private Long day;

	private int high;
	private int low;
}
