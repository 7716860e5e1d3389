/*
 * Sort orders for the redraw report, each carrying the message key whose text labels descriptions
 * and file names.
 */
package it.ralnelio.cm.report;

public enum RedrawTableOrder {
	NAME("report.orderByName"),
	SEAT("report.orderBySeat"),
	POINTS("report.orderByPoints");
	
	private final String messageKey;
	
	private RedrawTableOrder(String messageKey) {
		this.messageKey = messageKey;
	}
	
	public String getMessageKey() {
		return messageKey;
	}
}
