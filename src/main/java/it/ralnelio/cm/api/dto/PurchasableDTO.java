/*
 * Data carrier for one purchasable option: type, amount, fee, points, max, optional limits, flags
 * and a count. Lombok supplies accessors, and LightTimerDTO filters lists of it by type.
 */
package it.ralnelio.cm.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * purchase DTO
 * 
 */
@Getter
@Setter
@ToString
@XmlRootElement
public class PurchasableDTO {
	private long id;
	private String type;
	/**
	 * typeNum is left out of Jackson JSON, so clients see only the string type.
	 */
	@JsonIgnore
	private int typeNum;
	private BigDecimal amount;
	private BigDecimal fee;
	private int points;
	private int max;
	private Integer lowerLimit;
	private Integer upperLimit;
	private boolean alert;
	private boolean useAverage;

	// count
	private int count;
}
