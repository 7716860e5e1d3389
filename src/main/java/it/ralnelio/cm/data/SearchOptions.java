/*
 * Holds the criteria of a player search: date range, free text with the fields it applies to, age,
 * gender, points, credits and buy-in bounds, card and status filters, frequency, play levels and
 * games played. Every filter is a wrapper type or a list, so each can be null. The id is hidden
 * from JSON, and the file URI is neither persisted nor printed.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.ToString;

import org.joda.time.LocalDate;

@Entity
@XmlRootElement
@Data
@ToString(exclude = {"id", "fileUri"})
public class SearchOptions {

	@Id
	@JsonIgnore
	private Long id;

	@Transient
	private String fileUri;
	
	private LocalDate fromDate;
	private LocalDate toDate;
	
	private String text;
	
	private Integer minAge;
	private Integer maxAge;
	
	private Boolean men;
	private Boolean females;
	
	private Integer minPoints;
	
	private BigDecimal minCredits;
	private BigDecimal maxCredits;

	private BigDecimal minBuyIn;
	private BigDecimal maxBuyIn;

	private Boolean missing;
	private Boolean imported;
	private Boolean namesakes;
	
	private Boolean newCards;
	private Boolean renewedCards;
	private Boolean expiredCards;		
	
	private Interval frequency;
	
	private List<PlayLevel> playLevels;
	
	private List<PlayedGame> playedGames;

	private List<SearchField> searchFields;

	// no field takes part in equality: all instances compare equal
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SearchOptions)) {
			return false;
		}
		SearchOptions other = (SearchOptions) o;
		return other.canEqual(this);
	}

	protected boolean canEqual(Object other) {
		return other instanceof SearchOptions;
	}

	// Same constant for every instance, consistent with equals treating all of them alike.
	@Override
	public int hashCode() {
		return 1;
	}
	
}
