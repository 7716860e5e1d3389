/*
 * Pairs a player found by a search with a count and a selection flag. The id is hidden from JSON
 * and left out of toString.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@XmlRootElement
@Data
@NoArgsConstructor
@ToString(exclude = "id")
public class SearchResult {

	@Id
	@JsonIgnore
	private Long id;

	private Player player;
	
	private Long count;
	
	private Boolean selected;

	/**
	 * Sets id to 0 and starts unselected; the one-argument form passes a count of 0.
	 */
	public SearchResult(Player player, Long count) {
		this.id = 0L;
		this.player = player;
		this.count = count;
		this.selected = Boolean.FALSE;
	}

	public SearchResult(Player player) {
		this(player, 0L);
	}

	// no field takes part in equality: all instances compare equal
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SearchResult)) {
			return false;
		}
		SearchResult other = (SearchResult) o;
		return other.canEqual(this);
	}

	protected boolean canEqual(Object other) {
		return other instanceof SearchResult;
	}

	/**
	 * Constant, so hashed collections put every result in one bucket, matching equals.
	 */
	@Override
	public int hashCode() {
		return 1;
	}
	
}
