/*
 * Occupancy spread across one day's tables, computed by a native query that returns a single row
 * holding the largest and smallest number of occupied seats at any table.
 */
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "day")
@XmlRootElement
@SqlResultSetMapping(
    name = "tablesStatsMapping",
    entities = @EntityResult(
        entityClass = TablesStats.class,
        fields = {
            @FieldResult(column = "day", name = "day"),
            @FieldResult(column = "high", name = "high"),
            @FieldResult(column = "low", name = "low")
        }
    )
)
@NamedNativeQueries({
    // The inner query counts only the seats holding a performance, table by table; the outer one
    // takes MAX and MIN over those counts and echoes parameter 1 as day. Example: tables with 8, 9
    // and 6 players give high 9 and low 6.
    @NamedNativeQuery(name = "TablesStats.getByDayId",
        query = "SELECT ?1 AS day, MAX(subq.size)::int AS high, MIN(subq.size)::int AS low\n" +
            "FROM (\n" +
            "    SELECT s.seat_table, COUNT(s.seat_pos) AS size\n" +
            "    FROM seat s\n" +
            "    WHERE s.day = ?1 AND s.performance IS NOT NULL\n" +
            "    GROUP BY s.seat_table\n" +
            ") AS subq",
        resultSetMapping = "tablesStatsMapping")
})
@ToString(of = "day")
public class TablesStats {

  // Echoed from the query parameter, so it equals the requested day.
  @Id
  @Basic(optional = false)
  private Long day;

  private int high;

  private int low;

  /**
   * Instantiates a new Tables stats.
   *
   * @param day  the day
   * @param high the high
   * @param low  the low
   */
  public TablesStats(Long day, int high, int low) {
    this.day = day;
    this.high = high;
    this.low = low;
  }

}
