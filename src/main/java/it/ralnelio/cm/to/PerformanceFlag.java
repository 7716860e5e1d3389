/*
 * Enum with two values, timeliness and reentry, and no behaviour.
 */
package it.ralnelio.cm.to;

public enum PerformanceFlag {
	timeliness,
	reentry
}
