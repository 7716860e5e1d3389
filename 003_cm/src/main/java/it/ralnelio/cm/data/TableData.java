/*
 * Per-table summary of one day's seating, filled from native SQL through tableDataMapping rather
 * than from a mapped table. Each query groups the day's seats by seat_table and returns one row
 * per table in ascending order, with columns renamed to match the four fields. Identity, equality
 * and toString rest on the table number alone.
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
@EqualsAndHashCode(of = "num")
@XmlRootElement
@SqlResultSetMapping(
    name = "tableDataMapping",
    entities = @EntityResult(
        entityClass = TableData.class,
        fields = {
            @FieldResult(column = "num", name = "num"),
            @FieldResult(column = "seated", name = "seatedCount"),
            @FieldResult(column = "size", name = "size"),
            @FieldResult(column = "points", name = "totalChips")
        }
    )
)
@NamedNativeQueries({
    // Seated counts seats that hold a performance, and size counts seats that have a position; the
    // left join keeps empty seats, whose null points SUM skips. Example: table 3 with 9 seats, 7
    // of them filled and holding 70000 points, yields num 3, seated 7, size 9, totalChips 70000.
    // The second query adds HAVING so that only tables with at least one empty seat remain, and
    // this table, with 2 free, would be kept.
    @NamedNativeQuery(name = "TableData.getByDayId",
        query = "SELECT\n" +
            "    s.seat_table AS num,\n" +
            "    SUM(CASE WHEN s.performance IS NOT NULL THEN 1 ELSE 0 END)::int AS seated,\n" +
            "    COUNT(s.seat_pos)::int AS size,\n" +
            "    SUM(f.points) AS points\n" +
            "FROM seat s\n" +
            "LEFT JOIN performance f ON s.performance = f.id\n" +
            "WHERE s.day = ?1\n" +
            "GROUP BY s.seat_table\n" +
            "ORDER BY s.seat_table ASC",
        resultSetMapping = "tableDataMapping"),
    @NamedNativeQuery(name = "TableData.getByDayIdOnlyWithEmptySeats", query = "SELECT\n" +
        "    s.seat_table AS num,\n" +
        "    SUM(CASE WHEN s.performance IS NOT NULL THEN 1 ELSE 0 END)::int AS seated,\n" +
        "    COUNT(s.seat_pos)::int AS size,\n" +
        "    SUM(f.points) AS points\n" +
        "FROM seat s\n" +
        "LEFT JOIN performance f ON s.performance = f.id\n" +
        "WHERE s.day = ?1\n" +
        "GROUP BY s.seat_table\n" +
        "HAVING SUM(CASE WHEN s.performance IS NULL THEN 1 ELSE 0 END) > 0\n" +
        "ORDER BY s.seat_table ASC",
        resultSetMapping = "tableDataMapping")
})
@ToString(of = "num")
public class TableData {

  @Id
  @Basic(optional = false)
  private Integer num;

  private int seatedCount;

  private int size;

  // Sum of the points of the performances seated at this table.
  private long totalChips;

  /**
   * Instantiates a new Table data.
   *
   * @param num         the num
   * @param seatedCount the seated count
   * @param size        the size
   * @param totalChips  the total chips
   */
  public TableData(int num, int seatedCount, int size, long totalChips) {
    this.num = num;
    this.seatedCount = seatedCount;
    this.size = size;
    this.totalChips = totalChips;
  }

}
