/*
 * Reduced timer view built by the static factory of from a TimerDTO. It copies the scalar fields
 * and the layout. It keeps only the purchasables whose type is not the bi or re name, and it
 * replaces the level list with copies, made by LevelDTO.copyOf, of the current and next levels. It
 * then rewrites the ante on those copies once registration has closed, depending on the number of
 * active entries and on button ante.
 */
package it.ralnelio.cm.api.dto;

import it.ralnelio.cm.data.PurchasableType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Timer DTO (light version)
 * 
 */
@Getter
@Setter
@ToString
@XmlRootElement
public class LightTimerDTO {

	private long id;
	private String name;
	private String description;
	private String eventName;
	private LevelDTO currentLevel;
	private LevelDTO nextLevel;
	private int remainingTime;
	private long elapsedTime;
	private Integer nextPauseTime;
	private int registerUntil;
	private int activeEntries;
	private int totalEntries;
	private int reEntry;
	private long totalChips;
	private int average;
	private BigDecimal prizePool;

	private String message;
	private String ticker;

	// state
	private boolean running;

	private LayoutDTO layout;

	private List<PurchasableDTO> purchasables;

	/**
	 * Returns null for a null source; otherwise t.getPurchasables() must be non-null or the stream
	 * call fails.
	 */
	public static LightTimerDTO of(TimerDTO t) {
		if (t == null) {
			return null;
		}
		LightTimerDTO light = new LightTimerDTO();
		light.setId(t.getId());
		light.setName(t.getName());
		light.setDescription(t.getDescription());
		light.setEventName(t.getEventName());
		light.setRemainingTime(t.getRemainingTime());
		light.setElapsedTime(t.getElapsedTime());
		light.setNextPauseTime(t.getNextPauseTime());
		light.setRegisterUntil(t.getRegisterUntil());
		light.setActiveEntries(t.getActiveEntries());
		light.setTotalEntries(t.getTotalEntries());
		light.setReEntry(t.getReEntry());
		light.setTotalChips(t.getTotalChips());
		light.setAverage(t.getAverage());
		light.setPrizePool(t.getPrizePool());
		light.setMessage(t.getMessage());
		light.setTicker(t.getTicker());
		light.setRunning(t.isRunning());
		light.setLayout(t.getLayout());
		
		// Types are compared as enum names via Objects.equals, so a purchasable with a null type
		// is kept.
		light.setPurchasables(t.getPurchasables().stream()
			.filter(p -> (!Objects.equals(PurchasableType.bi.name(), p.getType()) &&
					!Objects.equals(PurchasableType.re.name(), p.getType()))) // filtering buyins and re-entries
			.collect(Collectors.toList()));

		List<LevelDTO> levels = t.getLevels();
		// currentLevel is an index into levels. With 10 levels, index 9 sets only currentLevel and
		// leaves nextLevel null, while -1 or 10 leaves both null.
		if (levels != null && t.getCurrentLevel() >= 0 && t.getCurrentLevel() < levels.size()) {
			light.setCurrentLevel(LevelDTO.copyOf(levels.get(t.getCurrentLevel())));
			if (t.getCurrentLevel() < (levels.size() - 1)) {
				light.setNextLevel(LevelDTO.copyOf(levels.get(t.getCurrentLevel() + 1)));
			}
		}

		// Registration counts as closed when registerUntil is below the current level's number,
		// not its index. With registerUntil 8 and level number 9 the ante rules below apply; with
		// level number 8 they do not.
		if (light.getCurrentLevel() != null && light.getRegisterUntil() < light.getCurrentLevel().getNumber()) {
			// Two or fewer active entries zero the ante on both level copies.
			if (light.getActiveEntries() <= 2) {
				light.getCurrentLevel().setAnte(0);
				if (light.getNextLevel() != null) {
					light.getNextLevel().setAnte(0);
				}
			} else if (t.isButtonAnte() && light.getActiveEntries() <= 6) {
				light.getCurrentLevel().setAnte(light.getCurrentLevel().getSmallBlind());
				if (light.getNextLevel() != null) {
					light.getNextLevel().setAnte(light.getNextLevel().getSmallBlind());
				}
			}
		}

		return light;
	}
}
