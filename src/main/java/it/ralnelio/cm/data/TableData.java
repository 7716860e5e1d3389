/*
 * Summarises the seats of one day per table: the number of seats with a performance, the total
 * number of seats and the sum of those performances' points. Two native queries produce these
 * rows, and the tableDataMapping result mapping copies their columns onto the fields. Equality and
 * the string form use only the table number.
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

import org.springframework.transaction.annotation.Transactional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NamedNativeQueries({
    // LEFT JOIN keeps seats without a performance, so they still count towards size. For example,
    // a table with 4 seats and performances worth 10 and 5 points gives seated 2, size 4, points
    // 15. The second query's HAVING drops tables whose seats are all taken.
    @NamedNativeQuery(
            name = "TableData.getByDayId",
            query = "SELECT "
                    + "    s.seat_table AS num, "
                    + "    COUNT(CASE WHEN s.performance IS NOT NULL THEN 1 END)::int AS seated, "
                    + "    COUNT(s.seat_pos)::int AS size, "
                    + "    SUM(f.points) AS points "
                    + "FROM seat s "
                    + "LEFT JOIN performance f ON s.performance = f.id "
                    + "WHERE s.day = ?1 "
                    + "GROUP BY s.seat_table "
                    + "ORDER BY s.seat_table ASC",
            resultSetMapping = "tableDataMapping"
    ),
    @NamedNativeQuery(
            name = "TableData.getByDayIdOnlyWithEmptySeats",
            query = "SELECT "
                    + "    s.seat_table AS num, "
                    + "    COUNT(CASE WHEN s.performance IS NOT NULL THEN 1 END)::int AS seated, "
                    + "    COUNT(s.seat_pos)::int AS size, "
                    + "    SUM(f.points) AS points "
                    + "FROM seat s "
                    + "LEFT JOIN performance f ON s.performance = f.id "
                    + "WHERE s.day = ?1 "
                    + "GROUP BY s.seat_table "
                    + "HAVING COUNT(CASE WHEN s.performance IS NULL THEN 1 END) > 0 "
                    + "ORDER BY s.seat_table ASC",
            resultSetMapping = "tableDataMapping"
    )
})
@SqlResultSetMapping(
        name = "tableDataMapping",
        entities = @EntityResult(
                entityClass = TableData.class,
                fields = {
                    @FieldResult(name = "num", column = "num"),
                    @FieldResult(name = "seatedCount", column = "seated"),
                    @FieldResult(name = "size", column = "size"),
                    @FieldResult(name = "totalChips", column = "points")
                }
        )
)
@Entity
@NoArgsConstructor
@Data
@EqualsAndHashCode(of = "num")
@ToString(includeFieldNames = true, of = "num")
@XmlRootElement
@Transactional(readOnly = true)
public class TableData {

    // Serves as the entity identifier, so two rows with the same table number are equal even if
    // their counts differ.
    @Basic(optional = false)
    @Id
    private Integer num;

    // Filled from the seated column, not from a column of the same name.
    private int seatedCount;
    private int size;
    // Filled from the points column, the sum of the joined performances' points.
    private long totalChips;

    public TableData(int num, int seatedCount, int size, long totalChips) {
        this.num = num;
        this.seatedCount = seatedCount;
        this.size = size;
        this.totalChips = totalChips;
    }
}
