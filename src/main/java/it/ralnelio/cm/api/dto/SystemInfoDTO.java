/*
 * System-wide settings for clients: name, version, network flag, language, currency symbol, table
 * limits, and display labels keyed by purchasable type. Lombok adds accessors and both
 * constructors.
 */
package it.ralnelio.cm.api.dto;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@XmlRootElement
@AllArgsConstructor
@NoArgsConstructor
public class SystemInfoDTO {
	private String name;
	private String description;
	private String version;
	private boolean network;
	private int tableLimit;
	private String lang;
	private String currencySymbol;
	private int tableBalancingLimit;
	
	/**
	 * The initializer lets the single-label setter work after the no-args constructor; the
	 * all-args constructor replaces the map with whatever is passed, null included.
	 */
	private Map<String, String> purchasableLabels = new HashMap<>();
	public void setPurchasableLabel(String type, String label) {
		this.purchasableLabels.put(type, label);
	}
	
	/**
	 * A type with no label yields null; a repeated setPurchasableLabel overwrites the earlier
	 * label.
	 */
	public String getPurchasableLabel(String type) {
		return this.purchasableLabels.get(type);
	}
}
