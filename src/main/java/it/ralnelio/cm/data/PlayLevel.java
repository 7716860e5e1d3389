/*
 * Orders five play levels by declaration, from free to max.
 */
package it.ralnelio.cm.data;

public enum PlayLevel {
	free, low, medium, high, max
}
